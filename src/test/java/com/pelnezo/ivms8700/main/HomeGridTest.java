package com.pelnezo.ivms8700.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.alarm.AlarmMainActivity;
import com.pelnezo.ivms8700.door.DoorHomeActivity;
import com.pelnezo.ivms8700.images.activity.PictureVideoActivity;
import com.pelnezo.ivms8700.messages.MessageCentreActivity;
import com.pelnezo.ivms8700.more.MoreActivity;
import com.pelnezo.ivms8700.resource.newinterface.PreviewPlaybackHomeActivity;
import com.pelnezo.ivms8700.settings.AppSettings;
import com.pelnezo.ivms8700.testing.Screen;
import com.pelnezo.ivms8700.testing.StandInServer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeGridTest {

    @Test
    public void adminsTilesStartTheirScreensAndTheMessageTileShowsTheUnreadDot() throws Exception {
        StandInServer.login("admin", "Admin@1234");
        HomeHost home = HomeHost.open();
        // Admin gets all five tiles, in this order.
        assertEquals(Arrays.asList("Messages", "Pictures and videos", "Video", "Doors", "Alarms"), tiles(home));

        // The tiles of the first page are the pager's first child, a GridView.
        GridView grid = (GridView) ((ViewPager) home.findViewById(R.id.viewpager)).getChildAt(0);
        List<String> started = new ArrayList<>();
        // Each started intent is consumed right after its click, so the list follows grid order
        // one to one.
        for (int i = 0; i < grid.getCount(); i++) {
            grid.performItemClick(grid.getChildAt(i), i, i);
            started.add(shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        assertEquals(Arrays.asList(MessageCentreActivity.class.getName(), PictureVideoActivity.class.getName(),
                PreviewPlaybackHomeActivity.class.getName(), DoorHomeActivity.class.getName(),
                AlarmMainActivity.class.getName()), started);
        home.findViewById(R.id.more_button).performClick();
        assertEquals(MoreActivity.class.getName(), StandInServer.nextScreen(home));

        // Child 0 is the Messages tile, the one that carries the dot.
        View dot = grid.getChildAt(0).findViewById(R.id.msg_dot_image);
        // The broadcast reaches the receiver that HomeHost registered only once the main looper
        // runs. is_show_dots set to true shows the dot.
        home.sendBroadcast(new Intent("com.pelnezo.ivms8700.msg_unred_refresh").putExtra("is_show_dots", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, dot.getVisibility());
        // The same broadcast without the extra hides the dot again.
        home.sendBroadcast(new Intent("com.pelnezo.ivms8700.msg_unred_refresh"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, dot.getVisibility());
    }

    @Test
    public void aUserWithoutAlarmRightsGetsNoAlarmTile() throws Exception {
        // The operator account has no alarm module, so the grid stops after Doors.
        StandInServer.login("operator", "Operator@123");
        assertEquals(Arrays.asList("Messages", "Pictures and videos", "Video", "Doors"), tiles(HomeHost.open()));
    }

    @Test
    public void anEmptyModuleListLeavesTheNextUsersTilesIntact() throws Exception {
        StandInServer.login("operator", "Operator@123");
        // An empty module list is applied first. HomeHost.onCreate applies the stored list again,
        // so the operator still gets the same four tiles.
        ModelManager.getInstance().initPlatform(AppSettings.getInstance().getPlatformId(), "{\"model\":\"\"}");
        assertEquals(Arrays.asList("Messages", "Pictures and videos", "Video", "Doors"), tiles(HomeHost.open()));
    }

    private static List<String> tiles(HomeHost home) {
        // The tile labels found in the pager, in the order Screen.texts collects them.
        return Screen.texts(home.findViewById(R.id.viewpager));
    }
}
