package com.pelnezo.ivms8700.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.resource.bean.Camera;
import com.pelnezo.ivms8700.testing.Screen;
import com.pelnezo.ivms8700.testing.ShadowSurfaceViewWithSurface;
import com.pelnezo.ivms8700.testing.StandInServer;
import com.pelnezo.ivms8700.widget.PlayWindow;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSurfaceViewWithSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayBackActivityTest {

    @After
    public void close() {
        PlaybackScreen.closeAll();
    }

    @Test
    public void todaysRecordingsOfACameraFromTheResourceListPlayOnTheTimeBar() throws Exception {
        StandInServer.login("admin", "Admin@1234");
        Intent intent = PlaybackScreen.fromResourceList("Car park", "Car park gate");
        assertEquals(PlayBackActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("cam104", ((Camera) intent.getSerializableExtra("Camera")).getSysCode());

        PlayBackActivity playback = PlaybackScreen.open(intent);
        assertTrue(PlaybackScreen.playing(playback));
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
        PlayBackActivity playback = PlaybackScreen.open(PlaybackScreen.fromResourceList("Warehouse site", "Loading bay", "Loading bay (remote)"));
        assertTrue(PlaybackScreen.playing(playback));
        assertTrue(Screen.texts(playback).contains("Loading bay (remote) Playback"));
        long now = System.currentTimeMillis();
        assertTrue(PlaybackScreen.drawnAt(playback.findViewById(R.id.playback_timebar), (PlaybackScreen.dayOf(now) + now) / 2));
    }

    @Test
    public void aCameraWithoutRecordingsShowsItsMessageAndOneWithoutThePlaybackRightIsRefused() throws Exception {
        StandInServer.login("admin", "Admin@1234");
        PlayBackActivity playback = PlaybackScreen.open(PlaybackScreen.fromResourceList("Car park", "Side gate"));
        assertTrue(StandInServer.waitFor(() -> Screen.texts(playback).contains("Side gate [No recording found]")));
        assertEquals(PlayWindow.State.IDLE, playback.fragment.getPlayerView().getState());

        StandInServer.login("viewer", "Viewer@123");
        assertNull(PlaybackScreen.fromResourceList("Car park", "Car park gate"));
        assertEquals("No permission", ShadowToast.getTextOfLatestToast());
        Intent live = PlaybackScreen.fromResourceList(R.id.button1, "Car park", "Car park gate");
        ShadowToast.reset();
        PlayBackActivity refused = PlaybackScreen.open(new Intent(RuntimeEnvironment.getApplication(), PlayBackActivity.class)
                .putExtra("Camera", live.getSerializableExtra("Camera")));
        assertTrue(StandInServer.waitFor(() -> "No permission".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(PlayWindow.State.IDLE, refused.fragment.getPlayerView().getState());
        assertEquals("", refused.fragment.getPlayerView().getContainer().getWindowInfoText().getText().toString());
    }

    /** Taps Search on the playback screen and opens the search screen with the intent it asks for. */
    private static PlaybackSearchActivity search(PlayBackActivity playback) {
        playback.findViewById(R.id.playback_right_button).performClick();
        Intent intent = shadowOf(playback).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(PlaybackSearchActivity.class, intent).setup().get();
    }

    /** Hands the search screen's result back to the playback screen, as the system does. */
    private static void back(PlayBackActivity playback, PlaybackSearchActivity search) {
        ShadowActivity shadow = shadowOf(search);
        assertTrue(search.isFinishing());
        shadowOf(playback).receiveResult(shadowOf(playback).getNextStartedActivityForResult().intent,
                shadow.getResultCode(), shadow.getResultIntent());
    }

    @Test
    public void anotherDayAndMediumPickedInTheSearchScreenPlayAndBackReplaysToday() throws Exception {
        StandInServer.login("admin", "Admin@1234");
        PlayBackActivity playback = PlaybackScreen.open(PlaybackScreen.fromResourceList("Lobby", "Lobby entrance"));
        assertTrue(PlaybackScreen.playing(playback));
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        long today = PlaybackScreen.dayOf(System.currentTimeMillis());

        PlaybackSearchActivity search = search(playback);
        System.out.println("S " + Screen.texts(search) + search.getIntent().getExtras());
        search.findViewById(R.id.title_back).performClick();
        back(playback, search);
        assertTrue(PlaybackScreen.playing(playback));
        assertTrue(PlaybackScreen.clock(playback).startsWith(day.format(today)));

        Calendar yesterday = Calendar.getInstance();
        yesterday.setTimeInMillis(today - 12 * 3600000L);
        search = search(playback);
        ((DatePicker) search.findViewById(R.id.playback_date)).updateDate(yesterday.get(Calendar.YEAR),
                yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        Screen.tap(search.getWindow().getDecorView(), "PC NVR storage");
        search.findViewById(R.id.title_operation).performClick();
        back(playback, search);
        assertTrue(PlaybackScreen.playing(playback));
        assertTrue(PlaybackScreen.clock(playback).startsWith(day.format(yesterday.getTime())));
        View timeBar = playback.findViewById(R.id.playback_timebar);
        long midnight = PlaybackScreen.dayOf(yesterday.getTimeInMillis());
        assertTrue(PlaybackScreen.drawnAt(timeBar, midnight + 10 * 3600000L));
        assertFalse(PlaybackScreen.drawnAt(timeBar, midnight + 7 * 3600000L));
        assertFalse(PlaybackScreen.drawnAt(timeBar, midnight + 19 * 3600000L));

        search = search(playback);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.setTimeInMillis(today + 36 * 3600000L);
        ((DatePicker) search.findViewById(R.id.playback_date)).updateDate(tomorrow.get(Calendar.YEAR),
                tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        search.findViewById(R.id.title_operation).performClick();
        back(playback, search);
        assertTrue(StandInServer.waitFor(() -> Screen.texts(playback).contains("Lobby entrance [No recording found]")));
    }
}
