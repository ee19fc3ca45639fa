/*
 * Robolectric tests of the door screens against StandInServer. openDoors logs in and starts
 * DoorHomeActivity, whose tree and favourites sit in separate pager pages that page finds.
 * openDetail walks a path of rows, and the tap on the door starts DoorDetailActivity, which detail
 * builds from the recorded intent. control opens the arc menu through a click and picks an item in
 * the latest dialog; answer confirms or cancels, and poll advances the clock so the detail's
 * periodic state check runs. Door states changed in one step are read back later in the same test,
 * so its steps depend on their order.
 */
package com.pelnezo.ivms8700.door;

import static com.pelnezo.ivms8700.testing.Screen.assertToast;
import static com.pelnezo.ivms8700.testing.Screen.rowOf;
import static com.pelnezo.ivms8700.testing.Screen.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.main.HomeHost;
import com.pelnezo.ivms8700.door.bean.Door;
import com.pelnezo.ivms8700.live.LiveActivity;
import com.pelnezo.ivms8700.playback.PlayBackActivity;
import com.pelnezo.ivms8700.resource.bean.Camera;
import com.pelnezo.ivms8700.testing.Device;
import com.pelnezo.ivms8700.testing.Screen;
import com.pelnezo.ivms8700.testing.StandInServer;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Door tree, favourites and door detail, as the home grid's door tile starts them. */
@RunWith(RobolectricTestRunner.class)
public class DoorTest {

    @Test
    public void doorTreeDrillsDownWithBreadcrumbAndBackLinkShowsStatesAndFilters() throws Exception {
        DoorHomeActivity home = openDoors("admin", "Admin@1234");
        View tree = page(home, R.id.lin_resource_list);
        assertEquals(Arrays.asList("Head office", "Lobby", "Car park", "Warehouse site"), rows(tree));

        tapRow(tree, "Lobby");
        assertTrue(StandInServer.waitFor(() -> Screen.texts(tree).contains("Main entrance")));
        // Inside an area the rows read: breadcrumb path, current area, Up one level, sub-areas,
        // then each door followed by its state.
        assertEquals(Arrays.asList("Head office/", "Lobby", "Up one level", "Reception", "Main entrance", "Closed"), rows(tree));
        tapRow(tree, "Reception");
        assertTrue(StandInServer.waitFor(() -> Screen.texts(tree).contains("Reception gate")));
        assertEquals(Arrays.asList("Head office/Lobby/", "Reception", "Up one level", "Reception gate", "Always closed"), rows(tree));

        tapRow(tree, "Up one level");
        assertTrue(StandInServer.waitFor(() -> Screen.texts(tree).contains("Main entrance")));
        // The filter ignores case: ENTR keeps Main entrance and drops the sub-area Reception. The
        // first text is the search box's own.
        search(tree, "ENTR");
        assertEquals(Arrays.asList("ENTR", "Head office/", "Lobby", "Up one level", "Main entrance", "Closed"), rows(tree));
        // Cleared so the later rows are unfiltered.
        search(tree, "");
        tapRow(tree, "Up one level");
        assertTrue(StandInServer.waitFor(() -> Screen.texts(tree).contains("Car park")));
        tapRow(tree, "Car park");
        assertTrue(StandInServer.waitFor(() -> Screen.texts(tree).contains("Car park barrier")));
        assertEquals(Arrays.asList("Head office/", "Car park", "Up one level", "Car park barrier", "Offline"), rows(tree));
    }

