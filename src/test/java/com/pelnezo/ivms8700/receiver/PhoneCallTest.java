/*
 * Checks that a ringing phone call mutes both live view and playback. The test walks the resource
 * list to get a live intent and a playback intent for the same camera, then starts both screens,
 * which stay alive together. On each screen it waits for the window to play and taps its sound
 * button. It asks each shared player manager that sound is on, puts the shadow phone into the
 * ringing state and sends the phone-state broadcast. It then asks again and expects sound to be
 * off on both screens.
 */
package com.pelnezo.ivms8700.receiver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import com.pelnezo.ivms8700.component.play.PlayManager;
import com.pelnezo.ivms8700.component.play.PlayManager2;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.live.LiveActivity;
import com.pelnezo.ivms8700.live.LiveFragment;
import com.pelnezo.ivms8700.playback.PlayBackActivity;
import com.pelnezo.ivms8700.playback.PlaybackFragment;
import com.pelnezo.ivms8700.testing.ResourceList;
import com.pelnezo.ivms8700.testing.Device;
import com.pelnezo.ivms8700.testing.ShadowSurfaceViewWithSurface;
import com.pelnezo.ivms8700.testing.StandInServer;
import com.pelnezo.ivms8700.widget.PlayWindow;
import com.pelnezo.ivms8700.widget.Toolbar;
import java.util.function.Supplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The shadow gives every SurfaceView an ImageReader Surface, which native graphics mode backs, so
 * the play windows can reach PLAYING.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSurfaceViewWithSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneCallTest {

    @Test
    public void aRingingCallStopsTheSoundOfLiveViewAndPlayback() throws Exception {
        StandInServer.login("admin", "Admin@1234");
        Device.mountStorage();
        // ResourceList taps button1 of the last node for live view and button2 for playback, so
        // both screens get the same camera.
        Intent liveIntent = ResourceList.intent(R.id.button1, "Lobby", "Lobby entrance");
        Intent playbackIntent = ResourceList.intent(R.id.button2, "Lobby", "Lobby entrance");

        LiveActivity live = Robolectric.buildActivity(LiveActivity.class, liveIntent).setup().get();
        // Live view's fragment is looked up by a plain name, while playback's is looked up by its
        // full class name; each must match the tag its activity uses.
        LiveFragment liveView = (LiveFragment) live.getSupportFragmentManager().findFragmentByTag("LiveFragment");
        // The window is passed as a supplier because it can be null until the fragment has
        // selected one; soundOn re-reads it on every poll.
        PlayWindow liveWindow = soundOn(live, () -> liveView.getWindowController().getSelectedWindow());
        PlayBackActivity playback = Robolectric.buildActivity(PlayBackActivity.class, playbackIntent).setup().get();
        PlaybackFragment playbackView = (PlaybackFragment) playback.getSupportFragmentManager()
                .findFragmentByTag(PlaybackFragment.class.getName());
        PlayWindow playbackWindow = soundOn(playback, playbackView::getPlayerView);
        // These preconditions matter: if sound were off already, the assertFalse checks after the
        // call would pass without the receiver doing anything.
        assertTrue(plays(PlayManager2.getLiveManager(), liveWindow));
        assertTrue(plays(PlayManager2.getPlaybackManager(), playbackWindow));

        TelephonyManager phone = (TelephonyManager) live.getSystemService(Context.TELEPHONY_SERVICE);
        // Both paths are set up: the shadow call state serves code that queries TelephonyManager,
        // and the broadcast extra serves code that reads the intent.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        live.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        // Broadcasts reach receivers through the main looper, so it must be idled before the sound
        // state is asked again.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(plays(PlayManager2.getLiveManager(), liveWindow));
        assertFalse(plays(PlayManager2.getPlaybackManager(), playbackWindow));
    }

    /** Waits until the screen's window plays, then taps the sound button of its toolbar. */
    private static PlayWindow soundOn(Activity screen, Supplier<PlayWindow> window) {
        // The null check comes first because the supplier can return null before playback starts;
        // assertTrue turns a false result from waitFor into a test failure.
        assertTrue(StandInServer.waitFor(() -> window.get() != null
                && window.get().getState() == PlayWindow.State.PLAYING));
        // Only a shown toolbar is tapped, because the screen can hold toolbars that are not shown;
        // if none is shown, shownToolbar returns null and the call fails.
        shownToolbar(screen.getWindow().getDecorView()).findButton(Toolbar.ActionType.SOUND).performClick();
        return window.get();
    }

    /** Whether the window's player gives sound: the app's own query, as SoundController.updateAudioState asks. */
    private static boolean plays(PlayManager manager, PlayWindow window) {
        // Sound state is keyed by the SurfaceView of the window's container, so the same window
        // must be passed before and after the call.
        return manager.isSoundOn(window.getContainer().getSurfaceView());
    }

    /**
     * Searches depth-first in child order and returns the first Toolbar whose isShown is true,
     * which needs the toolbar and all its ancestors to be visible. A hidden Toolbar is still
     * searched for shown toolbars inside it; the search returns null when none is found.
     */
    private static Toolbar shownToolbar(View view) {
        if (view instanceof Toolbar && view.isShown()) return (Toolbar) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Toolbar found = shownToolbar(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
