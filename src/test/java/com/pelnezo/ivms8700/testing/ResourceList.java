package com.pelnezo.ivms8700.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import com.pelnezo.ivms8700.resource.newinterface.ResourceListActivity;
import org.robolectric.Robolectric;

/** The camera list (resource/newinterface/ResourceListActivity) as the user walks it to a camera. */
public final class ResourceList {
    private ResourceList() {
    }

    /**
     * Walks the list down the given nodes and taps the last one's menu button (R.id.button1 live view,
     * button2 playback, button3 detail); the intent that button starts, or null.
     */
    public static Intent intent(int button, String... path) {
        Activity list = Robolectric.buildActivity(ResourceListActivity.class).setup().get();
        View root = list.getWindow().getDecorView();
        for (String name : path) {
            if (!StandInServer.waitFor(() -> Screen.withText(root, name) != null)) {
                throw new AssertionError("no '" + name + "' in " + Screen.texts(root));
            }
            row(root, name).performClick();
            StandInServer.waitFor(() -> true);
        }
        while (shadowOf(list).getNextStartedActivity() != null) {
            // earlier screens' requests are not this button's
        }
        row(root, path[path.length - 1]).findViewById(button).performClick();
        return shadowOf(list).getNextStartedActivity();
    }

    private static View row(View root, String name) {
        View view = Screen.withText(root, name);
        while (!(view.getParent() instanceof ListView)) {
            view = (View) view.getParent();
        }
        return view;
    }
}