    @Test
    public void doorDetailPollsItsStateAndControlsTheDoorThroughTheArcMenu() throws Exception {
        DoorHomeActivity home = openDoors("admin", "Admin@1234");
        View tree = page(home, R.id.lin_resource_list);
        DoorDetailActivity detail = openDetail(tree, "Warehouse site", "Loading bay", "Bay door");
        assertEquals("Loading bay, dock 1", detail.<TextView>findViewById(R.id.tv_door_location).getText().toString());
        // The icon is compared by the drawable resource the background was made from.
        assertEquals(R.drawable.door_status_close, stateIcon(detail));

        // Always commands ask for confirmation. Cancel sends nothing, so no toast appears and the
        // next poll still shows closed.
        control(detail, "Always closed");
        assertEquals("Set the door to Always closed ?", dialogTexts().get(1));
        answer("Cancel");
        poll(detail, R.drawable.door_status_close);
        assertEquals(0, ShadowToast.shownToastCount());

        // Open and Close run without a confirm dialog. After success the icon keeps the old state
        // and changes only on the next poll.
        control(detail, "Open");
        assertToast("Door control succeeded");
        assertEquals(R.drawable.door_status_close, stateIcon(detail));
        poll(detail, R.drawable.door_status_open);
        control(detail, "Close");
        assertToast("Door control succeeded");
        poll(detail, R.drawable.door_status_close);
        control(detail, "Always closed");
        answer("OK");
        assertToast("Door control succeeded");
        poll(detail, R.drawable.door_status_alwaysclose);
        control(detail, "Always open");
        assertEquals("Set the door to Always open ?", dialogTexts().get(1));
        answer("OK");
        assertToast("Door control succeeded");
        poll(detail, R.drawable.door_status_alwaysopen);

        // Back in the tree, the door's row carries the state last set, and a newly opened door
        // screen shows it too.
        detail.findViewById(R.id.title_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Head office/Warehouse site/", "Loading bay", "Up one level", "Bay door", "Always open"), rows(tree));
        View again = page(openDoors("admin", "Admin@1234"), R.id.lin_resource_list);
        tapRow(again, "Warehouse site");
        assertTrue(StandInServer.waitFor(() -> Screen.texts(again).contains("Loading bay")));
        tapRow(again, "Loading bay");
        assertTrue(StandInServer.waitFor(() -> Screen.texts(again).contains("Always open")));
    }

    @Test
    public void operatorIsRefusedTheAlwaysCommandsAndAnOfflineDoorsControlFails() throws Exception {
        DoorHomeActivity home = openDoors("operator", "Operator@123");
        View tree = page(home, R.id.lin_resource_list);
        DoorDetailActivity detail = openDetail(tree, "Lobby", "Main entrance");
        // The operator is refused both Always commands at once, with a toast and no confirm dialog
        // left showing.
        for (String item : new String[] {"Always open", "Always closed"}) {
            control(detail, item);
            assertEquals("No permission", ShadowToast.getTextOfLatestToast());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        detail.findViewById(R.id.title_back).performClick();
        tapRow(tree, "Up one level");
        // Control of the offline barrier is attempted and reported as failed.
        DoorDetailActivity offline = openDetail(tree, "Car park", "Car park barrier");
        control(offline, "Close");
        assertToast("Door control failed");
    }

    @Test
    public void linkedCamerasOpenInLiveViewAndPlayback() throws Exception {
        DoorHomeActivity home = openDoors("admin", "Admin@1234");
        DoorDetailActivity detail = openDetail(page(home, R.id.lin_resource_list), "Lobby", "Main entrance");
        // The heading counts the linked cameras; each row gives a name and its online state.
        assertTrue(StandInServer.waitFor(() -> Screen.texts(detail).contains("Linked cameras (2)")));
        View list = detail.findViewById(R.id.camera_list);
        assertEquals(Arrays.asList("Lobby entrance", "Online", "Lobby desk", "Online"), rows(list));

        tapRow(list, "Lobby entrance");
        rowOf(list, "Lobby entrance").findViewById(R.id.btn_perview).performClick();
        // The live view intent carries LiveInOne as true and the whole Camera, with its ID, name
        // and capability string.
        Intent live = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LiveActivity.class.getName(), live.getComponent().getClassName());
        assertTrue(live.getBooleanExtra("LiveInOne", false));
        Camera camera = (Camera) live.getSerializableExtra("Camera");
        assertEquals(Arrays.asList("101", "Lobby entrance", "1,2,4"), Arrays.asList(camera.getID(), camera.getName(), camera.getUserCapability()));

        tapRow(list, "Lobby desk");
        rowOf(list, "Lobby desk").findViewById(R.id.btn_playback).performClick();
        // Playback gets the second camera, ID 102.
        Intent playback = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PlayBackActivity.class.getName(), playback.getComponent().getClassName());
        assertEquals("102", ((Camera) playback.getSerializableExtra("Camera")).getID());
    }

    @Test
    public void favouritesListCollectedDoorsFilteredIgnoringCaseOpenTheirDetailAndLoseUncollectedOnes() throws Exception {
        DoorHomeActivity home = openDoors("admin", "Admin@1234");
        View tree = page(home, R.id.lin_resource_list);
        View favourites = page(home, R.id.collect_list);
        DoorDetailActivity detail = openDetail(tree, "Lobby", "Main entrance");
        // title_operation toggles the favourite: the first press adds the door, and a second press
        // on a collected door removes it.
        detail.findViewById(R.id.title_operation).performClick();
        assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast());
        detail.findViewById(R.id.title_back).performClick();
        detail = openDetail(tree, "Reception", "Reception gate");
        detail.findViewById(R.id.title_operation).performClick();
        detail.findViewById(R.id.title_back).performClick();
        // The favourites page fills in after returning from the detail; four texts are two doors,
        // each a name followed by its state.
        assertTrue(StandInServer.waitFor(() -> rows(favourites).size() == 4));
        assertEquals(Arrays.asList("Main entrance", "Closed", "Reception gate", "Always closed"), rows(favourites));

