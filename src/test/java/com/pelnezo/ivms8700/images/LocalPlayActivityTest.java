/*
 * Plays the recording that LocalMedia writes in LocalPlayActivity, opened with the same intent the
 * viewer's Play button starts. One test walks through pause, pausing and resuming with the screen,
 * seeking, sound on and off, a snapshot, and the player ending on its own back in the viewer. The
 * other deletes the recording first and expects a failure message and the same way back.
 * playIntent builds the intent by opening the library and the viewer, then closes both before the
 * player starts.
 */
package com.pelnezo.ivms8700.images;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.images.activity.ImagesViewActivity;
import com.pelnezo.ivms8700.images.activity.LocalPlayActivity;
import com.pelnezo.ivms8700.testing.Screen;
import com.pelnezo.ivms8700.testing.ShadowSurfaceViewWithSurface;
import com.pelnezo.ivms8700.testing.StandInServer;
import java.io.File;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The local player on the recording the app wrote, started from the viewer's Play. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSurfaceViewWithSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalPlayActivityTest {

    @After
    public void close() {
        // Closes the player and any other screen opened through LocalMedia after each test.
        LocalMedia.closeAll();
    }

    @Test
    public void playsTheRecordingPausesSeeksMutesSnapsAndEndsBackInTheViewer() throws Exception {
        StandInServer.login("admin", "Admin@1234");
        File root = LocalMedia.write();
        // start keeps the controller so the test can pause and resume the screen.
        ActivityController<LocalPlayActivity> controller = LocalMedia.start(LocalPlayActivity.class, playIntent());
        LocalPlayActivity player = controller.get();
        TextView title = player.findViewById(R.id.title_title);
        TextView played = player.findViewById(R.id.localplay_played_time_textview);
        TextView total = player.findViewById(R.id.localplay_total_time_textview);
        SeekBar bar = player.findViewById(R.id.localplay_progress_seekbar);
        View start = player.findViewById(R.id.localplay_startplaybtn);
        View pause = player.findViewById(R.id.localplay_play_pause_btn);
        View capture = player.findViewById(R.id.localplay_capture_btn);
        View sound = player.findViewById(R.id.localplay_sound_btn);

        // The recording is item 2 of the three in today's library.
        assertEquals("2/3", title.getText().toString());
        // The recording lasts about three seconds.
        assertTrue(bar.getMax() == 3 || bar.getMax() == 4);
        // The total time shows the bar's maximum as seconds, as 00:00:03 for a maximum of 3.
        assertEquals("00:00:0" + bar.getMax(), total.getText().toString());
        // The big start button stays hidden while playing.
        assertEquals(View.INVISIBLE, start.getVisibility());
        assertTrue(StandInServer.waitFor(() -> bar.getProgress() >= 1));
        String at = played.getText().toString();
        assertEquals("00:00:0" + bar.getProgress(), at);

        pause.performClick();
        // Pausing shows the start button, marks the pause button and disables the snapshot button.
        assertTrue(start.isShown() && pause.isSelected() && !capture.isEnabled());
        StandInServer.runFor(1500);
        // 1.5 s later the played time has not moved.
        assertEquals(at, played.getText().toString());
        pause.performClick();
        assertTrue(!start.isShown() && !pause.isSelected() && capture.isEnabled());
        // Leaving the screen pauses, coming back resumes.
        controller.pause();
        // Pausing the screen pauses playback as the pause button would.
        assertTrue(start.isShown() && pause.isSelected());
        controller.resume();
        assertTrue(!start.isShown() && !pause.isSelected());

        // Progress 0 puts the touch at the left edge of the track.
        seek(bar, 0);
        assertTrue(StandInServer.waitFor(() -> "00:00:00".equals(played.getText().toString()) && bar.getProgress() == 0));

        // Sound starts selected, that is on.
        assertTrue(sound.isSelected());
        sound.performClick();
        assertFalse(sound.isSelected());
        sound.performClick();
        assertTrue(sound.isSelected());
        // A phone call turns the sound off.
        player.sendBroadcast(new Intent("com.pelnezo.ivms8700.phone_state"));
        // Idling lets the broadcast reach the player's receiver before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sound.isSelected());

        capture.performClick();
        // The new snapshot is the newest item and sorts first, so the recording moves from 2/3 to
        // 3/4.
        assertEquals("3/4", title.getText().toString());
        assertEquals(3, LocalMedia.files(new File(root, "Picture")).size());
        // Thumbnails now number four: one per snapshot, including the new one, plus the
        // recording's.
        assertEquals(4, LocalMedia.files(new File(root, "Thumbnail")).size());

        // After the seek to zero the recording plays to its end, and the player closes itself.
        assertTrue(StandInServer.waitFor(player::isFinishing));
        Intent back = shadowOf(player).getNextStartedActivity();
        assertEquals(ImagesViewActivity.class.getName(), back.getComponent().getClassName());
        // The intent back uses the zero-based index, 2 for page 3/4.
        assertEquals(2, back.getIntExtra("current_image_index", -1));
        ImagesViewActivity viewer = LocalMedia.open(ImagesViewActivity.class, back);
        assertEquals("3/4", ((TextView) viewer.findViewById(R.id.image_view_title)).getText().toString());
    }

    @Test
    public void missingRecordingGivesItsMessageAndGoesBackToTheViewer() throws Exception {
        StandInServer.login("admin", "Admin@1234");
        LocalMedia.write();
        Intent intent = playIntent();
        // Removing the mp4 named in the intent makes the player fail on start.
        assertTrue(new File(intent.getStringExtra("file_path")).delete());

        LocalPlayActivity player = LocalMedia.open(LocalPlayActivity.class, intent);

        assertEquals("Playback failed", ShadowToast.getTextOfLatestToast());
        Intent back = shadowOf(player).getNextStartedActivity();
        assertEquals(ImagesViewActivity.class.getName(), back.getComponent().getClassName());
        // Back to index 1, the recording's zero-based place among the three items.
        assertEquals(1, back.getIntExtra("current_image_index", -1));
        assertTrue(player.isFinishing());
    }

    /** The library's recording tapped, then Play in the viewer: the intent the viewer starts the player with. */
    private static Intent playIntent() {
        ImagesViewActivity viewer = LocalMedia.viewer(1);
        Screen.tap(viewer.getWindow().getDecorView(), "Play");
        Intent intent = shadowOf(viewer).getNextStartedActivity();
        // Closing the library and viewer leaves only the player for the test to open.
        LocalMedia.closeAll();
        return intent;
    }

    /** A finger on the bar's thumb moved to the given position and let go. */
    private static void seek(SeekBar bar, int progress) {
        // Thumb position inside the padded track: for a 300 px bar with 10 px padding each side
        // and maximum 3, progress 0 gives 10 and progress 3 gives 290.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * progress / (float) bar.getMax();
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same spot, 100 ms apart, with no move between.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }
}
