/*
 * Tests the message list opened from the home Messages tile. The first page shows 15 events,
 * newest first. A pull-up appends the next page, a pull-down reloads the first page, and tapping a
 * row opens its detail. An older platform stops paging past the end with a toast, an empty result
 * shows the hint view, and a server that never answers shows the load-error toast.
 * openFromMessageTile and names are also used by MsgDetailTest.
 */
package com.pelnezo.ivms8700.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.main.HomeHost;
import com.pelnezo.ivms8700.config.ApiConfig;
import com.pelnezo.ivms8700.messages.bean.Message;
import com.pelnezo.ivms8700.messages.msgnew.MsgDetailHomeActivity;
import com.pelnezo.ivms8700.testing.Screen;
import com.pelnezo.ivms8700.testing.StandInServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessageCentreTest {

    @Test
    public void messageTileListsEventsNewestFirstPagedByPullUpReloadedByPullDown() throws Exception {
        StandInServer.login("admin", "Admin@1234");
        MessageCentreActivity centre = openFromMessageTile();
        PullToRefreshListView list = centre.findViewById(R.id.list_view);
        // Rows arrive asynchronously. The first page holds 15 events.
        StandInServer.waitFor(() -> names(list).size() == 15);
        List<String> first = names(list);
        assertEquals(List.of("Bay motion", "Lobby entrance", "Main entrance", "Car park gate", "Reception counter",
                "Corridor 1"), first.subList(0, 6));
        assertEquals("Corridor 10", first.get(14));

        // pull with false is a pull-up, which appends. 19 rows are the first 15 plus the 4 that
        // remain.
        Screen.pull(list, false);
        StandInServer.waitFor(() -> names(list).size() == 19);
        assertEquals(List.of("Corridor 11", "Corridor 12", "Corridor 13", "Corridor 14"), names(list).subList(15, 19));

        // A pull-down replaces the rows rather than adding to them, so the list is back to the
        // same first 15.
        Screen.pull(list, true);
        StandInServer.waitFor(() -> names(list).size() == 15);
        assertEquals(first, names(list));

        shadowOf(centre).clearNextStartedActivities();
        // The +1 skips the one pull-to-refresh header row, the same rows that names leaves out.
        list.getRefreshableView().performItemClick(null, 1 + first.indexOf("Car park gate"), 0);
        Intent detail = shadowOf(centre).getNextStartedActivity();
        assertEquals(MsgDetailHomeActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("3", ((Message) detail.getSerializableExtra("Message")).getID());
    }

    @Test
    public void olderPlatformPagesOnThroughTheHistoryAndStopsPastTheEnd() throws Exception {
        StandInServer.login("legacy", "Legacy@1234");
        PullToRefreshListView list = openFromMessageTile().findViewById(R.id.list_view);
        StandInServer.waitFor(() -> names(list).size() == 15);
        Screen.pull(list, false);
        StandInServer.waitFor(() -> names(list).size() == 19);
        assertEquals("Corridor 14", names(list).get(18));
        // Two more pull-ups past the end each have to finish and toast no_data_tip. The toast is
        // reset first so the wait sees only this pull's toast. The message names the pull and the
        // row count if it fails.
        for (int i = 0; i < 2; i++) {
            ShadowToast.reset();
            Screen.pull(list, false);
            StandInServer.waitFor(() -> !list.isRefreshing() && ShadowToast.shownToastCount() > 0);
            assertEquals("pull " + i + " " + names(list).size(), list.getContext().getString(R.string.no_data_tip), ShadowToast.getTextOfLatestToast());
        }
        // Neither pull past the end added rows.
        assertEquals(19, names(list).size());
    }

    @Test
    public void emptyResultShowsTheEmptyViewAndAFailedLoadItsMessage() throws Exception {
        StandInServer.login("quiet", "Quiet@1234");
        MessageCentreActivity centre = openFromMessageTile();
        PullToRefreshListView list = centre.findViewById(R.id.list_view);
        View empty = centre.findViewById(R.id.tv_hint);
        // The quiet account has no events. The wait needs both the hint view and a finished
        // refresh.
        assertTrue(StandInServer.waitFor(() -> empty.getVisibility() == View.VISIBLE && !list.isRefreshing()));
        assertEquals(List.of(), names(list));

        // A loopback socket whose thread accepts each connection and closes it at once, so
        // requests connect but get no answer. The daemon flag keeps the thread from holding the
        // JVM open. Closing the socket ends accept with an IOException, which ends the thread.
        try (ServerSocket unreachable = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Thread closer = new Thread(() -> {
                try {
                    while (true) unreachable.accept().close();
                } catch (IOException ignored) {
                }
            });
            closer.setDaemon(true);
            closer.start();
            ApiConfig.ApiUrls.setBaseHost("127.0.0.1", String.valueOf(unreachable.getLocalPort()));
            // A pull-down against that host has to show the getDataErr toast.
            Screen.pull(list, true);
            String failed = centre.getString(R.string.getDataErr);
            assertTrue(StandInServer.waitFor(() -> ShadowToast.showedToast(failed)));
        }
    }

    /** Taps the home grid's message tile and starts the screen it asks for. */
    static MessageCentreActivity openFromMessageTile() {
        // HomeHost.tile returns the intent the tap asked for, and the centre is built from that
        // intent.
        return Robolectric.buildActivity(MessageCentreActivity.class, HomeHost.tile("Messages")).setup().get();
    }

    static List<String> names(PullToRefreshListView list) {
        List<String> out = new ArrayList<>();
        ListView rows = list.getRefreshableView();
        // Header rows are skipped, so index 0 is the first event.
        for (int i = rows.getHeaderViewsCount(); i < rows.getCount(); i++) out.add(((Message) rows.getItemAtPosition(i)).getName());
        return out;
    }
}
