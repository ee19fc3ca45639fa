/*
 * Drives the message-centre flow into recorded playback. A message row is tapped in
 * MessageCentreActivity, and MsgDetailNewActivity is built from that intent's "Message" extra. The
 * detail screen's single linked recording is then opened in MsgPlayBackActivity. The test checks
 * that the playback clock starts within five seconds after the point five minutes before the
 * event. It also checks that the toolbar toggles pause and play, that capture writes one picture,
 * and that dragging the time bar back seeks to, and plays from, the picked moment.
 */
package com.pelnezo.ivms8700.messages.msgnew.palyback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.messages.MessageCentreActivity;
import com.pelnezo.ivms8700.messages.msgnew.MsgDetailNewActivity;
import com.pelnezo.ivms8700.playback.PlaybackScreen;
import com.pelnezo.ivms8700.testing.Device;
import com.pelnezo.ivms8700.testing.Screen;
import com.pelnezo.ivms8700.testing.ShadowSurfaceViewWithSurface;
import com.pelnezo.ivms8700.testing.StandInServer;
import com.pelnezo.ivms8700.util.FilePathUtils;
import com.pelnezo.ivms8700.widget.PlayWindow;
import com.pelnezo.ivms8700.widget.Toolbar;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSurfaceViewWithSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MsgPlayBackActivityTest {
    /**
     * Renders epoch milliseconds in the playback clock's text pattern. With fixed-width,
     * zero-padded fields, string compareTo then orders times chronologically, which the assertions
     * below rely on.
     */
    private static final SimpleDateFormat CLOCK = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    /** Taps the row showing the text in the activity's list; the screen it asks for next. */
    private static Intent tapRow(Activity activity, String text) {
        View root = activity.getWindow().getDecorView();
        // Polls until the list has loaded the text. The matched view may sit deep inside a row, so
        // the loop below climbs parents until it reaches the child whose parent is the
        // AdapterView.
        assertTrue(StandInServer.waitFor(() -> Screen.withText(root, text) != null));
        View row = Screen.withText(root, text);
        while (!(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        // The position comes from the list itself, so the click carries the adapter's own position
        // and item id for that row.
        int position = list.getPositionForView(row);
        // Drains every intent recorded so far, so the intent returned after the click is the one
        // the click caused.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // earlier requests
        }
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Declared as a JUnit rule, so its before and after steps wrap each test.
     */
    @Rule
    public final ExternalResource screens = PlaybackScreen.closing();

    /** The text shown after the label on the screen. */
    private static String after(Activity activity, String label) {
        List<String> texts = Screen.texts(activity);
        // Relies on Screen.texts order, taking the text right after the label. If the label is
        // absent, indexOf gives -1 and the first text is returned.
        return texts.get(texts.indexOf(label) + 1);
    }

    @Test
    public void aMessagesLinkedRecordingPlaysFromFiveMinutesBeforeTheEventWithItsToolbarAndTimeBar() throws Exception {
        Device.mountStorage();
        StandInServer.login("admin", "Admin@1234");
        Activity messages = Robolectric.buildActivity(MessageCentreActivity.class).setup().get();
        // Only the returned intent's serialized "Message" extra is used. The detail screen is
        // built fresh, with is_from_push_service set to false.
        Intent home = tapRow(messages, "Car park gate");
        Activity detail = Robolectric.buildActivity(MsgDetailNewActivity.class, new Intent(messages, MsgDetailNewActivity.class)
                .putExtra("Message", home.getSerializableExtra("Message")).putExtra("is_from_push_service", false)).setup().get();
        AdapterView<?> recordings = detail.findViewById(R.id.gridView_video);
        // Waits until the recordings grid holds exactly one child, which is the item clicked
        // below.
        assertTrue(StandInServer.waitFor(() -> recordings.getChildCount() == 1));
        // The event time is parsed from the detail screen's "Start time" value, which uses slashes
        // in the date, unlike CLOCK.
        long event = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).parse(after(detail, "Start time")).getTime();
        recordings.performItemClick(recordings.getChildAt(0), 0, 0);
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(MsgPlayBackActivity.class.getName(), intent.getComponent().getClassName());

        MsgPlayBackActivity playback = PlaybackScreen.start(MsgPlayBackActivity.class, intent).get();
        PlayWindow window = playback.getPlayer();
        // Playback counts as started only once the player reports PLAYING and the clock shows
        // text.
        assertTrue(StandInServer.waitFor(() -> window.getState() == PlayWindow.State.PLAYING
                && !PlaybackScreen.clock(playback).isEmpty()));
        assertTrue(Screen.texts(playback).contains("Car park gate Playback"));
        // Together with the next line, this bounds the start: the clock must be at or after event
        // − 300000 ms and before event − 295000 ms, which allows at most five seconds of play.
        assertTrue(PlaybackScreen.clock(playback).compareTo(CLOCK.format(event - 300000)) >= 0);
        assertTrue(PlaybackScreen.clock(playback).compareTo(CLOCK.format(event - 295000)) < 0);

        Toolbar toolbar = playback.getToolbarController().getToolbar();
        toolbar.findButton(Toolbar.ActionType.PLAY_PAUSE).performClick();
        assertEquals(PlayWindow.State.PAUSE, window.getState());
        toolbar.findButton(Toolbar.ActionType.PLAY_PAUSE).performClick();
        assertEquals(PlayWindow.State.PLAYING, window.getState());
        toolbar.findButton(Toolbar.ActionType.CAPTURE_PIC).performClick();
        // File.list returns null until the capture directory exists. The wait then needs exactly
        // one entry, so the directory must hold no earlier pictures.
        File pictures = new File(Environment.getExternalStorageDirectory(), FilePathUtils.CAPTURE_DIR);
        assertTrue(StandInServer.waitFor(() -> pictures.list() != null && pictures.list().length == 1));

        View timeBar = playback.findViewById(R.id.playback_timebar);
        PlaybackScreen.drag(playback, timeBar, -100);
        // The picked time is dayOf(event) plus the inner child's scroll offset at 30000 ms per
        // unit. For example, a scrollX of 2000 adds 60,000,000 ms, which is 16 h 40 min.
        long picked = PlaybackScreen.dayOf(event) + ((ViewGroup) timeBar).getChildAt(0).getScrollX() * 30000L;
        // Confirms the drag moved to a point earlier than the initial start, so the seek below is
        // a real change.
        assertTrue(picked < event - 300000);
        // Passes once play resumes at or after the picked time. The next line bounds it to under
        // five seconds past that time.
        assertTrue(StandInServer.waitFor(() -> window.getState() == PlayWindow.State.PLAYING
                && PlaybackScreen.clock(playback).compareTo(CLOCK.format(picked)) >= 0));
        assertTrue(PlaybackScreen.clock(playback).compareTo(CLOCK.format(picked + 5000)) < 0);
    }
}
