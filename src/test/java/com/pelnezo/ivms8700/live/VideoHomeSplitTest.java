/*
 * Logs in, opens the video home through Robolectric, and checks how picked cameras land in the
 * home's split windows. Small helpers reach the LiveFragment's window controller for its windows,
 * group and selected window, and send touches to the window group at window centres. The single
 * test must run in order: it fills three of the four windows, switches to one window a page to
 * swipe, switches back to swap two windows by dragging, and drags one onto the delete bar. Each
 * step relies on the window contents the step before it left.
 */
package com.pelnezo.ivms8700.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.resource.bean.Camera;
import com.pelnezo.ivms8700.resource.newinterface.PreviewPlaybackHomeActivity;
import com.pelnezo.ivms8700.testing.ShadowSurfaceViewWithSurface;
import com.pelnezo.ivms8700.testing.StandInServer;
import com.pelnezo.ivms8700.widget.PlayWindow;
import com.pelnezo.ivms8700.widget.WindowGroup;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Split windows of the video home (PreviewPlaybackHomeActivity), as the home grid's video tile opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSurfaceViewWithSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoHomeSplitTest {
    private PreviewPlaybackHomeActivity home;

    /**
     * The fragment is looked up with its class name as the tag, and the lookup gives null until
     * the activity has added it, so callers must run after setup and an idle main looper.
     */
    private LiveFragment live() {
        return (LiveFragment) home.getSupportFragmentManager().findFragmentByTag(LiveFragment.class.getName());
    }

    private List<PlayWindow> windows() {
        return live().getWindowController().getWindows();
    }

    private WindowGroup group() {
        return live().getWindowController().getWindowGroup();
    }

    private static String shown(PlayWindow w) {
        return w.getContainer().getWindowInfoText().getText().toString();
    }

    /** A camera picked in the home's camera list, as its picker hands it over. */
    private void play(String id, String name) {
        Camera c = new Camera();
        c.setID(id);
        c.setName(name);
        c.setSysCode("cam" + id);
        c.setIsOnline(1);
        c.setUserCapability("1,2,4");
        home.playCamera(c);
        // Waits on the selected window, which is the one playCamera fills: window 0 at first, then
        // whichever window the caller last tapped, as the caption assertions show.
        StandInServer.waitFor(() -> live().getWindowController().getSelectedWindow().getState() == PlayWindow.State.PLAYING);
    }

    /** A touch on the window group: down at the first point, moves through the others, up at the last. */
    private void touch(boolean hold, float[]... points) {
        // All events share one down time so the group reads them as one gesture, and each later
        // event takes the current uptime as its event time.
        long down = SystemClock.uptimeMillis();
        group().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, points[0][0], points[0][1], 0));
        // With hold, a second of main-looper time passes between the press and the first move, so
        // callbacks the group posted with a delay on the press run before the drag starts.
        if (hold) {
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        }
        for (int i = 1; i < points.length; i++) {
            group().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    points[i][0], points[i][1], 0));
        }
        // With a single point this is a tap: down and up at the same place with no moves.
        float[] last = points[points.length - 1];
        group().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, last[0], last[1], 0));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    /**
     * Container left and top are in the group's content coordinates. Subtracting the horizontal
     * scroll turns x into the group's visible coordinates, which the touch needs. Only x is
     * adjusted for scrolling.
     */
    private float[] centre(PlayWindow w) {
        View v = w.getContainer();
        return new float[] {v.getLeft() - group().getScrollX() + v.getWidth() / 2f, v.getTop() + v.getHeight() / 2f};
    }

    @Test
    public void camerasFillTheSplitAndArePagedSelectedSwappedAndClosed() throws Exception {
        StandInServer.login("admin", "Admin@1234");
        home = Robolectric.buildActivity(PreviewPlaybackHomeActivity.class,
                new Intent(MyApplication.getInstance(), PreviewPlaybackHomeActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.liveview_page_four_img).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, group().getWindowMode());
        play("101", "Lobby entrance");
        // A tap selects window 1, so camera 102 plays there. Tapping window 2 then puts camera 104
        // in window 2, and window 3 stays empty.
        touch(false, centre(windows().get(1)));
        assertEquals(windows().get(1), live().getWindowController().getSelectedWindow());
        play("102", "Lobby desk");
        touch(false, centre(windows().get(2)));
        play("104", "Car park gate");
        assertEquals("Lobby entrance (Standard)", shown(windows().get(0)));
        assertEquals("Lobby desk (Standard)", shown(windows().get(1)));
        assertEquals("Car park gate (Standard)", shown(windows().get(2)));

        // One window a page: a swipe turns to the next page and selects its window.
        home.findViewById(R.id.liveview_page_one_img).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The selected window is window 2, the one that played last, and one-window mode is
        // expected to show its page, page 2.
        assertEquals(2, group().getCurrentPage());
        // Pressed at window 2's centre, the finger moves to x 40 and then right to x 260. The test
        // expects this to leave page 2 for page 1 and to move the selection with the page.
        touch(false, centre(windows().get(2)), new float[] {40, 100}, new float[] {260, 100});
        assertEquals(1, group().getCurrentPage());
        assertEquals(windows().get(1), live().getWindowController().getSelectedWindow());

        // Four windows again: window 0 dragged onto window 1 swaps them.
        home.findViewById(R.id.liveview_page_four_img).performClick();
        // Exactly three windows, one for each camera played, must report PLAYING before any touch.
        StandInServer.waitFor(() -> windows().stream().filter(w -> w.getState() == PlayWindow.State.PLAYING).count() == 3);
        touch(false, centre(windows().get(0)));
        float[] to = centre(windows().get(1));
        // A held press on window 0, a move to window 1's centre and a release there. The captions
        // then show the two cameras exchanged.
        touch(true, centre(windows().get(0)), to, to);
        assertEquals("Lobby desk (Standard)", shown(windows().get(0)));
        assertEquals("Lobby entrance (Standard)", shown(windows().get(1)));

        // Dragged up onto the delete bar, the selected window is closed.
        touch(false, centre(windows().get(2)));
        float[] from = centre(windows().get(2));
        // The finger keeps its x and moves straight up to y -600, above the group. After the
        // release the window loses its camera and returns to IDLE.
        touch(true, from, new float[] {from[0], -600}, new float[] {from[0], -600});
        StandInServer.waitFor(() -> windows().get(2).getState() == PlayWindow.State.IDLE);
        assertEquals(PlayWindow.State.IDLE, windows().get(2).getState());
        assertNull(windows().get(2).getCamera());
        // Window 0, which now holds the swapped-in camera, keeps playing.
        assertEquals(PlayWindow.State.PLAYING, windows().get(0).getState());
    }
}
