/*
 * Test activity that shows MainActivity's home layout and fragment without running MainActivity's
 * onCreate. open() creates a MainActivity object without running its lifecycle, keeps it in a
 * static field, and then sets up a HomeHost. The layout, container and fragment hooks of the
 * HomeHost all delegate to that object. onCreate registers the object's unread receiver on the
 * host and applies the stored module list through ModelManager. main must be set before the host
 * is built, because the host's hooks read it during setup.
 */
package com.pelnezo.ivms8700.main;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import com.framework.base.AppActivity;
import com.framework.base.BaseFragment;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.more.MoreActivity;
import com.pelnezo.ivms8700.settings.AppSettings;
import com.pelnezo.ivms8700.testing.Screen;
import java.lang.reflect.Field;
import org.robolectric.Robolectric;

/**
 * The home screen behind the app-signature check: hosts MainActivity's fragment and unread-dot receiver
 * in activity_main's content frame, after ModelManager.initPlatform, as MainActivity.onCreate does
 * without running its check.
 */
public class HomeHost extends AppActivity {
    /**
     * Static because Robolectric constructs HomeHost itself. Each call to open replaces it, and
     * every host in the test shares it.
     */
    private static MainActivity main;

    /** The home screen of the logged-in user. */
    public static HomeHost open() {
        // get without setup returns an instance none of whose lifecycle methods have run.
        main = Robolectric.buildActivity(MainActivity.class).get();
        return Robolectric.buildActivity(HomeHost.class).setup().get();
    }

    /** The intent that the named tile of the logged-in user's home grid starts. */
    public static Intent tile(String name) {
        HomeHost home = open();
        View tile = Screen.withText(home.findViewById(R.id.viewpager), name);
        // The error lists every text on the screen, so a renamed or missing tile can be seen at
        // once.
        if (tile == null) throw new AssertionError("no tile '" + name + "' in " + Screen.texts(home));
        while (!(tile.getParent() instanceof GridView)) tile = (View) tile.getParent();
        GridView grid = (GridView) tile.getParent();
        int position = grid.getPositionForView(tile);
        // Clicking with the adapter's own position and id acts like a real tap. The intent is
        // returned without being started.
        grid.performItemClick(tile, position, grid.getItemIdAtPosition(position));
        return shadowOf(home).getNextStartedActivity();
    }

    /** Taps More; the screen it asks for. */
    public MoreActivity more() {
        findViewById(R.id.more_button).performClick();
        // The intent the More button asked for is used to build and set up MoreActivity.
        return Robolectric.buildActivity(MoreActivity.class, shadowOf(this).getNextStartedActivity()).setup().get();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The receiver is read from main's field and registered on this activity, so
            // broadcasts sent to the host reach MainActivity's receiver. If the field is renamed,
            // this fails as an AssertionError.
            Field receiver = MainActivity.class.getDeclaredField("unreadReceiver");
            receiver.setAccessible(true);
            registerReceiver((BroadcastReceiver) receiver.get(main),
                    new IntentFilter("com.pelnezo.ivms8700.msg_unred_refresh"));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Applies the logged-in user's stored platform id and module list. HomeGridTest shows this
        // overrides any list applied before open.
        ModelManager.getInstance().initPlatform(AppSettings.getInstance().getPlatformId(),
                AppSettings.getInstance().getModel());
    }

    @Override
    protected int getLayoutId() {
        return main.getLayoutId();
    }

    @Override
    protected int getFragmentContainerId() {
        return main.getFragmentContainerId();
    }

    @Override
    protected BaseFragment createFragment() {
        return main.createFragment();
    }
}
