package com.pelnezo.ivms8700.images;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.images.activity.ImagesViewActivity;
import com.pelnezo.ivms8700.images.activity.PictureVideoActivity;
import com.pelnezo.ivms8700.live.LiveActivity;
import com.pelnezo.ivms8700.main.HomeHost;
import com.pelnezo.ivms8700.testing.ResourceList;
import com.pelnezo.ivms8700.testing.Device;
import com.pelnezo.ivms8700.testing.StandInServer;
import com.pelnezo.ivms8700.widget.PlayItemContainer;
import com.pelnezo.ivms8700.widget.Toolbar;
import com.pelnezo.ivms8700.widget.ToolbarContainer;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Snapshots and a recording that the app itself writes from live view through the SDK and player
 * stand-ins: a snapshot, a recording of about three seconds, then a second snapshot. They are made
 * once per test class; each later test gets the same files back on its fresh storage, as a device
 * keeps them. Call after login.
 */
final class LocalMedia {
    private static final Map<String, byte[]> KEPT = new LinkedHashMap<>();
    private static final Map<String, Long> TIMES = new LinkedHashMap<>();
    private static final List<ActivityController<?>> OPEN = new ArrayList<>();

    private LocalMedia() {
    }

    /** Mounts storage holding the app's snapshots and recording; returns the app's folder. */
    static File write() throws Exception {
        Device.mountStorage();
        File root = new File(Environment.getExternalStorageDirectory(), "ivms8700");
        if (KEPT.isEmpty()) {
            fromLiveView(root);
            for (Path file : files(root)) {
                String name = root.toPath().relativize(file).toString();
                KEPT.put(name, Files.readAllBytes(file));
                TIMES.put(name, file.toFile().lastModified());
            }
        } else {
            for (Map.Entry<String, byte[]> file : KEPT.entrySet()) {
                File to = new File(root, file.getKey());
                to.getParentFile().mkdirs();
                Files.write(to.toPath(), file.getValue());
                to.setLastModified(TIMES.get(file.getKey()));
            }
        }
        // Robolectric's native graphics sets up its JNI class cache on the first decode of a file;
        // first decodes racing on the image loader's threads can abort the JVM. One decode here first.
        BitmapFactory.decodeFile(files(new File(root, "Thumbnail")).get(0).toString());
        return root;
    }

    /** The library as the home grid's pictures tile starts it, with its content loaded. */
    static PictureVideoActivity library() {
        return open(PictureVideoActivity.class, HomeHost.tile("Pictures and videos"));
    }

    /** The viewer as the library starts it on a tap of today's thumbnail at the given place. */
    static ImagesViewActivity viewer(int index) {
        PictureVideoActivity library = library();
        tap(library, 0, index);
        return open(ImagesViewActivity.class, shadowOf(library).getNextStartedActivity());
    }

    /** Starts a screen with the intent its caller put and lets it show its content. */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return start(screen, intent).get();
    }

    static <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        OPEN.add(controller);
        T activity = controller.get();
        if (activity instanceof PictureVideoActivity) {
            View hint = activity.findViewById(R.id.images_no_images_textview);
            assertTrue("library loaded", StandInServer.waitFor(() -> hint.getVisibility() != View.GONE));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return controller;
    }

    /** Leaves the screens a test opened (their endless tasks end on stop, as on a device). */
    static void closeAll() {
        for (ActivityController<?> controller : OPEN) {
            controller.pause().stop().destroy();
        }
        OPEN.clear();
    }

    /** Taps a thumbnail of a day in the library. */
    static void tap(PictureVideoActivity library, int day, int index) {
        ImagesGridView grid = grids(library).get(day);
        grid.performItemClick(grid.getChildAt(index), index, grid.getItemIdAtPosition(index));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The day grids of the library, newest day first. */
    static List<ImagesGridView> grids(Activity library) {
        return find(library.getWindow().getDecorView(), ImagesGridView.class);
    }

    static <V> List<V> find(View view, Class<V> type) {
        List<V> out = new ArrayList<>();
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return out;
    }

    /** The files under a folder, sorted by path. */
    static List<Path> files(File dir) throws Exception {
        try (Stream<Path> all = Files.walk(dir.toPath())) {
            return all.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    /** Live view of a camera as the camera list starts it; snapshot, record, snapshot from its toolbar. */
    private static void fromLiveView(File root) throws Exception {
        Intent intent = ResourceList.intent(R.id.button1, "Lobby", "Lobby entrance");
        ActivityController<LiveActivity> live = Robolectric.buildActivity(LiveActivity.class, intent).setup();
        PlayItemContainer window = (PlayItemContainer) ((ViewGroup) live.get().findViewById(R.id.liveview_liveviewgroup)).getChildAt(0);
        assertTrue("live view plays", StandInServer.waitFor(() -> window.getAddChannelImageView().getVisibility() == View.GONE
                && window.getProgressBar().getVisibility() == View.GONE && window.getRefreshImageView().getVisibility() == View.GONE));
        Toolbar toolbar = ((ToolbarContainer) live.get().findViewById(R.id.toolbar_container)).getToolbar();
        File pictures = new File(root, "Picture");
        snapshot(toolbar, pictures, 1);
        toolbar.findButton(Toolbar.ActionType.RECORD).performClick();
        StandInServer.runFor(3200);
        toolbar.findButton(Toolbar.ActionType.RECORD).performClick();
        snapshot(toolbar, pictures, 2);
        live.pause().stop().destroy();
    }

    private static void snapshot(Toolbar toolbar, File pictures, int count) throws Exception {
        toolbar.findButton(Toolbar.ActionType.CAPTURE_PIC).performClick();
        assertTrue("snapshot " + count, StandInServer.waitFor(() -> pictures.exists() && count(pictures) == count));
    }

    private static int count(File dir) {
        try {
            return files(dir).size();
        } catch (Exception e) {
            return 0;
        }
    }
}
