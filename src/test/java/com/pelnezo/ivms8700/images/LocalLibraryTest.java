/*
 * Drives the library of local snapshots and recordings, and its full-screen viewer, under
 * Robolectric. The media is what LocalMedia writes from live view: two snapshots and one
 * recording, all in today's folders. Each test logs in, writes or mounts storage and opens the
 * library through LocalMedia, then acts through clicks, synthetic touches and dialogs. It checks
 * screen texts, grid item marks, started intents and the files left on disk. The private helpers
 * read grid marks and image matrices and send taps and drags, and a drag then draws the window
 * frame by frame so the pager can settle; screens opened through LocalMedia are closed after each
 * test.
 */
package com.pelnezo.ivms8700.images;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.images.activity.ImageViewTouch;
import com.pelnezo.ivms8700.images.activity.ImagesViewActivity;
import com.pelnezo.ivms8700.images.activity.LocalPlayActivity;
import com.pelnezo.ivms8700.images.activity.PictureVideoActivity;
import com.pelnezo.ivms8700.testing.Device;
import com.pelnezo.ivms8700.testing.Screen;
import com.pelnezo.ivms8700.testing.ShadowSurfaceViewWithSurface;
import com.pelnezo.ivms8700.testing.StandInServer;
import java.io.File;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The library of the app's own snapshots and recordings, and its viewer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSurfaceViewWithSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalLibraryTest {
    /**
     * The library's title; in selection mode the tests expect the selected count appended, as
     * "Pictures and videos(2)".
     */
    private static final String TITLE = "Pictures and videos";
    /**
     * Formatted once when the class loads, in the same yyyy-MM-dd form as the day folders under
     * Picture and Thumbnail and the day headings, so it names the folder LocalMedia writes into.
     */
    private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

    /**
     * Today's folder holds the recording and the second snapshot, so moving the first snapshot out
     * gives two day sections with counts 2 and 1.
     */
    @Test
    public void libraryShowsTheAppsSnapshotsAndRecordingByDayNewestFirst() throws Exception {
        StandInServer.login("admin", "Admin@1234");
        File root = LocalMedia.write();
        // The first snapshot as if taken the day before: its picture and thumbnail in that day's folders.
        String yesterday = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() - 86400000L));
        // Files come back sorted by path, so entry 0 under Picture is the earlier snapshot's file
        // name; its thumbnail carries the same name.
        String first = LocalMedia.files(new File(root, "Picture")).get(0).toFile().getName();
        for (String kind : new String[] {"Picture", "Thumbnail"}) {
            File from = new File(root, kind + "/" + TODAY + "/" + first);
            File to = new File(root, kind + "/" + yesterday + "/" + first);
            to.getParentFile().mkdirs();
            // 86400000 ms is 24 hours; both the rename and the backdated modified time must
            // succeed, or the library would still see the snapshot under today.
            assertTrue(from.renameTo(to) && to.setLastModified(to.lastModified() - 86400000L));
        }

        PictureVideoActivity library = LocalMedia.library();

        // Entry 0 is the Back button; the next three are the title and the two day headings,
        // newest day first, each with its item count.
        assertEquals(Arrays.asList(TITLE, TODAY + "(2)", yesterday + "(1)"), Screen.texts(library).subList(1, 4));
        // INVISIBLE rather than GONE: LocalMedia.start waits for the hint to leave GONE as its
        // sign that loading ended, and INVISIBLE then means there were items.
        assertEquals(View.INVISIBLE, library.findViewById(R.id.images_no_images_textview).getVisibility());
        List<ImagesGridView> grids = LocalMedia.grids(library);
        // Within today the newer snapshot comes first and the recording second, so only the second
        // thumbnail shows the video mark.
        assertEquals(Arrays.asList(false, true), marks(grids.get(0), R.id.img_images_thumbnail_item_video_bg));
        assertEquals(Arrays.asList(false), marks(grids.get(1), R.id.img_images_thumbnail_item_video_bg));
        // A tap in the older day opens the viewer after all items of the newer day.
        LocalMedia.tap(library, 1, 0);
        // Day 1, item 0 maps to index 2 across the flat list, because the two items of today come
        // before it.
        assertEquals(2, shadowOf(library).getNextStartedActivity().getIntExtra("current_image_index", -1));
    }

    @Test
    public void emptyLibraryShowsItsHint() throws Exception {
        StandInServer.login("admin", "Admin@1234");
        Device.mountStorage();

        PictureVideoActivity library = LocalMedia.library();

        // Without any media the screen holds only Back, the title and the hint.
        assertEquals(Arrays.asList("Back", TITLE, "No pictures or videos"), Screen.texts(library));
    }

    @Test
    public void selectedItemsAreDeletedOnlyOnConfirmWithTheirThumbnails() throws Exception {
        StandInServer.login("admin", "Admin@1234");
        File root = LocalMedia.write();
        List<Path> files = LocalMedia.files(root);
        PictureVideoActivity library = LocalMedia.library();
        TextView title = library.findViewById(R.id.title_title);
        View delete = library.findViewById(R.id.images_manager_delete_btn);

        // The title bar's operation button switches the library into selection mode.
        library.findViewById(R.id.title_operation).performClick();
        assertEquals(TITLE + "(0)", title.getText().toString());
        // Delete shows as soon as selection mode starts but stays disabled until something is
        // selected.
        assertTrue(delete.isShown() && !delete.isEnabled());
        LocalMedia.tap(library, 0, 0);
        assertEquals(TITLE + "(1)", title.getText().toString());
        assertTrue(delete.isEnabled());
        // All three items are still under today here, so the grid has three children and only the
        // tapped one carries the selected mark.
        assertEquals(Arrays.asList(true, false, false), marks(LocalMedia.grids(library).get(0), R.id.img_images_thumbnail_item_selected_bg));
        // A second tap on the same item clears it again.
        LocalMedia.tap(library, 0, 0);
        assertEquals(TITLE + "(0)", title.getText().toString());
        assertFalse(delete.isEnabled());
        LocalMedia.tap(library, 0, 0);
        // Selects the newer snapshot and the recording, leaving the earliest snapshot unselected.
        LocalMedia.tap(library, 0, 1);
        assertEquals(TITLE + "(2)", title.getText().toString());

        delete.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(Screen.texts(dialog.getWindow().getDecorView()).contains("Delete the selected pictures and recordings?"));
        // Cancel must leave both the files and the selection count as they were.
        Screen.tap(dialog.getWindow().getDecorView(), "Cancel");
        assertEquals(files, LocalMedia.files(root));
        assertEquals(TITLE + "(2)", title.getText().toString());

        delete.performClick();
        Screen.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK");
        // Idling the main looper lets the deletion and the library's refresh finish before the
        // files are listed.
        shadowOf(Looper.getMainLooper()).idle();
        // Left: the first snapshot (the oldest) and its thumbnail.
        List<String> left = names(LocalMedia.files(root));
        // Two files remain, a picture and its thumbnail, so their names with extensions cut off
        // match.
        assertEquals(2, left.size());
        assertEquals(left.get(0), left.get(1));
        // Sorted by path, Picture comes before Record and Thumbnail, so the first name of the
        // original list is that same snapshot.
        assertEquals(names(files).get(0), left.get(0));
        // After deleting, the selection count drops back to zero while the screen stays in
        // selection mode.
        assertEquals(Arrays.asList(TITLE + "(0)", TODAY + "(1)"), Screen.texts(library).subList(1, 3));

        LocalMedia.tap(library, 0, 0);
        delete.performClick();
        Screen.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new ArrayList<Path>(), LocalMedia.files(root));
        // Deleting the last item brings back the empty layout, whose title has no count.
        assertEquals(Arrays.asList("Back", TITLE, "No pictures or videos"), Screen.texts(library));
    }

    @Test
    public void viewerOpensAtTheTappedItemPagesZoomsPansDeletesAndPlaysAVideo() throws Exception {
        StandInServer.login("admin", "Admin@1234");
        File root = LocalMedia.write();
        PictureVideoActivity library = LocalMedia.library();
        // Today's second item is the recording, at index 1.
        LocalMedia.tap(library, 0, 1);
        Intent next = shadowOf(library).getNextStartedActivity();
        assertEquals(ImagesViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("current_image_index", -1));

        ImagesViewActivity viewer = LocalMedia.open(ImagesViewActivity.class, next);
        TextView title = viewer.findViewById(R.id.image_view_title);
        // The viewer counts pages from one, so index 1 shows as 2/3.
        assertEquals("2/3", title.getText().toString());
        View pager = viewer.findViewById(R.id.images_viewpager);
        // A drag to the right, from one fifth to four fifths of the width, pages back to the newer
        // snapshot.
        drag(viewer, pager.getWidth() / 5, pager.getWidth() * 4 / 5, pager.getHeight() / 2);
        assertEquals("1/3", title.getText().toString());

        // The picture of page 1 is loaded off the main thread.
        assertTrue(StandInServer.waitFor(() -> current(pager).getDrawable() != null));
        ImageViewTouch picture = current(pager);
        // The matrix the picture is fitted with before any gesture.
        float[] fitted = values(picture.getImageMatrix());
        // Two taps about 100 ms apart act as a double tap, which the assertion below expects to
        // zoom to three times the fitted scale.
        tap(viewer, pager.getWidth() / 2, pager.getHeight() / 2);
        tap(viewer, pager.getWidth() / 2, pager.getHeight() / 2);
        float[] zoomed = values(picture.getImageMatrix());
        assertEquals(3 * fitted[Matrix.MSCALE_X], zoomed[Matrix.MSCALE_X], 0.01f);
        // With the picture zoomed, a 40 px drag to the left pans it instead of paging, so the x
        // translation falls by about 40 and the title stays 1/3.
        drag(viewer, pager.getWidth() / 2, pager.getWidth() / 2 - 40, pager.getHeight() / 2);
        float[] panned = values(picture.getImageMatrix());
        assertEquals(zoomed[Matrix.MTRANS_X] - 40, panned[Matrix.MTRANS_X], 5f);
        assertEquals("1/3", title.getText().toString());

        // Entry 1 of the sorted Picture files is the later snapshot, the one on page 1.
        String shown = names(LocalMedia.files(new File(root, "Picture"))).get(1);
        viewer.findViewById(R.id.image_view_delete_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(Screen.texts(dialog.getWindow().getDecorView()).contains("Delete this picture or recording?"));
        Screen.tap(dialog.getWindow().getDecorView(), "OK");
        shadowOf(Looper.getMainLooper()).idle();
        // After the delete the recording moves up to page 1 of 2.
        assertEquals("1/2", title.getText().toString());
        List<String> left = names(LocalMedia.files(root));
        // Four files are left: the earlier snapshot and the recording, each with its thumbnail.
        assertEquals(4, left.size());
        assertFalse(left.contains(shown));

        // Play on the recording's page starts the local player and closes the viewer.
        Screen.tap(viewer.getWindow().getDecorView(), "Play");
        Intent play = shadowOf(viewer).getNextStartedActivity();
        assertEquals(LocalPlayActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getStringExtra("file_path").endsWith(".mp4"));
        // Recordings sit in a day folder under Record, so the file's grandparent is the Record
        // folder.
        assertEquals(new File(root, "Record").getPath(), new File(play.getStringExtra("file_path")).getParentFile().getParent());
        // The player's index here equals the page number in the title, 1 of 2, not the zero-based
        // page.
        assertEquals(1, play.getIntExtra("current_index", -1));
        assertEquals(2, play.getIntExtra("all_count", -1));
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void deletingTheLastPageShowsThePageBeforeAndDeletingTheOnlyItemClosesTheViewer() throws Exception {
        StandInServer.login("admin", "Admin@1234");
        File root = LocalMedia.write();
        // Index 2 of today is the earliest snapshot, the last page.
        ImagesViewActivity viewer = LocalMedia.viewer(2);
        TextView title = viewer.findViewById(R.id.image_view_title);
        assertEquals("3/3", title.getText().toString());

        // Deleting the last page shows the one before (2/2), then 1/1; deleting the only item
        // leaves the title as it was and finishes the viewer.
        for (String next : new String[] {"2/2", "1/1", "1/1"}) {
            viewer.findViewById(R.id.image_view_delete_btn).performClick();
            Screen.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(next, title.getText().toString());
        }
        assertTrue(viewer.isFinishing());
        assertEquals(new ArrayList<Path>(), LocalMedia.files(root));
    }

    @After
    public void close() {
        // Pauses, stops and destroys every screen LocalMedia opened, so their background tasks end
        // before the next test.
        LocalMedia.closeAll();
    }

    /** The zoomable view of the page shown. */
    private static ImageViewTouch current(View pager) {
        // The shown page is the one whose container starts at the pager's current scroll offset;
        // get() throws if no page lines up, as in the middle of a scroll.
        return LocalMedia.find(pager, ImageViewTouch.class).stream()
                .filter(v -> ((View) v.getParent()).getLeft() == pager.getScrollX()).findFirst().get();
    }

    /**
     * Lists, for each laid-out item of a grid, whether the item's overlay view with the given id
     * is VISIBLE.
     */
    private static List<Boolean> marks(ImagesGridView grid, int mark) {
        List<Boolean> out = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            out.add(grid.getChildAt(i).findViewById(mark).getVisibility() == View.VISIBLE);
        }
        return out;
    }

    private static List<String> names(List<Path> files) {
        // Cuts a trailing extension of lowercase letters and digits, so "x.jpg" and "x.mp4" both
        // become "x", letting picture, thumbnail and recording names be compared.
        return files.stream().map(p -> p.getFileName().toString().replaceAll("\\.[a-z0-9]+$", "")).collect(Collectors.toList());
    }

    private static float[] values(Matrix matrix) {
        // A 3x3 matrix as nine floats in row order, read by index through Matrix.MSCALE_X and
        // MTRANS_X.
        float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }

    /** A finger tap on the screen. */
    private static void tap(Activity activity, float x, float y) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down at the same point, then 100 ms of main-looper time
        // pass so delayed tap handling runs.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    /** A quick finger drag across the screen. */
    private static void drag(Activity activity, float fromX, float toX, float y) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // Ten evenly spaced moves 20 ms apart; from x 20 to x 80, move 5 lands at 50.
        for (int i = 1; i <= 10; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 20L * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, 0));
        }
        // The up comes 200 ms after the down, at the end point.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, toX, y, 0));
        // 600 ms of drawn frames gives the pager time to finish its settle animation.
        frames(activity, 600);
    }

    /** The screen drawn frame by frame for a while, as the display does (a pager settles while drawn). */
    private static void frames(Activity activity, int millis) {
        View decor = activity.getWindow().getDecorView();
        // One bitmap the size of the window is reused for every frame; the window must already be
        // laid out with a nonzero size.
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        // Steps of 16 ms, about one display frame, so 600 ms gives 38 frames.
        for (int t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            decor.draw(canvas);
        }
    }
}
