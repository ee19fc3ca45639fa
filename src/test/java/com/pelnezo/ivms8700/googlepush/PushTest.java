/*
 * Robolectric tests of push messaging: sending the device token to the platform, the More screen's
 * push switch, and what a received message does, namely the refresh broadcasts, a notification and
 * the screen its tap opens. Messages and token events are fed in as the push service does it: an
 * intent with the service action is resolved against the app's manifest and the service found is
 * built and started with it. Platform requests are recorded through SentRequests and checked by
 * request name and parameters, and checks that may hold only after a call returns are passed to
 * StandInServer.waitFor.
 */
package com.pelnezo.ivms8700.googlepush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.CheckBox;
import com.google.firebase.iid.FirebaseInstanceId;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.login.SplashActivity;
import com.pelnezo.ivms8700.main.MainActivity;
import com.pelnezo.ivms8700.main.HomeHost;
import com.pelnezo.ivms8700.messages.SentRequests;
import com.pelnezo.ivms8700.messages.bean.Message;
import com.pelnezo.ivms8700.messages.msgnew.MsgDetailHomeActivity;
import com.pelnezo.ivms8700.more.MoreActivity;
import com.pelnezo.ivms8700.settings.AppSettings;
import com.pelnezo.ivms8700.testing.Device;
import com.pelnezo.ivms8700.testing.Screen;
import com.pelnezo.ivms8700.testing.StandInServer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void tokenSentAtLoginAndByMoresSwitchWithdrawnWhenOffAndSentOnRefresh() throws Exception {
        // Recording starts before login, so the token request sent at login is captured.
        SentRequests sent = SentRequests.record();
        StandInServer.login("admin", "Admin@1234");
        // Parameters expected for each token request: the login session and the current Firebase
        // token.
        Map<String, String> token = Map.of("sessionID", AppSettings.getInstance().getSessionId(),
                "tokenID", FirebaseInstanceId.getInstance().getToken());
        assertTrue(StandInServer.waitFor(() -> sent.of("sendTokenID").size() == 1));
        assertEquals(token, sent.of("sendTokenID").get(0));

        MoreActivity more = HomeHost.open().more();
        // A short idle follows opening More before its push switch is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        CheckBox push = more.findViewById(R.id.cb_is_push);
        assertTrue(push.isChecked());
        // Switching off sends logoutTokenID with the session only and turns isMessagePush off.
        push.performClick();
        assertTrue(StandInServer.waitFor(() -> sent.of("logoutTokenID").size() == 1));
        assertEquals(Map.of("sessionID", token.get("sessionID")), sent.of("logoutTokenID").get(0));
        assertFalse(AppSettings.getInstance().isMessagePush());
        // With push off, a message still sends both refresh broadcasts but shows no notification.
        start(pushed());
        assertEquals(2, broadcasts().size());
        assertEquals(0, notifications().getAllNotifications().size());

        // Switching back on sends the token again with the same parameters.
        push.performClick();
        assertTrue(StandInServer.waitFor(() -> sent.of("sendTokenID").size() == 2));
        assertEquals(token, sent.of("sendTokenID").get(1));
        assertTrue(AppSettings.getInstance().isMessagePush());

        // INSTANCE_ID_EVENT is the Firebase token-refresh action; the service it reaches sends the
        // token a third time.
        start(new Intent("com.google.firebase.INSTANCE_ID_EVENT"));
        assertTrue(StandInServer.waitFor(() -> sent.of("sendTokenID").size() == 3));
        assertEquals(token, sent.of("sendTokenID").get(2));
    }

    @Test
    public void receivedMessageBroadcastsAndNotifiesAndTheTapOpensItsDetail() throws Exception {
        Device.allowLocalActivities();
        StandInServer.login("admin", "Admin@1234");
        start(pushed());
        List<Intent> sent = broadcasts();
        // Order: the unread refresh with is_show_dots true, then the notification refresh.
        assertEquals("com.pelnezo.ivms8700.msg_unred_refresh", sent.get(0).getAction());
        assertTrue(sent.get(0).getBooleanExtra("is_show_dots", false));
        assertEquals("com.pelnezo.ivms8700.msg_noti_refresh", sent.get(1).getAction());

        // The notification carries the message's title and body; its tap opens
        // MsgDetailHomeActivity with the Message parsed from notification_ext, ID 3.
        Notification shown = notifications().getAllNotifications().get(0);
        assertEquals("Line crossing", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Car park gate", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MsgDetailHomeActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("3", ((Message) tap.getSerializableExtra("Message")).getID());

        MsgDetailHomeActivity detail = Robolectric.buildActivity(MsgDetailHomeActivity.class, tap).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(StandInServer.waitFor(() -> Screen.texts(detail).contains("Line crossing")));
        // Opening the detail removes the notification.
        assertEquals(0, notifications().getAllNotifications().size());
    }

    @Test
    public void tapWhenTheAppIsNotRunningOpensTheMessageThroughSplashButALauncherStartGoesHome() throws Exception {
        StandInServer.login("admin", "Admin@1234");
        // In this state the notification's tap goes to SplashActivity instead of straight to the
        // detail.
        MyApplication.getInstance().setPaused(false); // as in a new process: the app is not running
        start(pushed());
        Intent tap = shadowOf(notifications().getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());

        // Started from the launcher the splash goes to MainActivity; started from the tap it
        // forwards to the detail with the same Message.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), nextScreenOfSplash(launcher).getComponent().getClassName());

        Intent next = nextScreenOfSplash(tap);
        assertEquals(MsgDetailHomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("3", ((Message) next.getSerializableExtra("Message")).getID());
    }

    /** A data message of the push service carrying event 3. */
    private static Intent pushed() {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        intent.putExtra("from", "platform");
        // The message as JSON; its ID 3 is read back through getID in the tests.
        intent.putExtra("notification_ext", "{\"ID\":\"3\",\"Name\":\"Car park gate\",\"SubTypeDescribe\":\"Line crossing\",\"State\":0}");
        intent.putExtra("title", "Line crossing");
        intent.putExtra("body", "Car park gate");
        return intent;
    }

    /** Starts the app's service that the manifest gives for the push service's intent, as the push service does. */
    private void start(Intent intent) throws Exception {
        // Limits resolution to this app, so resolveService returns the service its manifest
        // declares for the action; startCommand passes flags 0 and start id 1.
        intent.setPackage(app.getPackageName());
        ResolveInfo service = app.getPackageManager().resolveService(intent, 0);
        Class<? extends Service> type = Class.forName(service.serviceInfo.name).asSubclass(Service.class);
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private List<Intent> broadcasts() {
        List<Intent> out = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // String.valueOf turns a null action into "null" so matches doesn't throw; the pattern
            // keeps only the two refresh actions.
            if (String.valueOf(i.getAction()).matches(".*msg_(unred|noti)_refresh")) out.add(i);
        }
        return out;
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private Intent nextScreenOfSplash(Intent start) {
        // Cleared first so the intent taken below can only be one the splash started; the check
        // that it started one is passed to waitFor before the intent is taken.
        shadowOf(app).clearNextStartedActivities();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, start).setup().get();
        StandInServer.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return shadowOf(splash).getNextStartedActivity();
    }
}
