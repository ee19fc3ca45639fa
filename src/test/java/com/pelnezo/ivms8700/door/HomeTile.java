package com.pelnezo.ivms8700.door;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;
import com.pelnezo.ivms8700.main.MainFragment;
import com.pelnezo.ivms8700.main.ModelManager;
import com.pelnezo.ivms8700.settings.AppSettings;
import com.pelnezo.ivms8700.testing.Screen;
import org.robolectric.Robolectric;

/**
 * The intent a home grid tile starts, taken by tapping the tile of MainFragment after a login. The
 * fragment stands in a plain host, as main/MainActivity (behind the signature check) would hold it
 * after its onCreate has set up the modules.
 */
public final class HomeTile {
    private HomeTile() {
    }

    public static Intent intent(String tile) {
        ModelManager.getInstance().initPlatform(AppSettings.getInstance().getPlatformId(), AppSettings.getInstance().getModel());
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, MainFragment.newInstance()).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        View cell = Screen.withText(host.getWindow().getDecorView(), tile);
        while (!(cell.getParent() instanceof GridView)) cell = (View) cell.getParent();
        GridView grid = (GridView) cell.getParent();
        int position = grid.getPositionForView(cell);
        grid.performItemClick(cell, position, position);
        return shadowOf(host).getNextStartedActivity();
    }
}
