package com.pelnezo.ivms8700.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.testing.Screen;
import com.pelnezo.ivms8700.testing.ShadowSurfaceViewWithSurface;
import com.pelnezo.ivms8700.testing.StandInServer;
import com.pelnezo.ivms8700.widget.PlayWindow;
import java.text.SimpleDateFormat;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSurfaceViewWithSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackTimeBarTest {
    private static final SimpleDateFormat CLOCK = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    @Test
    public void theTimeBarFollowsPlaybackAndPlaysFromWhereItIsScrolledTo() throws Exception {
        StandInServer.login("admin", "Admin@1234");
        PlayBackActivity playback = PlaybackScreen.open(PlaybackScreen.fromResourceList("Car park", "Car park gate"));
        assertTrue(PlaybackScreen.playing(playback));
        String started = PlaybackScreen.clock(playback);
        assertTrue(StandInServer.waitFor(() -> PlaybackScreen.clock(playback).compareTo(started) > 0));

        View timeBar = playback.findViewById(R.id.playback_timebar);
        long now = System.currentTimeMillis();
        long today = PlaybackScreen.dayOf(now);
        PlaybackScreen.drag(playback, timeBar, (int) Math.min(300, (now - today) / 60000 + 8));
        long picked = today + ((ViewGroup) timeBar).getChildAt(0).getScrollX() * 30000L;
        assertTrue(picked > today);
        PlayWindow window = playback.fragment.getPlayerView();
        assertTrue(StandInServer.waitFor(() -> window.getState() == PlayWindow.State.PLAYING
                && PlaybackScreen.clock(playback).compareTo(CLOCK.format(picked)) >= 0));
        assertTrue(PlaybackScreen.clock(playback).compareTo(CLOCK.format(picked + 5000)) < 0);
    }

    @Test
    public void aSeekPastTheRecordingsGivesItsMessageAndTheEndOfPlaybackIsReported() throws Exception {
        StandInServer.login("admin", "Admin@1234");
        PlayBackActivity playback = PlaybackScreen.open(PlaybackScreen.fromResourceList("Car park", "Kiosk"));
        assertTrue(PlaybackScreen.playing(playback));
        View timeBar = playback.findViewById(R.id.playback_timebar);
        PlaybackScreen.drag(playback, timeBar, 100);
        assertTrue(StandInServer.waitFor(() -> "No recording found".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(PlayWindow.State.PLAYING, playback.fragment.getPlayerView().getState());

        PlaybackScreen.drag(playback, timeBar, -200);
        assertTrue(StandInServer.waitFor(() -> Screen.texts(playback).contains("Kiosk Playback finished")));
    }
}
