/*
 * Tests the event detail screen: its fields, pictures, linked cameras and recordings, marking and
 * comments, the picture viewer's paging and zoom, and player launches that depend on the user's
 * rights. openDetail walks home, then the message centre, then the event's row, and stores the
 * Message and the detail activity in fields. view() looks for a view in the detail activity first,
 * then in the pages of its pager. The remaining helpers draw frames until the pager settles,
 * sample a picture's centre pixel, and send a double tap.
 */
package com.pelnezo.ivms8700.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.messages.bean.ChainRecord;
import com.pelnezo.ivms8700.messages.bean.Message;
import com.pelnezo.ivms8700.messages.bean.MsgComment;
import com.pelnezo.ivms8700.messages.msgnew.MsgDetailHomeActivity;
import com.pelnezo.ivms8700.messages.msgnew.MsgImagesViewActivity;
import com.pelnezo.ivms8700.messages.msgnew.live.MsgLiveActivity;
import com.pelnezo.ivms8700.messages.msgnew.palyback.MsgPlayBackActivity;
import com.pelnezo.ivms8700.resource.bean.Camera;
import com.pelnezo.ivms8700.testing.Device;
import com.pelnezo.ivms8700.testing.StandInServer;
import com.pelnezo.ivms8700.widget.ZoomImageView;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MsgDetailTest {
    /**
     * The date format the screen shows times in. It is used both to parse the event's create time
     * and to format derived times.
     */
    private static final SimpleDateFormat SHOWN = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
    private MsgDetailHomeActivity home;
    private Message message;

    @Before
    public void setUp() throws Exception {
        Device.allowLocalActivities();
        Device.trustServerCertificate();
    }

    @Test
    public void rowOpensTheDetailWithItsPicturesCamerasAndRecordings() throws Exception {
        StandInServer.login("admin", "Admin@1234");
        openDetail("Car park gate");
        assertEquals("Car park gate", text(R.id.tv_device_name));
        assertEquals("Line crossing", text(R.id.tv_msg_type));
        assertEquals(home.getString(R.string.msg_level_new_3), text(R.id.tx_level));
        assertEquals(message.getCreateTime(), text(R.id.tv_creat_time));
        // The end time is the create time plus 60000 ms, one minute. For example, 2000/01/01
        // 12:00:00 is shown as 2000/01/01 12:01:00.
        assertEquals(SHOWN.format(SHOWN.parse(message.getCreateTime()).getTime() + 60000), text(R.id.tv_end_time));
        assertEquals(home.getString(R.string.msg_comment_undone), text(R.id.tv_status));
        // Car park gate has 3 pictures, 1 linked camera, 1 recording and no comments.
        assertEquals(home.getString(R.string.msg_img_count, 3), text(R.id.tv_imgs_count));
        assertEquals(3, ((AdapterView<?>) view(R.id.gridView_imgs)).getCount());
        ListView lives = view(R.id.list_lives);
        assertEquals(1, lives.getCount());
        assertEquals(home.getString(R.string.msg_record_count, 1), text(R.id.tv_videos_count));
        assertEquals(home.getString(R.string.msg_comments, 0), text(R.id.tv_msg_comments));

        // Reception counter has no pictures and no recordings. The picture hint shows and the
        // picture strip hides, while the live strip stays visible beside the video hint.
        openDetail("Reception counter");
        assertEquals(home.getString(R.string.msg_img_count, 0), text(R.id.tv_imgs_count));
        assertEquals(View.VISIBLE, view(R.id.tv_hint_img).getVisibility());
        assertEquals(View.GONE, view(R.id.hs_msg_imgs).getVisibility());
        assertEquals(home.getString(R.string.msg_record_count, 0), text(R.id.tv_videos_count));
        assertEquals(View.VISIBLE, view(R.id.tv_hint_video).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.hs_msg_live).getVisibility());
    }

    @Test
    public void markAndCommentsAreReadBackFromTheServer() throws Exception {
        StandInServer.login("admin", "Admin@1234");
        openDetail("Main entrance");
        // Main entrance is already marked done and holds two comments by the operator, in
        // type:name:content form.
        assertEquals(home.getString(R.string.msg_comment_done), text(R.id.tv_status));
        StandInServer.waitFor(() -> !comments().isEmpty());
        assertEquals(List.of("1:operator:", "2:operator:Door closed by the guard."), comments());

        // Marking it undone asks for confirmation under the msg_mark_undone title. Then the status
        // changes and a type 0 entry by admin appears at the top, making 3.
        home.findViewById(R.id.mark_msg).performClick();
        confirm(home.getString(R.string.msg_mark_undone));
        assertTrue(StandInServer.waitFor(() -> home.getString(R.string.msg_comment_undone).equals(text(R.id.tv_status))
                && comments().size() == 3));
        assertEquals("0:admin:", comments().get(0));
        assertEquals(home.getString(R.string.msg_mark_done), text(R.id.mark_msg));

        // Marking it done again adds a fourth entry.
        home.findViewById(R.id.mark_msg).performClick();
        confirm(home.getString(R.string.msg_mark_done));
        assertTrue(StandInServer.waitFor(() -> home.getString(R.string.msg_comment_done).equals(text(R.id.tv_status))
                && comments().size() == 4));

        home.findViewById(R.id.add_comment).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.tv_content)).setText("  ");
        dialog.findViewById(R.id.confirm_btn).performClick();
        assertEquals(home.getString(R.string.msg_comment_null), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.tv_content)).setText("Gate checked");
        dialog.findViewById(R.id.confirm_btn).performClick();
        // The new comment becomes the fifth entry, of type 2, at the top. The count label shows 5
        // and the status stays done.
        assertTrue(StandInServer.waitFor(() -> comments().size() == 5));
        assertEquals("2:admin:Gate checked", comments().get(0));
        assertEquals(home.getString(R.string.msg_comments, 5), text(R.id.tv_msg_comments));
        assertEquals(home.getString(R.string.msg_comment_done), text(R.id.tv_status));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pictureTapOpensTheViewerThereToPageAndZoom() throws Exception {
        StandInServer.login("admin", "Admin@1234");
        openDetail("Car park gate");
        shadowOf(home).clearNextStartedActivities();
        ((AdapterView<?>) view(R.id.gridView_imgs)).performItemClick(null, 1, 1);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(MsgImagesViewActivity.class.getName(), intent.getComponent().getClassName());
        MsgImagesViewActivity viewer = Robolectric.buildActivity(MsgImagesViewActivity.class, intent).setup().get();
        // Lets the viewer's posted start-up tasks run before the pager is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ViewPager pager = viewer.findViewById(R.id.images_viewpager);
        assertEquals(1, pager.getCurrentItem());
        ZoomImageView second = shownPage(pager);
        // Waits until the page's picture has loaded; colour returns -1 until then.
        assertTrue(StandInServer.waitFor(() -> colour(second) == 0x808080));

        // A fake drag to the left by 60% of the pager width is enough to page forward to item 2.
        pager.beginFakeDrag();
        pager.fakeDragBy(-pager.getWidth() * 0.6f);
        pager.endFakeDrag();
        assertEquals(2, pager.getCurrentItem());
        ZoomImageView third = shownPage(pager);
        assertTrue(StandInServer.waitFor(() -> colour(third) == 0x6040A0));

        // The scale the picture is fitted at. A double tap zooms to 4x, and a second double tap
        // returns to this scale.
        float fitted = third.getScale();
        doubleTap(third);
        assertEquals(4f, third.getScale(), 0.01f);
        doubleTap(third);
        assertEquals(fitted, third.getScale(), 0.01f);
    }

    @Test
    public void linkedCameraAndRecordingStartTheirPlayersUnlessTheUserLacksTheRight() throws Exception {
        StandInServer.login("admin", "Admin@1234");
        openDetail("Lobby entrance");
        ListView lives = view(R.id.list_lives);
        shadowOf(home).clearNextStartedActivities();
        // Tapping the linked camera row starts the live player with LiveInOne set, and passes a
        // Camera carrying the event's camera fields.
        lives.performItemClick(null, 0, 0);
        Intent live = shadowOf(home).getNextStartedActivity();
        assertEquals(MsgLiveActivity.class.getName(), live.getComponent().getClassName());
        assertTrue(live.getBooleanExtra("LiveInOne", false));
        Camera camera = (Camera) live.getSerializableExtra("Camera");
        assertEquals(List.of("101", "cam101", "Lobby entrance", "1,2,4", "1"), List.of(camera.getID(), camera.getSysCode(),
                camera.getName(), camera.getUserCapability(), String.valueOf(camera.getIsOnline())));

        shadowOf(home).clearNextStartedActivities();
        ((AdapterView<?>) view(R.id.gridView_video)).performItemClick(null, 0, 0);
        Intent playback = shadowOf(home).getNextStartedActivity();
        assertEquals(MsgPlayBackActivity.class.getName(), playback.getComponent().getClassName());
        ChainRecord record = (ChainRecord) playback.getSerializableExtra("ext_chainrecord");
        assertEquals(List.of("cam101", "101", "1,2", "vrm-101-a,nvr-101-b"),
                List.of(record.getSysCode(), record.getCameraID(), record.getStorageType(), record.getGuid()));
        assertEquals(SHOWN.parse(message.getCreateTime()).getTime(), record.getStartTime());

        // The legacy user lacks the playback right. The same tap starts nothing and shows the
        // no_permission toast.
        StandInServer.login("legacy", "Legacy@1234");
        openDetail("Lobby entrance");
        shadowOf(home).clearNextStartedActivities();
        ((AdapterView<?>) view(R.id.gridView_video)).performItemClick(null, 0, 0);
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(home.getString(R.string.no_permission), ShadowToast.getTextOfLatestToast());
    }

    /** Opens the message centre from the home grid, taps the event's row and starts the detail it asks for. */
    private void openDetail(String event) {
        MessageCentreActivity centre = MessageCentreTest.openFromMessageTile();
        PullToRefreshListView list = centre.findViewById(R.id.list_view);
        // Waits until the event's row has loaded before its position is looked up.
        StandInServer.waitFor(() -> MessageCentreTest.names(list).contains(event));
        shadowOf(centre).clearNextStartedActivities();
        // The +1 skips the list's single header row.
        list.getRefreshableView().performItemClick(null, 1 + MessageCentreTest.names(list).indexOf(event), 0);
        Intent intent = shadowOf(centre).getNextStartedActivity();
        message = (Message) intent.getSerializableExtra("Message");
        home = Robolectric.buildActivity(MsgDetailHomeActivity.class, intent).setup().get();
        // The detail fills in asynchronously. Posted tasks run first, then the wait lasts until
        // the device name shows the event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(StandInServer.waitFor(() -> event.equals(text(R.id.tv_device_name))));
    }

    /** The view of the detail screen or of its pages (each page is a child activity's window). */
    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // Searches the detail screen first, then each pager page, and stops at the first match. It
        // returns null if no page has the id.
        View found = home.findViewById(id);
        ViewPager pager = home.findViewById(R.id.msg_viewpage);
        for (int i = 0; found == null && i < pager.getChildCount(); i++) found = pager.getChildAt(i).findViewById(id);
        return (T) found;
    }

    private String text(int id) {
        TextView view = view(id);
        // Returns null rather than throwing when the view is missing, so waitFor conditions just
        // read false until the view exists.
        return view == null ? null : view.getText().toString();
    }

    /** The comments tab's rows as type:name:content, newest first. */
    private List<String> comments() {
        ListView rows = ((PullToRefreshListView) view(R.id.list_view)).getRefreshableView();
        List<String> out = new ArrayList<>();
        for (int i = rows.getHeaderViewsCount(); i < rows.getCount(); i++) {
            MsgComment c = (MsgComment) rows.getItemAtPosition(i);
            // A null content is written as an empty string, so a mark entry reads like "0:admin:".
            out.add(c.getType() + ":" + c.getName() + ":" + (c.getContent() == null ? "" : c.getContent()));
        }
        return out;
    }

    private static void confirm(String title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Checks that the dialog is the expected confirmation before pressing its confirm button.
        assertEquals(title, ((TextView) dialog.getWindow().findViewById(R.id.tv_title)).getText().toString());
        dialog.getWindow().findViewById(R.id.confirm_btn).performClick();
    }

    /** The picture of the page on screen, once the pager has settled (frames drawn as a device draws them). */
    private static ZoomImageView shownPage(ViewPager pager) {
        View window = pager.getRootView();
        // Draws the whole window into an off-screen bitmap the window's size, once per 16 ms
        // frame, for up to 100 frames (1.6 s).
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 100; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(canvas);
            for (int i = 0; i < pager.getChildCount(); i++) {
                View child = pager.getChildAt(i);
                // A page has settled when its left edge equals the pager's scroll position, that
                // is, it fills the view.
                if (child.getLeft() == pager.getScrollX()) return child.findViewById(R.id.msg_detail_img_viewpager_imgview);
            }
        }
        throw new AssertionError("the pager did not settle");
    }

    /** The RGB of the picture's centre pixel, or -1 while none is shown. */
    private static int colour(ZoomImageView view) {
        if (!(view.getDrawable() instanceof BitmapDrawable)) return -1;
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // A picture of another width, such as a placeholder, counts as not shown. Column 160 is
        // the middle of a 320-wide picture.
        if (bitmap.getWidth() != 320) return -1;
        int c = bitmap.getPixel(160, 90);
        // Each channel is rounded to the nearest multiple of 16 to absorb small decoding
        // differences. For example, red 0x83 (131) gives 131/16 = 8.19, which rounds to 8, and 8 ×
        // 16 = 128 (0x80). 0x7E (126) gives 7.875, which also rounds to 8 and 0x80.
        return (Math.round(Color.red(c) / 16f) * 16 << 16 | Math.round(Color.green(c) / 16f) * 16 << 8 | Math.round(Color.blue(c) / 16f) * 16);
    }

    private static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        // Down, up, down, up, all at the view's centre and 40 ms apart, close enough together to
        // count as one double tap.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 40, actions[i], x, y, 0));
    }
}