        // GATE matches Reception gate, ignoring case.
        search(favourites, "GATE");
        assertEquals(Arrays.asList("GATE", "Reception gate", "Always closed"), rows(favourites));
        tapRow(favourites, "Reception gate");
        // A favourite starts the detail with the Door itself in the intent.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("202", ((Door) next.getSerializableExtra("Door")).getID());
        DoorDetailActivity collected = detail(next);
        assertEquals("Reception, behind the counter", collected.<TextView>findViewById(R.id.tv_door_location).getText().toString());
        collected.findViewById(R.id.title_operation).performClick();
        assertEquals("Removed from favourites", ShadowToast.getTextOfLatestToast());
        // After removal and back, the door drops out of the favourites page.
        collected.findViewById(R.id.title_back).performClick();
        assertTrue(StandInServer.waitFor(() -> !Screen.texts(favourites).contains("Reception gate")));
        assertEquals(Arrays.asList("Main entrance", "Closed"), rows(favourites));
    }

    /** Taps the rows along the path in the tree; the last is a door, whose detail is started as the tree asks. */
    static DoorDetailActivity openDetail(View tree, String... path) {
        // Every name but the last is an area: it is tapped and the next name is awaited, since
        // children load from the server.
        for (int i = 0; i < path.length - 1; i++) {
            tapRow(tree, path[i]);
            String next = path[i + 1];
            assertTrue(StandInServer.waitFor(() -> Screen.texts(tree).contains(next)));
        }
        tapRow(tree, path[path.length - 1]);
        // The last name is a door. Its tap only records an intent, which detail turns into a
        // running activity.
        DoorDetailActivity detail = detail(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(path[path.length - 1], detail.<TextView>findViewById(R.id.tv_door_name).getText().toString());
        return detail;
    }

    static DoorDetailActivity detail(Intent intent) {
        DoorDetailActivity detail = Robolectric.buildActivity(DoorDetailActivity.class, intent).setup().get();
        // Waits for the name to be filled in, then drops any toast from opening so control checks
        // see only their own.
        assertTrue(StandInServer.waitFor(() -> detail.<TextView>findViewById(R.id.tv_door_name).length() > 0));
        ShadowToast.reset();
        return detail;
    }

    /** Chooses an item of the door's arc menu. */
    static void control(DoorDetailActivity detail, String item) {
        ShadowToast.reset();
        // The arc menu opens as a dialog, and the item is tapped in the latest one.
        detail.findViewById(R.id.control_layout).performClick();
        Screen.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), item);
    }

    static void answer(String button) {
        Screen.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button);
    }

    static List<String> dialogTexts() {
        // Texts of the latest dialog; in the confirm dialog the question is the second.
        return rows(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** Lets the detail's next 3 s poll run and waits for the state icon it shows. */
    static void poll(DoorDetailActivity detail, int icon) {
        // Advancing the main looper's clock 3 s lets the scheduled state request fire; the icon
        // changes once the answer arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(StandInServer.waitFor(() -> stateIcon(detail) == icon));
    }

    static int stateIcon(DoorDetailActivity detail) {
        return shadowOf(detail.findViewById(R.id.iv_door_open_status).getBackground()).getCreatedFromResId();
    }

    static DoorHomeActivity openDoors(String user, String password) throws Exception {
        StandInServer.login(user, password);
        // Called before the home is built, since the home's pages are local activities.
        Device.allowLocalActivities();
        DoorHomeActivity home = Robolectric.buildActivity(DoorHomeActivity.class, HomeHost.tile("Doors")).setup().get();
        assertTrue(StandInServer.waitFor(() -> Screen.texts(home).contains("Lobby")));
        return home;
    }

    /** A view of one of the home's pages (each the window of a local activity, which findViewById passes over). */
    static View page(DoorHomeActivity home, int id) {
        // Searches each pager child's views, because the id lookup from the activity does not
        // reach into the pages.
        ViewGroup pager = home.findViewById(R.id.viewpage);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View found = pager.getChildAt(i).findViewById(id);
            if (found != null) return found;
        }
        throw new AssertionError("no view " + id);
    }

    static void search(View root, String text) {
        ((EditText) root.findViewById(R.id.et_search_info)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row (or other clickable view) that holds the given text. */
    static void tapRow(View root, String text) {
        View view = Screen.withText(root, text);
        if (view == null) throw new AssertionError("no '" + text + "' in " + Screen.texts(root));
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
