package com.pelnezo.ivms8700.resource;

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
 * The home grid behind the signature check: its modules set up as MainActivity sets them after a
 * login, MainFragment shown on its own, a tile tapped; gives the intent the tile starts.
 */
final class HomeTile {
    private HomeTile() {
    }

    static Intent tap(String name) {
        ModelManager.getInstance().initPlatform(AppSettings.getInstance().getPlatformId(),
                AppSettings.getInstance().getModel());
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, MainFragment.newInstance()).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        View tile = Screen.withText(host.getWindow().getDecorView(), name);
        if (tile == null) throw new AssertionError("no tile '" + name + "' in " + Screen.texts(host));
        while (!(tile.getParent() instanceof GridView)) tile = (View) tile.getParent();
        GridView grid = (GridView) tile.getParent();
        int position = grid.getPositionForView(tile);
        grid.performItemClick(tile, position, grid.getItemIdAtPosition(position));
        return shadowOf(host).getNextStartedActivity();
    }
}
