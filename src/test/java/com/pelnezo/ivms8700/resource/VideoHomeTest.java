/*
 * Tests the video home that the home grid's video tile opens. It covers the live and playback
 * tabs, the camera panel that the camera-name bar toggles, and the picker's three pages (tree,
 * favourites, search), which share one pair of bottom buttons. Helpers always read the pager's
 * current page, so a tab must be chosen before rows on it are tapped. The play button sends the
 * picked camera to the fragment of the current tab, and the operation button toggles it as a
 * favourite. The favourites checks go through the app's database to show that rights come from the
 * server and that favourites are stored per user.
 */
package com.pelnezo.ivms8700.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.main.HomeHost;
import com.pelnezo.ivms8700.db.DbService;
import com.pelnezo.ivms8700.db.dao.CameraCollect;
import com.pelnezo.ivms8700.live.LiveFragment;
import com.pelnezo.ivms8700.playback.PlaybackFragment;
import com.pelnezo.ivms8700.resource.bean.Camera;
import com.pelnezo.ivms8700.resource.newinterface.PreviewPlaybackHomeActivity;
import com.pelnezo.ivms8700.testing.Screen;
import com.pelnezo.ivms8700.testing.ShadowSurfaceViewWithSurface;
import com.pelnezo.ivms8700.testing.StandInServer;
import com.pelnezo.ivms8700.widget.PlayWindow;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The video home as the home grid's video tile opens it: its tabs, camera picker, tree, favourites and search. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSurfaceViewWithSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoHomeTest {
    /**
     * Replaced on each open, so a test can open the home again as another user.
     */
    private PreviewPlaybackHomeActivity home;

    @Test
    public void liveAndPlaybackTabsPlayTheCameraPickedInThePanel() throws Exception {
        open("admin", "Admin@1234");
        View panel = home.findViewById(R.id.layout_res_function);
        play();
        // The play button with no camera picked only shows a toast.
        assertEquals("Choose a camera", ShadowToast.getTextOfLatestToast());

        // The panel starts visible, so the first tap hides it and the second shows it again.
        home.findViewById(R.id.review_playback_camera_name).performClick();
        assertEquals(View.INVISIBLE, panel.getVisibility());
        home.findViewById(R.id.review_playback_camera_name).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());

        expand("Car park", "Car park gate");
        row("Car park gate");
        play();
        // Playing hides the panel.
        assertEquals(View.INVISIBLE, panel.getVisibility());
        LiveFragment live = fragment(LiveFragment.class);
        // The selected window reaching PLAYING shows that the picked camera went to the live
        // fragment.
        assertTrue(StandInServer.waitFor(() -> live.getWindowController().getSelectedWindow().getState() == PlayWindow.State.PLAYING));
        assertEquals("104", live.getCamera().getID());

        Screen.tap(home.getWindow().getDecorView(), "Playback");
        StandInServer.waitFor(() -> true);
        PlaybackFragment playback = fragment(PlaybackFragment.class);
        // Switching to the playback tab passes the picked camera on, so the test checks it by its
        // sys code without picking again.
        assertEquals("cam104", playback.getCamera().getSysCode());

        home.findViewById(R.id.review_playback_camera_name).performClick();
        row("Old encoder");
        play();
        // Picking again in the panel while on the playback tab replaces the playback camera.
        assertEquals("105", playback.getCamera().getID());
        assertEquals("cam105", playback.getCamera().getSysCode());
    }

    @Test
    public void treeExpandsOnTapRefusesAMissingRightAndReloadsOnPullDown() throws Exception {
        open("operator", "Operator@123");
        // The tree starts collapsed: top-level nodes show, their children do not.
        assertTrue(shown("Lobby") && shown("Warehouse site"));
        assertFalse(shown("Lobby entrance"));
        expand("Lobby", "Lobby entrance");
        // Expanding works at any depth, so a child of an expanded node can be expanded in turn.
        expand("Reception", "Reception kiosk");

        Screen.tap(home.getWindow().getDecorView(), "Playback");
        StandInServer.waitFor(() -> true);
        row("Reception kiosk");
        play();
        // The operator lacks this camera's playback right, so play shows a toast and the playback
        // fragment gets no camera.
        assertEquals("No permission", ShadowToast.getTextOfLatestToast());
        assertNull(fragment(PlaybackFragment.class).getCamera());

        Screen.tap(home.getWindow().getDecorView(), "Live view");
        StandInServer.waitFor(() -> true);
        play();
        // The pick survives the refusal, and live view, which the operator may use, plays the same
        // camera.
        assertEquals("141", fragment(LiveFragment.class).getCamera().getID());

        home.findViewById(R.id.review_playback_camera_name).performClick();
        // Pulling the tree down reloads it from the top, and the expanded nodes collapse again.
        Screen.pull(home.findViewById(R.id.resource_view_list), true);
        assertTrue(StandInServer.waitFor(() -> !shown("Lobby entrance")));
        assertTrue(shown("Lobby") && shown("Car park"));
    }

    @Test
    public void favouritesAreKeptPerUserPlayedWithTheServersRightsAndRemoved() throws Exception {
        open("admin", "Admin@1234");
        expand("Car park", "Car park gate");
        row("Car park gate");
        collect();
        assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast());
        // On the tree page, collecting a camera already in favourites does not remove it; removal
        // happens from the favourites page.
        collect();
        assertEquals("Already in favourites", ShadowToast.getTextOfLatestToast());
        row("Old encoder");
        // Collected without a toast check, so the favourites page has a second row to remove
        // later.
        collect();

        tab(1);
        assertTrue(StandInServer.waitFor(() -> shown("Car park gate") && shown("Old encoder")));
        // rights granted after the camera was collected: the stored row has none
        CameraCollect stored = DbService.getInstance().queryCameraCollects("where ID = ? AND USER_NAME = ?", "104", "admin").get(0);
        // The capability of the stored row is cleared, so the rights checked below must come from
        // the server at play time.
        stored.setUserCapability("");
        DbService.getInstance().saveCameraCollect(stored);
        row("Car park gate");
        play();
        assertTrue(StandInServer.waitFor(() -> fragment(LiveFragment.class).getCamera() != null));
        Camera played = fragment(LiveFragment.class).getCamera();
        assertEquals("104", played.getID());
        // The played camera carries the rights the server reports now, not the cleared ones in the
        // stored row.
        assertEquals("1,2,4", played.getUserCapability());

        home.findViewById(R.id.review_playback_camera_name).performClick();
        row("Old encoder");
        // On the favourites page the same button removes the camera instead.
        collect();
        assertEquals("Removed from favourites", ShadowToast.getTextOfLatestToast());
        assertTrue(StandInServer.waitFor(() -> !shown("Old encoder")));
        assertTrue(shown("Car park gate"));

        // Logging in as another user shows the favourites are stored per user name: the admin's
        // camera is absent and the empty label shows.
        open("operator", "Operator@123");
        tab(1);
        StandInServer.waitFor(() -> true);
        assertFalse(shown("Car park gate"));
        assertTrue(shown("No data"));
    }

    @Test
    public void searchPagesItsHitsOnPullUpAndPlaysAndCollectsOne() throws Exception {
        open("admin", "Admin@1234");
        tab(2);
        EditText keyword = home.findViewById(R.id.et_search_info);
        home.findViewById(R.id.iv_search).performClick();
        assertEquals("Enter a keyword to search", ShadowToast.getTextOfLatestToast());

        keyword.setText("nowhere");
        home.findViewById(R.id.iv_search).performClick();
        assertTrue(StandInServer.waitFor(() -> shown("No results")));

        keyword.setText("Corridor");
        home.findViewById(R.id.iv_search).performClick();
        ListView hits = ((PullToRefreshListView) home.findViewById(R.id.search_list)).getRefreshableView();
        // Header rows of the pull-to-refresh list are subtracted, so the count is hit rows only;
        // the first page holds 15 of them.
        assertTrue(StandInServer.waitFor(() -> hits.getCount() - hits.getHeaderViewsCount() == 15));
        // Scrolling to the last hit lets the pull-up start at the end of the list.
        hits.setSelection(15);
        StandInServer.waitFor(() -> true);
        Screen.pull(home.findViewById(R.id.search_list), false);
        // Pulling up loads the next page and appends it: 15 plus 2 gives 17 hits.
        assertTrue(StandInServer.waitFor(() -> hits.getCount() - hits.getHeaderViewsCount() == 17));
        // a hit picked, then the keyword cleared: the hits go and so does the pick
        row("Corridor 12");
        // Clearing the keyword drops both the hits and the picked camera, so play falls back to
        // the no-camera toast.
        keyword.setText("");
        play();
        assertEquals("Choose a camera", ShadowToast.getTextOfLatestToast());

        keyword.setText("Side");
        home.findViewById(R.id.iv_search).performClick();
        assertTrue(StandInServer.waitFor(() -> shown("Side gate")));
        row("Side gate");
        // A search hit can be collected and played like a tree row.
        collect();
        assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast());
        play();
        assertEquals("107", fragment(LiveFragment.class).getCamera().getID());
    }

    private void open(String user, String password) throws Exception {
        StandInServer.login(user, password);
        Intent tile = HomeHost.tile("Video");
        // The tile must target this activity, or the test would build a screen that the grid does
        // not open.
        assertEquals(PreviewPlaybackHomeActivity.class.getName(), tile.getComponent().getClassName());
        home = Robolectric.buildActivity(PreviewPlaybackHomeActivity.class, tile).setup().get();
        // "Car park" on the tree page shows that the first tree load has arrived.
        assertTrue(StandInServer.waitFor(() -> shown("Car park")));
    }

    private boolean shown(String text) {
        // Only the current picker page is searched, so the same name on another page does not
        // match.
        return Screen.withText(page(), text) != null;
    }

    /** The picker's page on show. */
    private View page() {
        ViewPager pager = home.findViewById(R.id.vp_content);
        // Relies on the adapter's getItem returning the fragment the pager already shows, whose
        // view is attached.
        return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    private void play() {
        home.findViewById(R.id.layout_bottom_btn_play).performClick();
        // Play may start a server lookup, so waitFor gives it a turn before the caller reads the
        // result.
        StandInServer.waitFor(() -> true);
    }

    /** Taps a tree node and waits for its child. */
    private void expand(String node, String child) {
        row(node);
        assertTrue(StandInServer.waitFor(() -> shown(child)));
    }

    /** Taps the row that shows the text on the picker's page, in the tree or in a list. */
    private void row(String text) {
        // Tree rows and list rows take taps differently, so tapItem uses a click listener when one
        // exists and an item click on the AdapterView otherwise.
        Screen.tapItem(page(), text);
    }

    private void collect() {
        // The operation button toggles the picked camera as a favourite.
        home.findViewById(R.id.layout_bottom_btn_operation).performClick();
        StandInServer.waitFor(() -> true);
    }

    /** Taps the picker's tab: 0 tree, 1 favourites, 2 search. */
    private void tab(int index) {
        ((ViewGroup) ((ViewGroup) home.findViewById(R.id.indicator)).getChildAt(0)).getChildAt(index).performClick();
        // Waits until the pager shows the tapped page, so page reads the right one afterwards.
        StandInServer.waitFor(() -> ((ViewPager) home.findViewById(R.id.vp_content)).getCurrentItem() == index);
    }

    private <T> T fragment(Class<T> type) {
        // Fragments are tagged with their full class name; a missing tag gives null, which the
        // cast lets through.
        return type.cast(home.getSupportFragmentManager().findFragmentByTag(type.getName()));
    }
}
