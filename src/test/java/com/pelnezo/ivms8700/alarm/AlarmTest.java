/*
 * Robolectric tests of the alarm screen against StandInServer: each logs in, starts
 * AlarmMainActivity with the intent HomeHost.tile("Alarms") supplies, taps rows and buttons, and
 * waits for the texts the server's answers produce. Each tap and ok idles the main looper so click
 * handlers finish before the next assertion. Toasts are reset before an action, so a toast
 * assertion sees only what that action showed. States changed in one step are read back by later
 * steps and by newly opened screens, so the steps within a test depend on their order.
 */
package com.pelnezo.ivms8700.alarm;

import static com.pelnezo.ivms8700.testing.Screen.assertToast;
import static com.pelnezo.ivms8700.testing.Screen.pull;
import static com.pelnezo.ivms8700.testing.Screen.rowOf;
import static com.pelnezo.ivms8700.testing.Screen.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.main.HomeHost;
import com.pelnezo.ivms8700.testing.Screen;
import com.pelnezo.ivms8700.testing.StandInServer;
import com.pelnezo.ivms8700.widget.DefenceControlDialog;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The alarm tree, the area pane and the control-centre pane, as the home grid's alarm tile starts them. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    @Test
    public void alarmTreeLoadsOnFirstShowAndByPullDownAndRefusesOkWithNothingChosen() throws Exception {
        StandInServer.login("admin", "Admin@1234");
        AlarmMainActivity alarm = Robolectric.buildActivity(AlarmMainActivity.class, HomeHost.tile("Alarms")).setup().get();
        // Pressed before the tree has loaded, so no area is chosen yet and the screen refuses.
        ok(alarm);
        assertEquals("Choose a control area", ShadowToast.getTextOfLatestToast());
        View tree = alarm.findViewById(R.id.resource_view_list);
        assertTrue(StandInServer.waitFor(() -> Screen.texts(tree).contains("Reception")));
        assertEquals(Arrays.asList("Lobby", "Reception", "Car park", "Warehouse site"), rows(tree));

        // Pull-down refresh; ok right after it is refused again, because no area is chosen while
        // the tree reloads.
        pull(tree, true);
        ok(alarm);
        assertEquals("Choose a control area", ShadowToast.getTextOfLatestToast());
        assertTrue(StandInServer.waitFor(() -> !((PullToRefreshBase<?>) tree).isRefreshing()));
        assertTrue(StandInServer.waitFor(() -> Screen.texts(tree).contains("Reception")));
        assertEquals(Arrays.asList("Lobby", "Reception", "Car park", "Warehouse site"), rows(tree));
        // Once the tree has reloaded, ok opens the pane of the Lobby, the area chosen first, and
        // the navigation bar shows it.
        ok(alarm);
        View pane = alarm.findViewById(R.id.layout_alarm_content);
        assertTrue(StandInServer.waitFor(() -> Screen.texts(pane).contains("Front door contact")));
        assertEquals(Arrays.asList("Lobby"), rows(alarm.findViewById(R.id.view_top_navigation)));
    }

    @Test
    public void areaPaneShowsZonesAndControlsOneAfterItsSubsystemsStateCheck() throws Exception {
        AlarmMainActivity alarm = openLobby();
        View pane = alarm.findViewById(R.id.layout_alarm_content);
        // The sub-area Reception comes first, then each zone followed by its state.
        assertEquals(Arrays.asList("Reception", "Front door contact", "Bypass restored", "Lobby motion", "Bypassed"), rows(pane));
        tap(pane, "Front door contact");
        answer("Front door contact", "Disarm");
        assertToast("Alarm control succeeded");
        assertEquals(Arrays.asList("Reception", "Front door contact", "Bypassed", "Lobby motion", "Bypassed"), rows(pane));
        // A newly opened screen shows the changed state too, so the change is not only the pane's
        // copy.
        assertEquals(Arrays.asList("Reception", "Front door contact", "Bypassed", "Lobby motion", "Bypassed"),
                rows(openLobby().findViewById(R.id.layout_alarm_content)));

        // Tapping a sub-area drills into it and adds it to the navigation path.
        tap(pane, "Reception");
        assertTrue(StandInServer.waitFor(() -> Screen.texts(pane).contains("Server room door")));
        assertEquals(Arrays.asList("Lobby", "Reception"), rows(alarm.findViewById(R.id.view_top_navigation)));
        assertEquals(Arrays.asList("Reception window", "Alarming", "Server room smoke", "Bypass restored", "Server room door",
                "Bypass restored"), rows(pane));
        ShadowToast.reset();
        // Only the toast is checked here; no dialog is answered.
        tap(pane, "Server room smoke");
        assertEquals("No permission", ShadowToast.getTextOfLatestToast());
        tap(pane, "Server room door");
        answer("Server room door", "Arm");
        assertToast("Alarm panel is offline");

        // Tapping the navigation bar's mask brings the area tree back.
        alarm.findViewById(R.id.navigation_bar_mask).performClick();
        View tree = alarm.findViewById(R.id.resource_view_list);
        tap(tree, "Warehouse site");
        assertTrue(StandInServer.waitFor(() -> Screen.texts(tree).contains("Loading bay")));
        tap(tree, "Loading bay");
        ok(alarm);
        assertTrue(StandInServer.waitFor(() -> Screen.texts(pane).contains("Bay shutter")));
        ShadowToast.reset();
        // Loading bay's subsystem is armed, so a zone tap is refused with a toast and no control
        // dialog is left showing.
        tap(pane, "Bay shutter");
        assertToast("Zones cannot be controlled one by one while the subsystem is armed");
        assertFalse(ShadowDialog.getLatestDialog() instanceof DefenceControlDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void controlCentrePaneListsSubsystemsPageByPageWithTheirZonesAndArmsAndDisarmsThem() throws Exception {
        AlarmMainActivity alarm = openAlarms();
        View tree = alarm.findViewById(R.id.resource_view_list);
        tap(tree, "Warehouse site");
        ok(alarm);
        // A control centre shows its own pane as the content's first child, holding a list of
        // sub-areas and a paged list of subsystems.
        View pane = alarm.<ViewGroup>findViewById(R.id.layout_alarm_content).getChildAt(0);
        ExpandableListView subsystems = pane.findViewById(R.id.expandable_list_sub_system);
        // The first page holds 15 subsystems; pulling from the end (pull with false) loads one
        // more.
        assertTrue(StandInServer.waitFor(() -> subsystems.getExpandableListAdapter().getGroupCount() == 15));
        assertEquals(Arrays.asList("Loading bay", "Corridors"), rows(pane.findViewById(R.id.list_sub_ctrl_area)));
        // A subsystem row reads name, panel, state and, where present, a fourth text such as "1";
        // Store partition 14 has none.
        assertEquals(Arrays.asList("Warehouse partition", "Alarm panel B", "Armed", "1"), group(subsystems, "Warehouse partition"));
        assertEquals(Arrays.asList("Store partition 14", "Alarm panel C", "Unknown"), group(subsystems, "Store partition 14"));
        pull(pane, false);
        assertTrue(StandInServer.waitFor(() -> Screen.texts(subsystems).contains("Store partition 15")));
        assertEquals(16, subsystems.getExpandableListAdapter().getGroupCount());

        // Zones show only after the arrow in the row below the subsystem is tapped.
        tapArrow(subsystems, "Warehouse partition");
        assertTrue(StandInServer.waitFor(() -> Screen.texts(subsystems).contains("Bay motion")));
        assertEquals(Arrays.asList("Bay shutter", "Bypass restored", "Bay motion", "Alarming"), zones(subsystems, "Warehouse partition"));
        ShadowToast.reset();
        tap(subsystems, "Bay shutter");
        assertEquals("Zones cannot be controlled one by one while the subsystem is armed", ShadowToast.getTextOfLatestToast());

        tap(subsystems, "Warehouse partition");
        answer("Warehouse partition", "Disarm");
        assertToast("Alarm control succeeded");
        // Disarming changes both the zones, which lose their Alarming entry, and the row, which
        // loses its fourth text.
        assertTrue(StandInServer.waitFor(() -> zones(subsystems, "Warehouse partition").contains("Bypass restored")
                && !zones(subsystems, "Warehouse partition").contains("Alarming")));
        assertEquals(Arrays.asList("Warehouse partition", "Alarm panel B", "Disarmed"), group(subsystems, "Warehouse partition"));
        tap(subsystems, "Store partition 1");
        answer("Store partition 1", "Stay arm");
        assertToast("Alarm control succeeded");
        assertEquals("Armed", group(subsystems, "Store partition 1").get(2));

        // A pull-down refresh goes back to the first 15 subsystems and keeps the states set above;
        // the zones are then opened again with the arrow.
        pull(pane, true);
        assertTrue(StandInServer.waitFor(() -> !((PullToRefreshBase<?>) pane).isRefreshing()));
        assertEquals(15, subsystems.getExpandableListAdapter().getGroupCount());
        assertEquals(Arrays.asList("Warehouse partition", "Alarm panel B", "Disarmed"), group(subsystems, "Warehouse partition"));
        assertEquals("Armed", group(subsystems, "Store partition 1").get(2));
        tapArrow(subsystems, "Warehouse partition");
        assertTrue(StandInServer.waitFor(() -> Screen.texts(subsystems).contains("Bay motion")));
        // Bay motion now reads Bypass restored, as the earlier disarm left it.
        assertEquals(Arrays.asList("Bay shutter", "Bypass restored", "Bay motion", "Bypass restored"), zones(subsystems, "Warehouse partition"));

        tap(subsystems, "Warehouse partition");
        answer("Warehouse partition", "Away arm");
        assertToast("Alarm control succeeded");
        assertEquals("Armed", group(subsystems, "Warehouse partition").get(2));
    }

    /**
     * Every test starts here except the first, which asserts the refusals that come before the
     * tree loads.
     */
    static AlarmMainActivity openAlarms() throws Exception {
        StandInServer.login("admin", "Admin@1234");
        AlarmMainActivity alarm = Robolectric.buildActivity(AlarmMainActivity.class, HomeHost.tile("Alarms")).setup().get();
        assertTrue(StandInServer.waitFor(() -> Screen.texts(alarm).contains("Reception")));
        return alarm;
    }

    /** Opens the alarm screen and confirms the area it chooses first, the Lobby. */
    static AlarmMainActivity openLobby() throws Exception {
        AlarmMainActivity alarm = openAlarms();
        ok(alarm);
        assertTrue(StandInServer.waitFor(() -> Screen.texts(alarm.findViewById(R.id.layout_alarm_content)).contains("Front door contact")));
        return alarm;
    }

    /**
     * Presses the bottom confirm button and idles the main looper; toasts are cleared first, so a
     * refusal toast read afterwards comes from this press.
     */
    static void ok(AlarmMainActivity alarm) {
        ShadowToast.reset();
        alarm.findViewById(R.id.alarm_res_bottom_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses a button of the control dialog shown for the named subsystem or zone. */
    static void answer(String name, String button) {
        // Waits because the dialog may open only after a server round trip. Its first row must be
        // the name, and toasts are cleared after the tap so assertToast sees only the control's
        // result.
        assertTrue(StandInServer.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DefenceControlDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(name, rows(dialog).get(0));
        Screen.tap(dialog, button);
        ShadowToast.reset();
    }

    /** The texts of a subsystem's row. */
    static List<String> group(ExpandableListView list, String name) {
        return rows(rowOf(list, name));
    }

    /** The texts of the zones shown under a subsystem (the row after its own). */
    static List<String> zones(ExpandableListView list, String name) {
        // Relies on the ExpandableListView laying out a subsystem's zones as the child view right
        // after its group row.
        return rows(list.getChildAt(list.indexOfChild(rowOf(list, name)) + 1));
    }

    static void tapArrow(ExpandableListView list, String name) {
        // The arrow sits in that same following row, not in the group row itself.
        list.getChildAt(list.indexOfChild(rowOf(list, name)) + 1).findViewById(R.id.view_footer_vertical_arrow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(View root, String text) {
        // Idles the main looper so the tap's handlers have run before the caller asserts.
        Screen.tapItem(root, text);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
