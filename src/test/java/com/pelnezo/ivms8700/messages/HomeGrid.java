package com.pelnezo.ivms8700.messages;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.main.MainFragment;
import com.pelnezo.ivms8700.main.ModelManager;
import com.pelnezo.ivms8700.settings.AppSettings;
import java.time.Duration;
import org.robolectric.Robolectric;

/**
 * The home grid (MainFragment) behind the signature check: its models set up from the login as
 * MainActivity does, hosted in a plain activity, so that its tiles and More button can be tapped.
 */
public final class HomeGrid {
    private HomeGrid() {
    }

    /** The intent that the tile at the given position (0 is Messages) starts. */
    public static Intent tapTile(int position) {
        FragmentActivity host = show();
        GridView grid = (GridView) ((ViewPager) host.findViewById(R.id.viewpager)).getChildAt(0);
        shadowOf(host).clearNextStartedActivities();
        grid.performItemClick(grid.getChildAt(position), position, position);
        return shadowOf(host).getNextStartedActivity();
    }

    /** The intent that the More button starts. */
    public static Intent tapMore() {
        FragmentActivity host = show();
        shadowOf(host).clearNextStartedActivities();
        host.findViewById(R.id.more_button).performClick();
        return shadowOf(host).getNextStartedActivity();
    }

    private static FragmentActivity show() {
        ModelManager.getInstance().initPlatform(AppSettings.getInstance().getPlatformId(), AppSettings.getInstance().getModel());
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, MainFragment.newInstance()).commitNow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return host;
    }
}
