package com.pelnezo.ivms8700.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.http.ApiClient;
import com.pelnezo.ivms8700.live.base.NumberPicker;
import com.pelnezo.ivms8700.messages.bean.Message;
import com.pelnezo.ivms8700.messages.msgnew.MsgDetailNewActivity;
import com.pelnezo.ivms8700.messages.msgnew.live.MsgLiveActivity;
import com.pelnezo.ivms8700.resource.bean.Camera;
import com.pelnezo.ivms8700.testing.ResourceList;
import com.pelnezo.ivms8700.testing.Device;
import com.pelnezo.ivms8700.testing.ShadowSurfaceViewWithSurface;
import com.pelnezo.ivms8700.testing.StandInServer;
import com.pelnezo.ivms8700.widget.PlayWindow;
import com.pelnezo.ivms8700.widget.Toolbar;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Live view in LiveActivity and MsgLiveActivity, as door detail, resource lists and message detail start it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSurfaceViewWithSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveViewTest {
    /**
     * The screen opened last; a test that opens a second screen without stopping the first must
     * keep its own reference to the first to close it.
     */
    private ActivityController<? extends LiveActivity> live;

    @Before
    public void logIn() throws Exception {
        // Every test runs logged in with storage mounted; a test may remove storage later.
        StandInServer.login("admin", "Admin@1234");
        Device.mountStorage();
    }

    /** A camera of a door's camera list, as DoorDetailActivity builds it from the door's camera infos. */
    private static Camera camera(String id, String name, String rights) {
        // In these tests, cameras given "1,2,4" get past the PTZ and voice-talk checks, while the
        // one given "1,2" gets the no-permission toast.
        Camera c = new Camera();
        c.setID(id);
        c.setName(name);
        c.setIsOnline(1);
        c.setUserCapability(rights);
        return c;
    }

    /** Starts the screen as door detail's camera list does ("LiveInOne"), or as a resource list does. */
    private LiveActivity open(Camera camera, boolean inOne) {
        Intent intent = new Intent(MyApplication.getInstance(), LiveActivity.class);
        // Only door detail's path puts the LiveInOne flag, and with it the split-page frame stays
        // hidden.
        if (inOne) {
            intent.putExtra("LiveInOne", true);
        }
        intent.putExtra("Camera", camera);
        return open(LiveActivity.class, intent);
    }

    private LiveActivity open(Class<? extends LiveActivity> screen, Intent intent) {
        // setup takes the screen through create, start and resume before the wait for the stream.
        live = Robolectric.buildActivity(screen, intent).setup();
        awaitStarted();
        return live.get();
    }

    private LiveFragment fragment() {
        // The live fragment is looked up by its tag in the screen's fragment manager.
        return (LiveFragment) live.get().getSupportFragmentManager().findFragmentByTag("LiveFragment");
    }

    private PlayWindow window() {
        // The window the toolbar acts on is the controller's selected one.
        return fragment().getWindowController().getSelectedWindow();
    }

    /**
     * Waits for the stream to play or fail; a timeout is not asserted here, so each test checks
     * the state itself.
     */
    private void awaitStarted() {
        StandInServer.waitFor(() -> window().getState() == PlayWindow.State.PLAYING
                || window().getState() == PlayWindow.State.PLAY_FAIL);
    }

    private String caption() {
        // The caption reads "name (quality)" while playing and "name [error]" on failure.
        return window().getContainer().getWindowInfoText().getText().toString();
    }

    private Toolbar toolbar() {
        return (Toolbar) live.get().findViewById(R.id.toolbar_container).findViewById(R.id.base_toolbar);
    }

    private void tap(Toolbar.ActionType item) {
        toolbar().findButton(item).performClick();
        // Idling lets the click's posted work run before the test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(int id) {
        live.get().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<File> files(String dir, String ending) {
        List<File> found = new ArrayList<>();
        // Paths are relative to external storage, as "ivms8700/Picture".
        collect(new File(Environment.getExternalStorageDirectory(), dir), ending, found);
        return found;
    }

    private static void collect(File f, String ending, List<File> found) {
        // listFiles gives null for a plain file and for a folder that doesn't exist; a missing
        // folder's name lacks the ending, so it adds nothing.
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File k : kids) collect(k, ending, found);
        } else if (f.getName().endsWith(ending)) {
            found.add(f);
        }
    }

    @Test
    public void doorDetailAndResourceListStartsPlayTheCameraAtItsQuality() {
        open(camera("101", "Lobby entrance", "1,2,4"), true);
        assertEquals(PlayWindow.State.PLAYING, window().getState());
        assertEquals("Lobby entrance (Standard)", caption());
        assertEquals(View.GONE, live.get().findViewById(R.id.liveview_splite_page_frame).getVisibility());
        // Stops the first screen before the resource-list start reuses the field.
        live.pause().stop().destroy();

        // A resource list's start has no LiveInOne flag and shows the split-page frame.
        open(LiveActivity.class, ResourceList.intent(R.id.button1, "Lobby", "Lobby desk"));
        assertEquals("Lobby desk (Standard)", caption());
        assertEquals(View.VISIBLE, live.get().findViewById(R.id.liveview_splite_page_frame).getVisibility());
    }

    @Test
    public void aLiveViewOpenedWhileAnotherStopsKeepsPlaying() {
        open(camera("101", "Lobby entrance", "1,2,4"), true);
        // open replaces the field, so the first screen's controller is kept here to close it
        // later.
        ActivityController<? extends LiveActivity> first = live;
        open(camera("104", "Car park gate", "1,2,4"), true);
        assertEquals(PlayWindow.State.PLAYING, window().getState());
        // Closing the first screen must not stop the stream of the second.
        first.pause().stop().destroy();
        StandInServer.runFor(3000); // its stop comes after the player's one-second tick ends
        assertEquals(PlayWindow.State.PLAYING, window().getState());
        assertEquals("Car park gate (Standard)", caption());
    }

    @Test
    public void messageDetailOpensItsLinkedCameraInMsgLiveActivity() throws Exception {
        // Builds the message the way the app parses the server's XML.
        Message message = (Message) ApiClient.getInstance().fromXml("<Message><ID>3</ID><Name>Car park gate</Name></Message>",
                Message.class);
        Intent intent = new Intent(MyApplication.getInstance(), MsgDetailNewActivity.class).putExtra("Message", message);
        Activity detail = Robolectric.buildActivity(MsgDetailNewActivity.class, intent).setup().get();
        ListView cameras = detail.findViewById(R.id.list_lives);
        // Waits for the detail screen to load its linked cameras.
        StandInServer.waitFor(() -> cameras.getAdapter() != null && cameras.getAdapter().getCount() > 0);
        // Tapping the first linked camera should start MsgLiveActivity rather than play in place.
        cameras.performItemClick(cameras.getChildAt(0), 0, 0);
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(MsgLiveActivity.class.getName(), next.getComponent().getClassName());

        open(MsgLiveActivity.class, next);
        assertEquals(PlayWindow.State.PLAYING, window().getState());
        assertEquals("Car park gate (Standard)", caption());
    }

    @Test
    public void offlineCameraShowsTheGatewaysRefusalInItsWindow() {
        // This camera fails at the gateway; the window shows the error in its caption and offers
        // its refresh button.
        open(camera("103", "Reception counter", "1,2"), true);
        assertEquals(PlayWindow.State.PLAY_FAIL, window().getState());
        assertEquals("Reception counter [Playback error]", caption());
        assertEquals(View.VISIBLE, window().getContainer().getRefreshImageView().getVisibility());
    }

    @Test
    public void unsupportedDeviceShowsItsErrorInItsWindow() {
        open(camera("105", "Old encoder", "1,2"), true);
        assertEquals(PlayWindow.State.PLAY_FAIL, window().getState());
        assertEquals("Old encoder [Not supported by this device]", caption());
    }

    @Test
    public void snapshotWritesPictureAndThumbnailAndNeedsStorage() {
        open(camera("101", "Lobby entrance", "1,2,4"), true);
        tap(Toolbar.ActionType.CAPTURE_PIC);
        // Each snapshot writes a picture and a thumbnail under matching day folders; the wait ends
        // once one of each is there.
        StandInServer.waitFor(() -> files("ivms8700/Picture", ".jpg").size() == 1 && files("ivms8700/Thumbnail", ".jpg").size() == 1);
        File picture = files("ivms8700/Picture", ".jpg").get(0);
        // File names start with the camera's name and an underscore.
        assertTrue(picture.getName().startsWith("Lobby entrance_"));
        // The picture keeps the stream's full width, 704 px.
        assertEquals(704, BitmapFactory.decodeFile(picture.getPath()).getWidth());
        assertEquals(picture.getName(), files("ivms8700/Thumbnail", ".jpg").get(0).getName());

        // With storage removed, a second snapshot gives the storage toast and writes nothing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        tap(Toolbar.ActionType.CAPTURE_PIC);
        assertEquals(live.get().getString(R.string.sd_disable), ShadowToast.getTextOfLatestToast());
        assertEquals(1, files("ivms8700/Picture", ".jpg").size());
    }

    @Test
    public void recordWritesTheStreamUntilStoppedAndNeedsStorage() throws Exception {
        open(camera("101", "Lobby entrance", "1,2,4"), true);
        tap(Toolbar.ActionType.RECORD);
        assertTrue(toolbar().isItemSelected(Toolbar.ActionType.RECORD));
        assertTrue(window().getChannel().isRecording());
        // A second of real time lets the stream, run off the main thread, feed the recording.
        Thread.sleep(1000);
        tap(Toolbar.ActionType.RECORD);
        assertFalse(toolbar().isItemSelected(Toolbar.ActionType.RECORD));
        List<File> videos = files("ivms8700/Record", ".mp4");
        assertEquals(1, videos.size());
        assertTrue(videos.get(0).getName().startsWith("Lobby entrance_"));
        // The file holds more than a few bytes, so stream data reached it.
        assertTrue(videos.get(0).length() > 40);

        // With storage removed, starting a recording gives its own toast and leaves the channel
        // not recording.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        tap(Toolbar.ActionType.RECORD);
        assertEquals(live.get().getString(R.string.kExternalStoragyDisable), ShadowToast.getTextOfLatestToast());
        assertFalse(window().getChannel().isRecording());
    }

    @Test
    public void soundTurnsTheWindowsAudioOnAndOff() {
        open(camera("101", "Lobby entrance", "1,2,4"), true);
        // Sound toggles the selected window's audio and the toolbar mark together.
        tap(Toolbar.ActionType.SOUND);
        assertTrue(toolbar().isItemSelected(Toolbar.ActionType.SOUND));
        assertTrue(window().getChannel().isAudioOpen());
        tap(Toolbar.ActionType.SOUND);
        assertFalse(toolbar().isItemSelected(Toolbar.ActionType.SOUND));
        assertFalse(window().getChannel().isAudioOpen());
    }

    /** What the gateway answered to the app's PTZ requests, as the app logs it. */
    private static List<String> gatewayReplies() {
        List<String> replies = new ArrayList<>();
        // Only log lines with the response marker and a Description element count; 13 is the
        // length of "<Description>", so "<Description>Preset set 5</Description>" gives "Preset
        // set 5".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EzvizPtzControl")) {
            int at = item.msg.indexOf("<Description>");
            if (item.msg.contains("response--->") && at >= 0) {
                replies.add(item.msg.substring(at + 13, item.msg.indexOf("</Description>")));
            }
        }
        return replies;
    }

    private static void awaitReply(String reply) {
        // The reply doubles as the failure message, so a timeout names what was missing.
        assertTrue(reply, StandInServer.waitFor(() -> gatewayReplies().contains(reply)));
    }

    private static void touch(View view, long held, float[]... path) {
        long down = SystemClock.uptimeMillis();
        int last = path.length - 1;
        for (int i = 0; i <= last; i++) {
            // Each path entry holds one x, y pair per finger, so a four-float entry is two
            // fingers.
            int pointers = path[i].length / 2;
            MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
            for (int k = 0; k < pointers; k++) {
                props[k] = new MotionEvent.PointerProperties();
                props[k].id = k;
                coords[k] = new MotionEvent.PointerCoords();
                coords[k].x = path[i][2 * k];
                coords[k].y = path[i][2 * k + 1];
            }
            // The first entry is the down and the last the up; an entry with two fingers right
            // after a one-finger entry becomes a second-finger down, with pointer index 1 in the
            // action's index bits (shift 8); anything else is a move.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == last ? MotionEvent.ACTION_UP
                    : pointers > 1 && path[i - 1].length == 2 ? MotionEvent.ACTION_POINTER_DOWN | (1 << 8)
                    : MotionEvent.ACTION_MOVE;
            // Event times run down, down+1, down+2 and so on, except the up, which comes held ms
            // after the down, so held sets how long the gesture lasts.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + (i == last ? held : i), action, pointers, props,
                    coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ptzDrivesTheCameraThroughTheGatewayAndKeepsItsPresets() {
        open(camera("101", "Lobby entrance", "1,2,4"), true);
        tap(Toolbar.ActionType.PTZ);
        assertEquals(View.VISIBLE, live.get().findViewById(R.id.liveview_ptz_frame).getVisibility());
        View pad = window().getContainer().getPTZPopFrame();
        // A one-finger drag of 100 px to the right on the PTZ pad, held 500 ms; the gateway
        // answers command 24 started and then stopped.
        touch(pad, 500, new float[] {100, 100}, new float[] {200, 100}, new float[] {200, 100});
        awaitReply("Started PTZ command 24");
        awaitReply("Stopped PTZ command 24");
        // Two fingers 10 px apart spread to 140 px apart, then lift; the gateway answers command
        // 11.
        touch(pad, 500, new float[] {100, 100}, new float[] {100, 100, 110, 100}, new float[] {60, 100, 200, 100},
                new float[] {60, 100});
        awaitReply("Started PTZ command 11");
        // The stop for this gesture only comes after a second of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        awaitReply("Stopped PTZ command 11");
        // Each row holds the toolbar button that opens a popup, the popup button pressed and the
        // command number expected back.
        for (int[] button : new int[][] {{R.id.ptz_focus, R.id.ptz_pop_focus_add, 13}, {R.id.ptz_aperture, R.id.ptz_pop_aperture_subtract, 16}}) {
            tap(button[0]);
            // A 100 ms press on the popup button sends a start and then a stop.
            touch(live.get().findViewById(button[1]), 100, new float[] {5, 5}, new float[] {5, 5});
            awaitReply("Started PTZ command " + button[2]);
            awaitReply("Stopped PTZ command " + button[2]);
        }
        tap(R.id.ptz_auto);
        awaitReply("Started PTZ command 29");
        // The auto button shows as selected only after the gateway's answer, so that is awaited
        // before the check.
        StandInServer.waitFor(() -> live.get().findViewById(R.id.ptz_auto).isSelected());
        assertTrue(live.get().findViewById(R.id.ptz_auto).isSelected());

        // Opens the preset picker, which is then set to preset 5.
        tap(R.id.ptz_preset_point);
        ((NumberPicker) live.get().findViewById(R.id.one_picker_view)).setCurrentItem(5, false);
        // Set, go to, delete, then go to again: the last answer shows the deletion took effect.
        String[] replies = {"Preset set 5", "Moved to preset 5", "Preset deleted 5", "Preset 5 is not set"};
        int[] buttons = {R.id.ptz_pop_preset_set, R.id.ptz_pop_preset_get, R.id.ptz_pop_preset_del, R.id.ptz_pop_preset_get};
        for (int i = 0; i < buttons.length; i++) {
            tap(buttons[i]);
            awaitReply(replies[i]);
        }
    }

    @Test
    public void ptzOfACascadedCameraGoesToTheNcgGatewayAndNeedsTheRight() {
        open(camera("108", "Dock 2 (remote)", "1,2,4"), true);
        tap(Toolbar.ActionType.PTZ);
        tap(R.id.ptz_auto);
        awaitReply("Started PTZ command 29");
        // A cascaded camera's PTZ requests go to the /mag/ncgPtz path, as the logged request
        // shows.
        assertTrue(ShadowLog.getLogsForTag("EzvizPtzControl").stream().anyMatch(l -> l.msg.contains("/mag/ncgPtz")));
        live.pause().stop().destroy();

        open(camera("106", "Loading bay (remote)", "1,2"), true);
        tap(Toolbar.ActionType.PTZ);
        // Without the right, PTZ gives the no-permission toast and its frame stays hidden.
        assertEquals(live.get().getString(R.string.no_permission), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, live.get().findViewById(R.id.liveview_ptz_frame).getVisibility());
    }

    @Test
    public void voiceTalkAsksForOneOfTwoChannelsStartsTheOnlyOneAndNeedsTheRight() {
        open(camera("101", "Lobby entrance", "1,2,4"), true);
        // This camera has two talk channels, so a chooser opens first.
        tap(Toolbar.ActionType.VOICE_TALK);
        Dialog choice = ShadowDialog.getLatestDialog();
        RadioGroup channels = choice.findViewById(R.id.rg_channels);
        assertEquals(2, channels.getChildCount());
        assertEquals("Analog channel 1", ((RadioButton) channels.getChildAt(0)).getText().toString());
        // Confirming with no channel chosen gives a toast and keeps the chooser open.
        choice.findViewById(R.id.confirm_btn).performClick();
        assertEquals(live.get().getString(R.string.kSelectTalkChannelFirst), ShadowToast.getTextOfLatestToast());
        assertTrue(choice.isShowing());
        ((RadioButton) channels.getChildAt(1)).setChecked(true);
        choice.findViewById(R.id.confirm_btn).performClick();
        // Talking marks the window as selected.
        StandInServer.waitFor(() -> window().isSelected());
        assertTrue(toolbar().isItemSelected(Toolbar.ActionType.VOICE_TALK));
        tap(Toolbar.ActionType.VOICE_TALK);
        assertFalse(toolbar().isItemSelected(Toolbar.ActionType.VOICE_TALK));
        assertFalse(window().isSelected());
        live.pause().stop().destroy();

        open(camera("108", "Dock 2 (remote)", "1,2,4"), true);
        tap(Toolbar.ActionType.VOICE_TALK);
        StandInServer.waitFor(() -> window().isSelected());
        assertTrue(toolbar().isItemSelected(Toolbar.ActionType.VOICE_TALK));
        // No chooser shows for a camera with a single talk channel.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        live.pause().stop().destroy();

        open(camera("106", "Loading bay (remote)", "1,2"), true);
        tap(Toolbar.ActionType.VOICE_TALK);
        // Without the right, talk gives the no-permission toast and the window is not selected.
        assertEquals(live.get().getString(R.string.no_permission), ShadowToast.getTextOfLatestToast());
        assertFalse(window().isSelected());
    }

    @Test
    public void qualitySwitchRestartsTheStreamAndDigitalZoomEnlargesAndRestores() {
        open(camera("101", "Lobby entrance", "1,2,4"), true);
        tap(Toolbar.ActionType.QUALITY);
        assertEquals(View.VISIBLE, live.get().findViewById(R.id.liveview_quality_frame).getVisibility());
        // Switching to high definition restarts the stream; the caption changes and the channel's
        // stream type becomes 1.
        tap(R.id.quality_high);
        assertTrue(caption(), StandInServer.waitFor(() -> caption().equals("Lobby entrance (High definition)")));
        assertEquals(PlayWindow.State.PLAYING, window().getState());
        assertEquals(1, window().getChannel().getStreamType());

        tap(Toolbar.ActionType.ENLARGE);
        assertTrue(toolbar().isItemSelected(Toolbar.ActionType.ENLARGE));
        View surface = window().getContainer().getSurfaceView();
        // Two fingers at (10,10) and (20,20) spread to (0,0) and (60,60) on the video, which zooms
        // the picture in.
        touch(surface, 500, new float[] {10, 10}, new float[] {10, 10, 20, 20}, new float[] {0, 0, 60, 60}, new float[] {0, 0});
        assertTrue(window().getContainer().getSurfaceView().isZoomed());
        // Turning ENLARGE off resets the zoom.
        tap(Toolbar.ActionType.ENLARGE);
        assertFalse(toolbar().isItemSelected(Toolbar.ActionType.ENLARGE));
        assertFalse(window().getContainer().getSurfaceView().isZoomed());
    }

    @Test
    public void landscapeIsFullScreenWithToolbarsThatHideWhenIdle() {
        open(camera("101", "Lobby entrance", "1,2,4"), true);
        // Landscape qualifiers plus the configuration change make the screen full screen with the
        // landscape toolbar.
        RuntimeEnvironment.setQualifiers("+land");
        live.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        View bar = live.get().findViewById(R.id.land_toolbar_container);
        assertTrue((live.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.GONE, live.get().findViewById(R.id.toolbar_container).getVisibility());
        // The landscape toolbar hides by itself after a while.
        assertTrue(StandInServer.waitFor(() -> bar.getVisibility() != View.VISIBLE));
        // A short tap on the video brings it back.
        touch(window().getContainer().getSurfaceView(), 50, new float[] {10, 10}, new float[] {10, 10});
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, bar.getVisibility());

        // Back in portrait the window leaves full screen, the portrait toolbar returns, the
        // landscape one hides, and the stream keeps playing through both changes.
        RuntimeEnvironment.setQualifiers("+port");
        live.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        assertTrue((live.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0);
        assertEquals(View.VISIBLE, live.get().findViewById(R.id.toolbar_container).getVisibility());
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(PlayWindow.State.PLAYING, window().getState());
    }
}
