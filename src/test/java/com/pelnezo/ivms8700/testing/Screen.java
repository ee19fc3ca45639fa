package com.pelnezo.ivms8700.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.shadows.ShadowToast;

/** Reads and taps a screen by what it shows. */
public final class Screen {
    private Screen() {
    }

    /** The texts of the shown text views under the root, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts shown under the root, without empty ones. */
    public static List<String> rows(View root) {
        List<String> texts = texts(root);
        texts.removeIf(String::isEmpty);
        return texts;
    }

    /** The first shown text view under the root whose text is the given one, or null. */
    public static TextView withText(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = withText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The child of the list that holds the shown text. */
    public static View rowOf(View list, String text) {
        View view = withText(list, text);
        while (view.getParent() != list) view = (View) view.getParent();
        return view;
    }

    /** Waits for the latest toast to show the text. */
    public static void assertToast(String text) {
        assertTrue("toast '" + text + "'", StandInServer.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast())));
    }

    /** Taps the shown view with the given text. */
    public static void tap(View root, String text) {
        TextView view = withText(root, text);
        if (view == null) throw new AssertionError("no '" + text + "' in " + texts(root));
        view.performClick();
    }

    /** Taps the nearest clickable view that holds the text, or else the list item that holds it. */
    public static void tapItem(View root, String text) {
        View view = withText(root, text);
        if (view == null) throw new AssertionError("no '" + text + "' in " + texts(root));
        while (!view.hasOnClickListeners() && !(view.getParent() instanceof AdapterView)) view = (View) view.getParent();
        if (view.hasOnClickListeners()) {
            view.performClick();
        } else {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        }
    }

    /**
     * Scrolls the pull-to-refresh view's content to its start (down) or end (up), then drags a finger
     * on past it, as a pull to refresh.
     */
    public static void pull(View view, boolean down) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View rows = ((PullToRefreshBase<?>) view).getRefreshableView();
        int direction = down ? -1 : 1;
        for (int i = 0; i < 20 && rows.canScrollVertically(direction); i++) {
            if (rows instanceof AbsListView) {
                ((AbsListView) rows).scrollListBy(direction * rows.getHeight());
            } else {
                rows.scrollBy(0, direction * rows.getHeight());
            }
        }
        float dy = -300 * direction;
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void collect(View view, List<String> out) {
        if (view instanceof TextView && view.isShown()) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
