package com.pelnezo.ivms8700.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.images.ImageManager;
import com.pelnezo.ivms8700.images.bean.Image;
import com.pelnezo.ivms8700.testing.Device;
import com.pelnezo.ivms8700.testing.Screen;
import com.pelnezo.ivms8700.testing.ShadowSurfaceViewWithSurface;
import com.pelnezo.ivms8700.testing.StandInServer;
import com.pelnezo.ivms8700.widget.CustomSurfaceView;
import com.pelnezo.ivms8700.widget.PlayWindow;
import com.pelnezo.ivms8700.widget.Toolbar;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSurfaceViewWithSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackToolbarTest {

    @After
    public void close() {
        PlaybackScreen.closeAll();
    }

    private static Toolbar toolbar(PlayBackActivity playback) {
        return playback.fragment.getToolbarController().getToolbar();
    }

    private static void tap(PlayBackActivity playback, Toolbar.ActionType type) {
        View button = toolbar(playback).findButton(type);
        assertTrue(type + " enabled", button.isEnabled());
        button.performClick();
    }

    /** The app's media library, scanned again: the files of the kind with their bytes. */
    private static List<File> library(Image.ImageType type) {
        ImageManager.getInstance().reload();
        List<File> files = new ArrayList<>();
        for (String day : ImageManager.getInstance().getGroupNames()) {
            for (Image image : ImageManager.getInstance().getImages(day)) {
                if (image.getType() == type) files.add(new File(image.getImagePath()));
            }
        }
        return files;
    }

    @Test
    public void pauseResumeSoundSnapshotRecordAndZoomFromTheToolbar() throws Exception {
        Device.mountStorage();
        StandInServer.login("admin", "Admin@1234");
        PlayBackActivity playback = PlaybackScreen.open(PlaybackScreen.fromResourceList("Car park", "Car park gate"));
        assertTrue(PlaybackScreen.playing(playback));
        PlayWindow window = playback.fragment.getPlayerView();

        String started = PlaybackScreen.clock(playback);
        assertTrue(StandInServer.waitFor(() -> !PlaybackScreen.clock(playback).equals(started)));
        tap(playback, Toolbar.ActionType.PLAY_PAUSE);
        assertEquals(PlayWindow.State.PAUSE, window.getState());
        assertTrue(Screen.texts(playback).contains("Car park gate Paused"));
        String paused = PlaybackScreen.clock(playback);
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
        assertTrue(StandInServer.waitFor(() -> library(Image.ImageType.PICTURE).size() == 1));
        assertTrue(library(Image.ImageType.PICTURE).get(0).length() > 0);

        tap(playback, Toolbar.ActionType.RECORD);
        assertTrue(toolbar(playback).isItemSelected(Toolbar.ActionType.RECORD));
        Thread.sleep(1000);
        tap(playback, Toolbar.ActionType.RECORD);
        assertFalse(toolbar(playback).isItemSelected(Toolbar.ActionType.RECORD));
        List<File> clips = library(Image.ImageType.VIDEO);
        assertEquals(1, clips.size());
        assertTrue(clips.get(0).length() > 0);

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
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_DOWN, cx, cy, 0));
        view.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, 10));
        for (int i = 2; i <= 10; i++) {
            view.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_MOVE, cx, cy, 10 * i));
        }
        view.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, 100));
        view.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_UP, cx, cy, 0));
    }

    private static MotionEvent fingers(long down, int action, float cx, float cy, float apart) {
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
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void landscapeIsFullScreenAndItsBarsHideWhenIdleAndComeBackOnATap() throws Exception {
        StandInServer.login("admin", "Admin@1234");
        ActivityController<PlayBackActivity> controller = PlaybackScreen.start(PlaybackScreen.fromResourceList("Car park", "Car park gate"));
        PlayBackActivity playback = controller.get();
        assertTrue(PlaybackScreen.playing(playback));
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(playback.getResources().getConfiguration());
        assertNotEquals(0, playback.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View title = playback.findViewById(R.id.playback_title_frame);
        View timeBar = playback.findViewById(R.id.playback_timebar_layout);
        View toolbar = playback.findViewById(R.id.toolbar_container);
        assertTrue(title.isShown() && timeBar.isShown() && toolbar.isShown());

        assertTrue(StandInServer.waitFor(() -> !title.isShown() && !timeBar.isShown() && !toolbar.isShown()));
        View video = playback.fragment.getPlayerView().getContainer().getSurfaceView();
        int[] at = new int[2];
        video.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        float x = at[0] + video.getWidth() / 2f;
        float y = at[1] + video.getHeight() / 2f;
        playback.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        playback.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(title.isShown() && timeBar.isShown() && toolbar.isShown());
    }
}
