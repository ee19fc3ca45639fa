package com.pelnezo.ivms8700.playback;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.testing.ResourceList;
import com.pelnezo.ivms8700.testing.Screen;
import com.pelnezo.ivms8700.testing.StandInServer;
import com.pelnezo.ivms8700.widget.PlayWindow;
import com.pelnezo.ivms8700.widget.TimeLineView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Reaches the playback screens as their callers do, and reads and drags their time bar. */
public final class PlaybackScreen {
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    private PlaybackScreen() {
    }

    /** Walks the resource list down the given nodes and taps the last one's playback button. */
    public static Intent fromResourceList(String... path) {
        return ResourceList.intent(R.id.button2, path);
    }

    /** Starts the screen, to be ended at the test's end. */
    public static <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller;
    }

    static PlayBackActivity open(Intent intent) {
        return start(PlayBackActivity.class, intent).get();
    }

    /** Opens the camera's playback from the resource list and waits until it plays. */
    static ActivityController<PlayBackActivity> play(String... path) {
        ActivityController<PlayBackActivity> controller = start(PlayBackActivity.class, fromResourceList(path));
        if (!playing(controller.get())) throw new AssertionError("not playing: " + Screen.texts(controller.get()));
        return controller;
    }

    /** Turns the device to landscape; the screen handles the turn itself. */
    static void turnToLandscape(ActivityController<?> controller) {
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(controller.get().getResources().getConfiguration());
    }

    /**
     * Before a test, waits out the minutes around midnight: its checks of today's recordings need
     * some of the day on both sides of now (a pixel of the time bar is half a minute). At its end,
     * ends the screens it started, as leaving them does, so that their players and idle timer (an
     * endless AsyncTask that holds up the serial executor) do not outlive it.
     */
    public static ExternalResource closing() {
        return new ExternalResource() {
            @Override
            protected void before() throws InterruptedException {
                long margin = 10 * 60000L, now = System.currentTimeMillis(), ofDay = now - dayOf(now);
                long untilNextDay = dayOf(now + 24 * 3600000L) - now;
                if (ofDay < margin) Thread.sleep(margin - ofDay);
                if (untilNextDay < margin) Thread.sleep(untilNextDay + margin);
            }

            @Override
            protected void after() {
                for (ActivityController<?> controller : opened) {
                    controller.pause().stop().destroy();
                }
                opened.clear();
            }
        };
    }

    /** Waits until the screen's window plays; false if it does not within the wait. */
    static boolean playing(PlayBackActivity activity) {
        PlayWindow window = activity.fragment.getPlayerView();
        return StandInServer.waitFor(() -> window.getState() == PlayWindow.State.PLAYING);
    }

    /** The played date and time, as the landscape title shows it. */
    public static String clock(Activity activity) {
        return ((TextView) activity.findViewById(R.id.playback_time_landscape)).getText().toString();
    }

    /** Midnight of the day of the given time. */
    public static long dayOf(long time) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    /**
     * Whether the time bar draws a record segment at the time: its line's column there differs,
     * below the ruler's white base line, from the blank end past 24:00.
     */
    public static boolean drawnAt(View timeBar, long time) {
        TimeLineView line = (TimeLineView) ((ViewGroup) ((ViewGroup) timeBar).getChildAt(0)).getChildAt(0);
        Bitmap picture = Bitmap.createBitmap(line.getWidth(), line.getHeight(), Bitmap.Config.ARGB_8888);
        line.draw(new Canvas(picture));
        int start = timeBar.getWidth() / 2;
        int x = start + (int) ((time - dayOf(time)) * line.getPixelsPerHour() / 3600000L);
        int blank = start + 24 * line.getPixelsPerHour() + start / 2;
        for (int y = line.getHeight() - 1; y > 0 && picture.getPixel(blank, y) != Color.WHITE; y--) {
            if (picture.getPixel(x, y) != picture.getPixel(blank, y)) return true;
        }
        return false;
    }

    /** Drags the time bar by dx pixels (a finger moving left goes later) and lets it come to rest. */
    public static void drag(Activity activity, View timeBar, int dx) {
        int[] at = new int[2];
        timeBar.getLocationInWindow(at);
        float x = at[0] + timeBar.getWidth() / 2f;
        float y = at[1] + timeBar.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(activity, down, down, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 10; i++) {
            touch(activity, down, down + 100L * i, MotionEvent.ACTION_MOVE, x - dx * i / 10f, y);
        }
        touch(activity, down, down + 2000, MotionEvent.ACTION_MOVE, x - dx, y);
        touch(activity, down, down + 2001, MotionEvent.ACTION_UP, x - dx, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void touch(Activity activity, long down, long at, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, at, action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }
}
