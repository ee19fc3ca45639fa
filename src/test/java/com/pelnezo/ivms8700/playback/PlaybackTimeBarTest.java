/*
 * Checks the playback time bar. It follows the played time, scrolling it seeks, a seek outside the
 * recordings is refused, and dragging back eventually leads to a reported end of playback. The
 * cursor's label matches the played time and stands out against the bar in both orientations.
 * Screens are opened through PlaybackScreen and ended by its closing rule. cursorLabel reads the
 * line's private label by reflection, and cursorTextContrast measures WCAG contrast on a drawn
 * picture of the whole window.
 */
package com.pelnezo.ivms8700.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.testing.Screen;
import com.pelnezo.ivms8700.testing.ShadowSurfaceViewWithSurface;
import com.pelnezo.ivms8700.testing.StandInServer;
import com.pelnezo.ivms8700.widget.PlayWindow;
import com.pelnezo.ivms8700.widget.TimeLineView;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSurfaceViewWithSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackTimeBarTest {
    /**
     * This is the same layout as the landscape clock, and it is zero-padded, so formatted times
     * compare with the clock as strings in time order.
     */
    private static final SimpleDateFormat CLOCK = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    @Rule
    public final ExternalResource screens = PlaybackScreen.closing();

    @Test
    public void theTimeBarFollowsPlaybackAndPlaysFromWhereItIsScrolledTo() throws Exception {
        StandInServer.login("admin", "Admin@1234");
        PlayBackActivity playback = PlaybackScreen.play("Car park", "Car park gate").get();
        String started = PlaybackScreen.clock(playback);
        assertTrue(StandInServer.waitFor(() -> PlaybackScreen.clock(playback).compareTo(started) > 0));

        View timeBar = playback.findViewById(R.id.playback_timebar);
        long now = System.currentTimeMillis();
        long today = PlaybackScreen.dayOf(now);
        // The drag length is the minutes since midnight plus 8, capped at 300 pixels. For example,
        // at 01:00 it is 68 pixels, and from 04:52 onward it is 300.
        PlaybackScreen.drag(playback, timeBar, (int) Math.min(300, (now - today) / 60000 + 8));
        // The scroll offset counts 30 seconds per pixel from midnight; for example, scrollX 1200
        // gives today plus 10 hours.
        long picked = today + ((ViewGroup) timeBar).getChildAt(0).getScrollX() * 30000L;
        assertTrue(picked > today);
        PlayWindow window = playback.fragment.getPlayerView();
        // Playback must be running at or after the picked time, and below it checks that playback
        // is still less than five seconds past it, so it restarted there.
        assertTrue(StandInServer.waitFor(() -> window.getState() == PlayWindow.State.PLAYING
                && PlaybackScreen.clock(playback).compareTo(CLOCK.format(picked)) >= 0));
        assertTrue(PlaybackScreen.clock(playback).compareTo(CLOCK.format(picked + 5000)) < 0);
    }

    @Test
    public void aSeekPastTheRecordingsGivesItsMessageAndTheEndOfPlaybackIsReported() throws Exception {
        StandInServer.login("admin", "Admin@1234");
        PlayBackActivity playback = PlaybackScreen.play("Car park", "Kiosk").get();
        View timeBar = playback.findViewById(R.id.playback_timebar);
        // A 100-pixel drag on Kiosk lands outside its recordings, so the seek is refused with a
        // toast while the current playback goes on.
        PlaybackScreen.drag(playback, timeBar, 100);
        Screen.assertToast("No recording found");
        assertEquals(PlayWindow.State.PLAYING, playback.fragment.getPlayerView().getState());

        // Dragging 200 pixels the other way then has to end in the finished message.
        PlaybackScreen.drag(playback, timeBar, -200);
        assertTrue(StandInServer.waitFor(() -> Screen.texts(playback).contains("Kiosk Playback finished")));
    }

    /** The cursor's label on the time bar, as its line draws it. */
    private static String cursorLabel(View timeBar) throws Exception {
        View line = ((ViewGroup) ((ViewGroup) timeBar).getChildAt(0)).getChildAt(0);
        // timeText is a private field of TimeLineView, so it is read by reflection.
        Field text = TimeLineView.class.getDeclaredField("timeText");
        text.setAccessible(true);
        return (String) text.get(line);
    }

    @Test
    public void theCursorIsLabelledWithThePlayedTime() throws Exception {
        StandInServer.login("admin", "Admin@1234");
        PlayBackActivity playback = PlaybackScreen.play("Car park", "Car park gate").get();
        // This waits for a seconds value that is not a multiple of 30, so the label has to show
        // the exact second and not a time on the bar's half-minute grid; substring(17) is the
        // seconds field.
        assertTrue(StandInServer.waitFor(() -> Integer.parseInt(PlaybackScreen.clock(playback).substring(17)) % 30 != 0));
        // substring(11) is the HH:mm:ss part of the clock, which the label must equal.
        assertEquals(PlaybackScreen.clock(playback).substring(11), cursorLabel(playback.findViewById(R.id.playback_timebar)));
    }

    /** Relative luminance of a colour (WCAG 2). */
    private static double luminance(int color) {
        double[] c = {Color.red(color) / 255.0, Color.green(color) / 255.0, Color.blue(color) / 255.0};
        // sRGB channels at or below 0.03928 scale linearly, and those above follow the 2.4 power
        // curve, before the weighted sum.
        for (int i = 0; i < 3; i++) c[i] = c[i] <= 0.03928 ? c[i] / 12.92 : Math.pow((c[i] + 0.055) / 1.055, 2.4);
        return 0.2126 * c[0] + 0.7152 * c[1] + 0.0722 * c[2];
    }

    /**
     * The best contrast on screen between the top of the time bar right of the cursor, where the
     * cursor's time is written, and the bar's own colour there (its most common one).
     */
    private static double cursorTextContrast(PlayBackActivity playback) {
        View root = playback.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        View timeBar = playback.findViewById(R.id.playback_timebar);
        int[] at = new int[2];
        timeBar.getLocationInWindow(at);
        Map<Integer, Integer> counts = new HashMap<>();
        // The scan runs from 10 pixels right of the cursor at the bar's centre to the bar's right
        // edge, over the top third of the bar.
        for (int x = at[0] + timeBar.getWidth() / 2 + 10; x < at[0] + timeBar.getWidth(); x++) {
            for (int y = at[1]; y < at[1] + timeBar.getHeight() / 3; y++) counts.merge(screen.getPixel(x, y), 1, Integer::sum);
        }
        // The most frequent colour in that area is taken to be the bar's own colour.
        int bar = Collections.max(counts.entrySet(), Map.Entry.comparingByValue()).getKey();
        // The scan starts at 1, the ratio of a colour with itself, so a bar of a single colour
        // scores 1.
        double best = 1;
        for (int color : counts.keySet()) {
            // Contrast is the lighter luminance plus 0.05 over the darker plus 0.05; for example,
            // white on black gives 1.05 / 0.05 = 21.
            double[] l = {luminance(color) + 0.05, luminance(bar) + 0.05};
            best = Math.max(best, Math.max(l[0], l[1]) / Math.min(l[0], l[1]));
        }
        return best;
    }

    @Test
    public void theCursorsDateAndTimeReadOnThePortraitAndTheLandscapeBar() throws Exception {
        StandInServer.login("admin", "Admin@1234");
        ActivityController<PlayBackActivity> controller = PlaybackScreen.play("Car park", "Car park gate");
        PlayBackActivity playback = controller.get();
        // 3 is the WCAG minimum contrast for large text.
        assertTrue(cursorTextContrast(playback) >= 3);
        PlaybackScreen.turnToLandscape(controller);
        // The condition already holds, so this call is made only for its side effects between the
        // turn and the second check.
        StandInServer.waitFor(() -> true);
        assertTrue(cursorTextContrast(playback) >= 3);
    }
}
