package com.pelnezo.ivms8700.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.resource.bean.Camera;
import com.pelnezo.ivms8700.testing.Screen;
import com.pelnezo.ivms8700.testing.ShadowSurfaceViewWithSurface;
import com.pelnezo.ivms8700.testing.StandInServer;
import com.pelnezo.ivms8700.widget.PlayWindow;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSurfaceViewWithSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayBackActivityTest {

    private static PlayBackActivity open(Intent intent) {
        return Robolectric.buildActivity(PlayBackActivity.class, intent).setup().get();
    }

    private static boolean playing(PlayBackActivity activity) {
        PlayWindow window = activity.fragment.getPlayerView();
        return StandInServer.waitFor(() -> window.getState() == PlayWindow.State.PLAYING);
    }

    @Test
    public void todaysRecordingsOfACameraFromTheResourceListPlayOnTheTimeBar() throws Exception {
        StandInServer.login("admin", "Admin@1234");
        Intent intent = PlaybackScreen.fromResourceList("Car park", "Car park gate");
        assertEquals(PlayBackActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("cam104", ((Camera) intent.getSerializableExtra("Camera")).getSysCode());

        PlayBackActivity playback = open(intent);
        assertTrue(playing(playback));
        assertTrue(Screen.texts(playback).contains("Car park gate Playback"));
        View timeBar = playback.findViewById(R.id.playback_timebar);
        long now = System.currentTimeMillis();
        long today = PlaybackScreen.dayOf(now);
        assertTrue(PlaybackScreen.drawnAt(timeBar, (today + now) / 2));
        assertFalse(PlaybackScreen.drawnAt(timeBar, (now + today + 24 * 3600000L) / 2));
    }

    @Test
    public void aCascadedCameraPlaysTheRecordingsTheGatewayFindsForIt() throws Exception {
        StandInServer.login("admin", "Admin@1234");
        PlayBackActivity playback = open(PlaybackScreen.fromResourceList("Warehouse site", "Loading bay", "Loading bay (remote)"));
        assertTrue(playing(playback));
        assertTrue(Screen.texts(playback).contains("Loading bay (remote) Playback"));
        long now = System.currentTimeMillis();
        assertTrue(PlaybackScreen.drawnAt(playback.findViewById(R.id.playback_timebar), (PlaybackScreen.dayOf(now) + now) / 2));
    }

    @Test
    public void aCameraWithoutRecordingsShowsItsMessageAndOneWithoutThePlaybackRightIsRefused() throws Exception {
        StandInServer.login("admin", "Admin@1234");
        PlayBackActivity playback = open(PlaybackScreen.fromResourceList("Car park", "Side gate"));
        assertTrue(StandInServer.waitFor(() -> Screen.texts(playback).contains("Side gate [No recording found]")));
        assertEquals(PlayWindow.State.IDLE, playback.fragment.getPlayerView().getState());

        StandInServer.login("viewer", "Viewer@123");
        assertNull(PlaybackScreen.fromResourceList("Car park", "Car park gate"));
        assertEquals("No permission", ShadowToast.getTextOfLatestToast());
        Intent live = PlaybackScreen.fromResourceList(R.id.button1, "Car park", "Car park gate");
        ShadowToast.reset();
        PlayBackActivity refused = open(new Intent(RuntimeEnvironment.getApplication(), PlayBackActivity.class)
                .putExtra("Camera", live.getSerializableExtra("Camera")));
        assertTrue(StandInServer.waitFor(() -> "No permission".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(PlayWindow.State.IDLE, refused.fragment.getPlayerView().getState());
        long now = System.currentTimeMillis();
        assertFalse(PlaybackScreen.drawnAt(refused.findViewById(R.id.playback_timebar), (PlaybackScreen.dayOf(now) + now) / 2));
    }
}
