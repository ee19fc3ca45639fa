/*
 * Drives the camera playback screen end to end under Robolectric, with native graphics and a
 * SurfaceView shadow that supplies a surface. The tests cover opening from the resource list, a
 * cascaded camera, a camera without recordings, a user without the playback right, picking another
 * day and medium on the search screen, the toolbar actions, and landscape full screen. Screens are
 * opened through PlaybackScreen, whose closing rule ends them after each test. The search and back
 * helpers perform the start-for-result round trip to PlaybackSearchActivity by hand, and library
 * rescans the media store to find pictures and clips saved during a test.
 */
package com.pelnezo.ivms8700.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.view.WindowManager;
import android.widget.DatePicker;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.images.ImageManager;
import com.pelnezo.ivms8700.images.bean.Image;
import com.pelnezo.ivms8700.resource.bean.Camera;
import com.pelnezo.ivms8700.testing.ResourceList;
import com.pelnezo.ivms8700.testing.Device;
import com.pelnezo.ivms8700.testing.Screen;
import com.pelnezo.ivms8700.testing.ShadowSurfaceViewWithSurface;
import com.pelnezo.ivms8700.testing.StandInServer;
import com.pelnezo.ivms8700.widget.CustomSurfaceView;
import com.pelnezo.ivms8700.widget.PlayWindow;
import com.pelnezo.ivms8700.widget.Toolbar;
import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSurfaceViewWithSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayBackActivityTest {

    @Rule
    public final ExternalResource screens = PlaybackScreen.closing();

    @Test
    public void todaysRecordingsOfACameraFromTheResourceListPlayOnTheTimeBar() throws Exception {
        StandInServer.login("admin", "Admin@1234");
        // button2 on a camera row is the playback entry; the intent carries the chosen Camera as
        // the serializable extra "Camera".
        Intent intent = PlaybackScreen.fromResourceList("Car park", "Car park gate");
        assertEquals(PlayBackActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("cam104", ((Camera) intent.getSerializableExtra("Camera")).getSysCode());

        PlayBackActivity playback = PlaybackScreen.open(intent);
        assertTrue(PlaybackScreen.playing(playback));
        assertTrue(Screen.texts(playback).contains("Car park gate Playback"));
        View timeBar = playback.findViewById(R.id.playback_timebar);
        // The bar is checked halfway between midnight and now, where recordings exist, and halfway
        // between now and next midnight, which is still in the future. For example, at 14:00 these
        // are 07:00 (drawn) and 19:00 (not drawn); the closing rule keeps now away from midnight,
        // so both halves have some length.
        long now = System.currentTimeMillis();
        long today = PlaybackScreen.dayOf(now);
        assertTrue(PlaybackScreen.drawnAt(timeBar, (today + now) / 2));
        assertFalse(PlaybackScreen.drawnAt(timeBar, (now + today + 24 * 3600000L) / 2));
    }

    @Test
    public void aCascadedCameraPlaysTheRecordingsTheGatewayFindsForIt() throws Exception {
        StandInServer.login("admin", "Admin@1234");
        // Three levels down the tree: site, device, then the remote channel; play has already
        // waited for the window to play.
        PlayBackActivity playback = PlaybackScreen.play("Warehouse site", "Loading bay", "Loading bay (remote)").get();
        assertTrue(Screen.texts(playback).contains("Loading bay (remote) Playback"));
        long now = System.currentTimeMillis();
        assertTrue(PlaybackScreen.drawnAt(playback.findViewById(R.id.playback_timebar), (PlaybackScreen.dayOf(now) + now) / 2));
    }

    @Test
    public void aCameraWithoutRecordingsShowsItsMessageAndOneWithoutThePlaybackRightIsRefused() throws Exception {
        StandInServer.login("admin", "Admin@1234");
        PlayBackActivity playback = PlaybackScreen.open(PlaybackScreen.fromResourceList("Car park", "Side gate"));
        // Side gate has no recordings, so the window title shows the camera with the message and
        // the player stays idle.
        assertTrue(StandInServer.waitFor(() -> Screen.texts(playback).contains("Side gate [No recording found]")));
        assertEquals(PlayWindow.State.IDLE, playback.fragment.getPlayerView().getState());

        // Logging in again as a user without the playback right; the list then refuses with a
        // toast and returns no intent.
        StandInServer.login("viewer", "Viewer@123");
        assertNull(PlaybackScreen.fromResourceList("Car park", "Car park gate"));
        assertEquals("No permission", ShadowToast.getTextOfLatestToast());
        // button1 is the live entry, which this user may open; its Camera extra is used to start
        // playback directly, past the list's check, so the screen itself has to refuse.
        Intent live = ResourceList.intent(R.id.button1, "Car park", "Car park gate");
        // Cleared so that assertToast can only see a toast raised by the playback screen.
        ShadowToast.reset();
        PlayBackActivity refused = PlaybackScreen.open(new Intent(RuntimeEnvironment.getApplication(), PlayBackActivity.class)
                .putExtra("Camera", live.getSerializableExtra("Camera")));
        Screen.assertToast("No permission");
        assertEquals(PlayWindow.State.IDLE, refused.fragment.getPlayerView().getState());
        // The window's info text stays empty as well, not just the player state.
        assertEquals("", refused.fragment.getPlayerView().getContainer().getWindowInfoText().getText().toString());
    }

    /** Taps Search on the playback screen and opens the search screen with the intent it asks for. */
    private static PlaybackSearchActivity search(PlayBackActivity playback) {
        // Captured before the tap, so the wait below can watch this text go empty once the stop is
        // reported.
        TextView info = playback.fragment.getPlayerView().getContainer().getWindowInfoText();
        playback.findViewById(R.id.playback_right_button).performClick();
        // The player stops while the user picks a day; its stop, reported later, clears the window.
        StandInServer.waitFor(() -> info.getText().length() == 0);
        // peek leaves the started intent queued, so back can take it again with
        // getNextStartedActivityForResult.
        Intent intent = shadowOf(playback).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(PlaybackSearchActivity.class, intent).setup().get();
    }

    /** Hands the search screen's result back to the playback screen, as the system does. */
    private static void back(PlayBackActivity playback, PlaybackSearchActivity search) {
        ShadowActivity shadow = shadowOf(search);
        // The back arrow or the confirm button must have finished the search screen before its
        // result is read.
        assertTrue(search.isFinishing());
        // receiveResult finds the request by the intent that started it, so that same intent is
        // passed back with the search screen's code and data.
        shadowOf(playback).receiveResult(shadowOf(playback).getNextStartedActivityForResult().intent,
                shadow.getResultCode(), shadow.getResultIntent());
    }

    @Test
    public void anotherDayAndMediumPickedInTheSearchScreenPlayAndBackReplaysToday() throws Exception {
        StandInServer.login("admin", "Admin@1234");
        PlayBackActivity playback = PlaybackScreen.play("Lobby", "Lobby entrance").get();
        // The locale's date in this format is the start of the landscape clock text, so startsWith
        // checks the played day.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        long today = PlaybackScreen.dayOf(System.currentTimeMillis());

        PlaybackSearchActivity search = search(playback);
        // The request carries the record positions as "1,2", and the search screen offers both
        // media listed next.
        assertEquals("1,2", search.getIntent().getStringExtra("play_back_RecordPos"));
        assertTrue(Screen.texts(search).containsAll(Arrays.asList("Device storage", "PC NVR storage")));
        // Leaving without a choice has playback resume on today.
        search.findViewById(R.id.title_back).performClick();
        back(playback, search);
        assertTrue(PlaybackScreen.playing(playback));
        assertTrue(StandInServer.waitFor(() -> PlaybackScreen.clock(playback).startsWith(day.format(today))));

        Calendar yesterday = Calendar.getInstance();
        // Twelve hours before today's midnight always lands on the previous day, whatever the time
        // now is.
        yesterday.setTimeInMillis(today - 12 * 3600000L);
        search = search(playback);
        ((DatePicker) search.findViewById(R.id.playback_date)).updateDate(yesterday.get(Calendar.YEAR),
                yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        // With PC NVR storage picked for yesterday, the checks below expect a recording at 10:00
        // but none at 07:00 or 19:00.
        Screen.tap(search.getWindow().getDecorView(), "PC NVR storage");
        search.findViewById(R.id.title_operation).performClick();
        back(playback, search);
        assertTrue(PlaybackScreen.playing(playback));
        assertTrue(StandInServer.waitFor(() -> PlaybackScreen.clock(playback).startsWith(day.format(yesterday.getTime()))));
        View timeBar = playback.findViewById(R.id.playback_timebar);
        long midnight = PlaybackScreen.dayOf(yesterday.getTimeInMillis());
        assertTrue(PlaybackScreen.drawnAt(timeBar, midnight + 10 * 3600000L));
        assertFalse(PlaybackScreen.drawnAt(timeBar, midnight + 7 * 3600000L));
        assertFalse(PlaybackScreen.drawnAt(timeBar, midnight + 19 * 3600000L));

        search = search(playback);
        Calendar tomorrow = Calendar.getInstance();
        // Thirty-six hours after today's midnight always lies inside tomorrow, a day that cannot
        // have recordings yet.
        tomorrow.setTimeInMillis(today + 36 * 3600000L);
        ((DatePicker) search.findViewById(R.id.playback_date)).updateDate(tomorrow.get(Calendar.YEAR),
                tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        search.findViewById(R.id.title_operation).performClick();
        back(playback, search);
        boolean none = StandInServer.waitFor(() -> Screen.texts(playback).contains("Lobby entrance [No recording found]"));
        // The screen texts are the failure message, so a failed wait shows what was displayed
        // instead.
        assertTrue(Screen.texts(playback).toString(), none);
    }

    private static Toolbar toolbar(PlayBackActivity playback) {
        return playback.fragment.getToolbarController().getToolbar();
    }

    private static void tap(PlayBackActivity playback, Toolbar.ActionType type) {
        View button = toolbar(playback).findButton(type);
        // performClick runs the listener even on a disabled view, so the enabled state is asserted
        // first.
        assertTrue(type + " enabled", button.isEnabled());
        button.performClick();
    }

    /** The app's media library, scanned again: the files of the kind with their bytes. */
    private static List<File> library(Image.ImageType type) {
        // reload rescans storage, so files written during this test are included.
        ImageManager.getInstance().reload();
        List<File> files = new ArrayList<>();
        // Groups are keyed by day; every group is walked and only images of the asked type are
        // kept.
        for (String day : ImageManager.getInstance().getGroupNames()) {
            for (Image image : ImageManager.getInstance().getImages(day)) {
                if (image.getType() == type) files.add(new File(image.getImagePath()));
            }
        }
        return files;
    }

    @Test
    public void pauseResumeSoundSnapshotRecordAndZoomFromTheToolbar() throws Exception {
        // Storage is mounted so that snapshots and clips can be saved.
        Device.mountStorage();
        StandInServer.login("admin", "Admin@1234");
        PlayBackActivity playback = PlaybackScreen.play("Car park", "Car park gate").get();
        PlayWindow window = playback.fragment.getPlayerView();

        String started = PlaybackScreen.clock(playback);
        // The clock must move first, which shows that playback is advancing before it is paused.
        assertTrue(StandInServer.waitFor(() -> !PlaybackScreen.clock(playback).equals(started)));
        tap(playback, Toolbar.ActionType.PLAY_PAUSE);
        assertEquals(PlayWindow.State.PAUSE, window.getState());
        assertTrue(Screen.texts(playback).contains("Car park gate Paused"));
        String paused = PlaybackScreen.clock(playback);
        // Real time passes for 1.5 s and the main looper runs its queued work; a paused player
        // must leave the clock unchanged.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(paused, PlaybackScreen.clock(playback));
        tap(playback, Toolbar.ActionType.PLAY_PAUSE);
        assertEquals(PlayWindow.State.PLAYING, window.getState());
        assertTrue(StandInServer.waitFor(() -> !PlaybackScreen.clock(playback).equals(paused)));

        tap(playback, Toolbar.ActionType.SOUND);
        assertTrue(toolbar(playback).isItemSelected(Toolbar.ActionType.SOUND));
        tap(playback, Toolbar.ActionType.SOUND);
        assertFalse(toolbar(playback).isItemSelected(Toolbar.ActionType.SOUND));

        tap(playback, Toolbar.ActionType.CAPTURE_PIC);
        // The snapshot is saved asynchronously, so the library is polled until exactly one picture
        // appears.
        assertTrue(StandInServer.waitFor(() -> library(Image.ImageType.PICTURE).size() == 1));
        assertTrue(library(Image.ImageType.PICTURE).get(0).length() > 0);

        tap(playback, Toolbar.ActionType.RECORD);
        assertTrue(toolbar(playback).isItemSelected(Toolbar.ActionType.RECORD));
        // Recording runs for a second before it is stopped; exactly one clip with bytes must then
        // be in the library.
        Thread.sleep(1000);
        tap(playback, Toolbar.ActionType.RECORD);
        assertFalse(toolbar(playback).isItemSelected(Toolbar.ActionType.RECORD));
        List<File> clips = library(Image.ImageType.VIDEO);
        assertEquals(1, clips.size());
        assertTrue(clips.get(0).length() > 0);

        // With ENLARGE selected a pinch zooms the surface; deselecting ENLARGE must undo the zoom.
        tap(playback, Toolbar.ActionType.ENLARGE);
        assertTrue(toolbar(playback).isItemSelected(Toolbar.ActionType.ENLARGE));
        CustomSurfaceView surface = window.getContainer().getSurfaceView();
        pinch(surface);
        assertTrue(surface.isZoomed());
        tap(playback, Toolbar.ActionType.ENLARGE);
        assertFalse(toolbar(playback).isItemSelected(Toolbar.ActionType.ENLARGE));
        assertFalse(surface.isZoomed());
    }

    /** Two fingers spread apart across the middle of the view. */
    private static void pinch(View view) {
        // Both fingers stay on a horizontal line through the centre, and the gap between them
        // grows from 10 to 100 pixels in steps of 10.
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // An apart of 0 makes fingers build a one-pointer event for the first finger alone.
        view.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_DOWN, cx, cy, 0));
        // The second pointer goes down, with its index 1 shifted into the action's pointer-index
        // bits.
        view.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, 10));
        for (int i = 2; i <= 10; i++) {
            view.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_MOVE, cx, cy, 10 * i));
        }
        // The second finger lifts at the full 100-pixel gap, then the first finger lifts on its
        // own.
        view.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, 100));
        view.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_UP, cx, cy, 0));
    }

    private static MotionEvent fingers(long down, int action, float cx, float cy, float apart) {
        // An apart of 0 gives one pointer; any other value gives two pointers set around cx. For
        // example, apart 40 with cx 200 puts them at x 180 and 220.
        int count = apart == 0 ? 1 : 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = cx + (i == 0 ? -apart : apart) / 2;
            coords[i].y = cy;
        }
        // Every event shares the gesture's down time and uses now as its event time. The trailing
        // values are meta state 0, button state 0, precision 1 by 1, device 0, edge flags 0,
        // source 0 and flags 0.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void landscapeIsFullScreenAndItsBarsHideWhenIdleAndComeBackOnATap() throws Exception {
        StandInServer.login("admin", "Admin@1234");
        ActivityController<PlayBackActivity> controller = PlaybackScreen.play("Car park", "Car park gate");
        PlayBackActivity playback = controller.get();
        PlaybackScreen.turnToLandscape(controller);
        assertNotEquals(0, playback.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View title = playback.findViewById(R.id.playback_title_frame);
        View timeBar = playback.findViewById(R.id.playback_timebar_layout);
        View toolbar = playback.findViewById(R.id.toolbar_container);
        assertTrue(title.isShown() && timeBar.isShown() && toolbar.isShown());

        // The bars hide after a spell without touches; waitFor gives that timer time to run out.
        assertTrue(StandInServer.waitFor(() -> !title.isShown() && !timeBar.isShown() && !toolbar.isShown()));
        View video = playback.fragment.getPlayerView().getContainer().getSurfaceView();
        int[] at = new int[2];
        // The tap goes to the activity, so the centre of the video is taken in window coordinates.
        video.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        float x = at[0] + video.getWidth() / 2f;
        float y = at[1] + video.getHeight() / 2f;
        playback.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        playback.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Half a second of looper time lets the tap's handling bring all three bars back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(title.isShown() && timeBar.isShown() && toolbar.isShown());
    }
}
