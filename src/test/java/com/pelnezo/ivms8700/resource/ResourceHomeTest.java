/*
 * Tests the older resource home, which hosts its pages as embedded activities looked up by id. The
 * open helper logs in, patches the platform so the embedded activities can start, builds the home
 * and waits for the list page to load. The list tests drill down, check the breadcrumb, back link
 * and keyword filter, and read the intents the camera menu starts. The detail test builds detail
 * screens for a known camera and an unknown one and toggles the favourite. It expects the
 * favourites page of the same home to follow the change.
 */
package com.pelnezo.ivms8700.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.live.LiveActivity;
import com.pelnezo.ivms8700.playback.PlayBackActivity;
import com.pelnezo.ivms8700.resource.bean.Camera;
import com.pelnezo.ivms8700.testing.Device;
import com.pelnezo.ivms8700.testing.Screen;
import com.pelnezo.ivms8700.testing.StandInServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The old resource home (ResourceHomeActivity), started by intent: its drill-down list, camera detail and favourites. */
@RunWith(RobolectricTestRunner.class)
public class ResourceHomeTest {
    /**
     * Set by open, which every test calls first; page and the favourites tap depend on it.
     */
    private ResourceHomeActivity home;

    @Test
    public void drillDownListShowsBreadcrumbBackLinkFilterAndCameraButtons() throws Exception {
        open();
        // Page ids are activity names, as given to the home's activity manager.
        Activity list = page("ResourceListActivity");
        // At the root the path shows the root name alone; one level down the root line shows it
        // with a trailing slash, and the path shows the node.
        assertEquals("Head office", text(list, R.id.tv_tree_path));
        assertTrue(shown(list, "Lobby") && shown(list, "Warehouse site"));

        row(list, "Car park");
        assertTrue(StandInServer.waitFor(() -> shown(list, "Side gate")));
        assertEquals("Head office/", text(list, R.id.tv_tree_root));
        assertEquals("Car park", text(list, R.id.tv_tree_path));
        assertTrue(list.findViewById(R.id.lin_back).isShown());
        ((EditText) list.findViewById(R.id.et_search_info)).setText("GATE");
        // The condition is already true, so this call only gives the filter a turn through waitFor
        // before the rows are read.
        StandInServer.waitFor(() -> true);
        assertTrue(shown(list, "Car park gate") && shown(list, "Side gate"));
        assertFalse(shown(list, "Old encoder"));

        row(list, "Side gate");
        // Tapping a camera row opened its menu; button1 starts live view, button2 playback and
        // button3 the detail screen, each carrying the camera as an extra.
        Intent live = button(list, R.id.button1);
        assertEquals(LiveActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("107", camera(live).getID());
        assertEquals("cam107", camera(live).getSysCode());
        assertEquals(PlayBackActivity.class.getName(), button(list, R.id.button2).getComponent().getClassName());
        Intent detail = button(list, R.id.button3);
        assertEquals(CameraDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Side gate", camera(detail).getName());

        // The back link leads to the root, where it hides again.
        list.findViewById(R.id.lin_back).performClick();
        assertTrue(StandInServer.waitFor(() -> shown(list, "Lobby")));
        assertEquals("Head office", text(list, R.id.tv_tree_path));
        assertFalse(list.findViewById(R.id.lin_back).isShown());
    }

    @Test
    public void cameraDetailComesFromTheServerAndItsFavouriteShowsOnTheFavouritesPage() throws Exception {
        open();
        Activity list = page("ResourceListActivity");
        row(list, "Car park");
        assertTrue(StandInServer.waitFor(() -> shown(list, "Side gate")));
        row(list, "Side gate");
        Intent intent = button(list, R.id.button3);
        // the same camera once the server no longer knows it
        Camera gone = new Camera();
        gone.setID("999");
        // new Intent copies the extras of the detail intent, and putExtra then replaces the camera
        // under the same key.
        CameraDetailActivity unknown = Robolectric.buildActivity(CameraDetailActivity.class,
                new Intent(intent).putExtra("Camera", gone)).setup().get();
        CameraDetailActivity detail = Robolectric.buildActivity(CameraDetailActivity.class, intent).setup().get();
        // The detail fields fill in once the server answers, so the test waits on the name before
        // it reads the type and status.
        assertTrue(StandInServer.waitFor(() -> "Side gate".equals(text(detail, R.id.tv_control_point_name))));
        assertEquals("Dome camera", text(detail, R.id.tv_control_point_type));
        assertEquals("Online", text(detail, R.id.tv_control_point_status));
        // On the unknown camera, preview reports the failed lookup and the favourite toggle
        // reports a failed add.
        unknown.findViewById(R.id.btn_preview).performClick();
        assertEquals("Failed to get data", ShadowToast.getTextOfLatestToast());
        unknown.findViewById(R.id.title_operation).performClick();
        assertEquals("Failed to add to favourites", ShadowToast.getTextOfLatestToast());
        detail.findViewById(R.id.btn_playback).performClick();
        // The detail screen started playback itself, so its own shadow holds the intent, not the
        // application's.
        Intent playback = shadowOf(detail).getNextStartedActivity();
        assertEquals(PlayBackActivity.class.getName(), playback.getComponent().getClassName());
        assertEquals("107", camera(playback).getID());

        // title_operation toggles the favourite: this first tap adds it and the second tap below
        // removes it.
        detail.findViewById(R.id.title_operation).performClick();
        assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast());
        // The favourites tab lives in the home's own window, not in a page's window.
        Screen.tap(home.getWindow().getDecorView(), "My favourites");
        Activity favourites = page("CameraCollectActivity");
        assertTrue(StandInServer.waitFor(() -> shown(favourites, "Side gate")));
        row(favourites, "Side gate");
        Intent live = button(favourites, R.id.button1);
        assertEquals(LiveActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("cam107", camera(live).getSysCode());

        detail.findViewById(R.id.title_operation).performClick();
        assertEquals("Removed from favourites", ShadowToast.getTextOfLatestToast());
        // The favourites page is not reopened, so it must drop the camera on its own after the
        // removal.
        assertTrue(StandInServer.waitFor(() -> !shown(favourites, "Side gate")));
    }

    private void open() throws Exception {
        StandInServer.login("admin", "Admin@1234");
        // Must come before the home is built, because the home starts its pages through
        // LocalActivityManager.
        Device.allowLocalActivities();
        home = Robolectric.buildActivity(ResourceHomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ResourceHomeActivity.class)).setup().get();
        // Seeing the first-level node "Car park" shows that the list page has started and the
        // server tree has arrived.
        assertTrue(StandInServer.waitFor(() -> shown(page("ResourceListActivity"), "Car park")));
    }

    /** The home's child screen with this id. */
    private Activity page(String id) {
        // LocalActivityManager.getActivity gives null for an id it has not started, and the
        // callers then fail.
        return home.activityManager.getActivity(id);
    }

    private static boolean shown(Activity page, String text) {
        // Only shown views count, so rows on a hidden page or scrolled-out text do not match.
        return Screen.withText(page.getWindow().getDecorView(), text) != null;
    }

    private static String text(Activity page, int id) {
        // The view with the id must be a TextView, or the cast fails.
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Taps the list row that shows the text. */
    private static void row(Activity page, String text) {
        // Fails with the shown texts, so a wrong label can be seen in the failure message.
        View view = Screen.withText(page.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no '" + text + "' in " + Screen.texts(page));
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        // Gives the row's handler and any server reply a turn through waitFor before the caller
        // reads the page.
        StandInServer.waitFor(() -> true);
    }

    /** Taps a button of the open camera menu; gives the screen it asks for. */
    private static Intent button(Activity page, int id) {
        // Every row may hold menu buttons with the same id, so only the shown one, in the open
        // menu, is tapped.
        for (View menu : page.getWindow().getDecorView().getTouchables()) {
            if (menu.getId() == id && menu.isShown()) {
                menu.performClick();
                // The menu starts screens through the application, so its shadow holds the
                // request; null means nothing was started.
                return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
        }
        throw new AssertionError("no open camera menu");
    }

    private static Camera camera(Intent intent) {
        // Gives null when the intent has no extra under this key.
        return (Camera) intent.getSerializableExtra("Camera");
    }
}
