/*
 * Exercises the login flow and the screens that follow it against StandInServer, with ApiConfig
 * pointed at its local port before each test. Each test drives the activities in Robolectric and
 * reads the outcome from toasts, dialogs, the next started activity and AppSettings. Some tests
 * also call the server directly through PlatformCall, either to set up server-side state such as
 * another device's login or a logged-out session, or to confirm it. The attempt helper is the
 * common path: it fills the form, taps login and blocks until the screen answers with a new toast
 * or with new dialogs.
 */
package com.pelnezo.ivms8700.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.loopj.android.http.RequestParams;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.config.ApiConfig;
import com.pelnezo.ivms8700.main.MainActivity;
import com.pelnezo.ivms8700.messages.MessageCentreActivity;
import com.pelnezo.ivms8700.messages.SentRequests;
import com.pelnezo.ivms8700.more.PasswordChangeActivity;
import com.pelnezo.ivms8700.settings.AppSettings;
import com.pelnezo.ivms8700.testing.Screen;
import com.pelnezo.ivms8700.testing.StandInServer;
import com.pelnezo.ivms8700.util.Md5Util;
import com.pelnezo.ivms8700.widget.verifycodeview.VerifyCodeView;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ApiConfig.ApiUrls.setBaseHost("127.0.0.1", String.valueOf(StandInServer.start()));
    }

    @Test
    public void loginWithTheServersUserMovesOnToTheHomeScreen() throws Exception {
        // get yields the LoginActivity that performed the login, so the test can check where it
        // went and that it is finishing.
        LoginActivity login = StandInServer.login("admin", "Admin@1234").get();
        assertEquals(MainActivity.class.getName(), StandInServer.nextScreen(login));
        assertTrue(login.isFinishing());
        assertEquals("admin", AppSettings.getInstance().getName());
        // Only the MD5 hash of the password is saved, not the typed text.
        assertEquals(Md5Util.md5("Admin@1234"), AppSettings.getInstance().getPsw());
        assertTrue(AppSettings.getInstance().isAutoLogin());
        String session = AppSettings.getInstance().getSessionId();
        // A request made with the saved session answering status 200 shows that the server still
        // holds that session as live.
        assertTrue(PlatformCall.withSession(ApiConfig.ApiUrls.getRootNodeBySyscodeUrl, session).contains("<Status>200</Status>"));
    }

    @Test
    public void theLoginSendsThePasswordHashInTheRequestBodyNotInTheAddress() throws Exception {
        // Recording starts before the login so its request is captured. The first request recorded
        // under login must carry the hash in its password field.
        SentRequests sent = SentRequests.record();
        StandInServer.login("admin", "Admin@1234");
        assertEquals(Md5Util.md5("Admin@1234"), sent.of("login").get(0).get("password"));
    }

    @Test
    public void serverAddressIsCheckedSavedAndPickedAgainFromTheHistory() throws Exception {
        String port = String.valueOf(StandInServer.start());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.iv_login_set).performClick();
        SetServerActivity set = next(SetServerActivity.class);
        // An empty host is refused with a toast.
        saveServer(set, "", port);
        assertEquals(set.getString(R.string.server_address_empty), ShadowToast.getTextOfLatestToast());
        // A host with an octet above 255 is refused with a format toast, and the screen stays
        // open.
        saveServer(set, "127.0.0.300", port);
        assertEquals(set.getString(R.string.server_address_format_err), ShadowToast.getTextOfLatestToast());
        assertFalse(set.isFinishing());
        // A valid host closes the screen and is saved as an https address that includes the port.
        saveServer(set, "127.0.0.1", port);
        assertTrue(set.isFinishing());
        assertEquals("https://127.0.0.1:" + port, AppSettings.getInstance().getServerAddr());

        // The login now uses the saved address, so reaching MainActivity shows that the saved
        // address works.
        attempt(login, "operator", "Operator@123");
        assertTrue(shown(), StandInServer.waitFor(() -> StandInServer.nextScreen(login) != null));
        assertEquals(MainActivity.class.getName(), StandInServer.nextScreen(login));
        // Empties the queue of started activities so later lookups don't find this MainActivity.
        shadowOf(app).clearNextStartedActivities();
        set = Robolectric.buildActivity(SetServerActivity.class).setup().get();
        ((EditText) set.findViewById(R.id.edt_adderss)).setText("10.1.2.3");
        // The host typed just above was never saved, so the history opened for a result must list
        // only the host saved earlier.
        set.findViewById(R.id.lin_history).performClick();
        Intent pick = shadowOf(set).getNextStartedActivityForResult().intent;
        HistoryServerAddrListActivity history = Robolectric.buildActivity(HistoryServerAddrListActivity.class, pick).setup().get();
        ListView list = history.findViewById(R.id.list_view);
        assertEquals(Arrays.asList("127.0.0.1"), Screen.texts(list));
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(history.isFinishing());
        // The history's result code and intent are fed to the server screen by hand, and the
        // picked host then replaces the typed one.
        shadowOf(set).receiveResult(pick, shadowOf(history).getResultCode(), shadowOf(history).getResultIntent());
        assertEquals("127.0.0.1", ((EditText) set.findViewById(R.id.edt_adderss)).getText().toString());
    }

    @Test
    public void emptyFieldsAreRefusedAndEachErrorStatusShowsItsMessage() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Empty name and empty password are each refused with their own toast.
        attempt(login, "", "Admin@1234");
        assertEquals(login.getString(R.string.tx_name_isnull), ShadowToast.getTextOfLatestToast());
        attempt(login, "admin", "");
        assertEquals(login.getString(R.string.tx_psw_isnull), ShadowToast.getTextOfLatestToast());
        // An unknown user, a wrong password and a frozen user each bring their own toast. The
        // wrong password also empties the password field.
        attempt(login, "nobody", "Nobody@123");
        assertEquals(login.getString(R.string.nameNotExist), ShadowToast.getTextOfLatestToast());
        attempt(login, "weak", "Weak@12345");
        assertEquals(login.getString(R.string.pswErr), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) login.findViewById(R.id.edt_psw)).getText().toString());
        attempt(login, "frozen", "Frozen@1234");
        assertEquals(login.getString(R.string.userFrozen), ShadowToast.getTextOfLatestToast());

        // Logs the same user in directly with a different device address, so the server counts the
        // account as already logged in.
        RequestParams otherDevice = new RequestParams();
        otherDevice.put("username", "single");
        otherDevice.put("password", Md5Util.md5("Single@1234"));
        otherDevice.put("passwordLevel", 2);
        otherDevice.put("mac", "02:00:00:00:00:02");
        assertTrue(PlatformCall.post(ApiConfig.ApiUrls.loginUrl, otherDevice).contains("<Status>200</Status>"));
        attempt(login, "single", "Single@1234");
        assertEquals(login.getString(R.string.userIsLogin), ShadowToast.getTextOfLatestToast());
        // None of these refusals started a screen.
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void verificationCodeIsAskedAfterWrongPasswordsAndChecked() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View codeLayout = login.findViewById(R.id.layout_verify_code);
        VerifyCodeView codeView = login.findViewById(R.id.verify_code);
        // The first wrong password leaves the code field hidden. The second shows it together with
        // the wrong-password toast.
        attempt(login, "operator", "Operator@321");
        assertEquals(View.GONE, codeLayout.getVisibility());
        attempt(login, "operator", "Operator@321");
        assertEquals(login.getString(R.string.pswErr), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, codeLayout.getVisibility());
        // the view shows "0000" until the code the app fetches arrives
        assertTrue(StandInServer.waitFor(() -> !"0000".equals(codeView.getVerifyCode())));

        attempt(login, "operator", "Operator@123");
        // A correct password with the code left empty is refused before the code is checked.
        assertEquals(login.getString(R.string.tx_verify_code_isnull), ShadowToast.getTextOfLatestToast());
        // The code typed below can never match what is shown: BBBB when the view shows AAAA,
        // otherwise AAAA.
        String shown = codeView.getVerifyCode();
        ((EditText) login.findViewById(R.id.edt_verify_code)).setText(shown.equals("AAAA") ? "BBBB" : "AAAA");
        attempt(login, "operator", "Operator@123");
        assertEquals(login.getString(R.string.verify_code_error), ShadowToast.getTextOfLatestToast());
        // After the code is rejected, the view shows a new code, so the wait compares against the
        // code that was shown before.
        assertTrue(StandInServer.waitFor(() -> !shown.equals(codeView.getVerifyCode())));

        ((EditText) login.findViewById(R.id.edt_verify_code)).setText(codeView.getVerifyCode());
        // The code typed just above is the one now displayed, so this attempt reaches
        // MainActivity.
        attempt(login, "operator", "Operator@123");
        assertTrue(shown(), StandInServer.waitFor(() -> StandInServer.nextScreen(login) != null));
        assertEquals(MainActivity.class.getName(), StandInServer.nextScreen(login));
    }

    @Test
    public void passwordChangeIsDemandedAtFirstLoginLowLevelAndExpiryAndTheNewPasswordLogsIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Three users each bring a notice with a different message: low password level, expired
        // password, and first login. Cancel dismisses the first two notices. Confirm on the third
        // starts the password change screen with that user's name.
        attempt(login, "weak", "weak12345");
        assertNotice(login, R.string.login_pswd_level_low).findViewById(R.id.cancel_btn).performClick();
        attempt(login, "olduser", "Expired@123");
        assertNotice(login, R.string.login_pswd_overtime).findViewById(R.id.cancel_btn).performClick();
        attempt(login, "newuser", "Newuser@123");
        assertNotice(login, R.string.login_pswd_login_first).findViewById(R.id.confirm_btn).performClick();
        Intent change = shadowOf(login).getNextStartedActivity();
        assertEquals(PasswordChangeActivity.class.getName(), change.getComponent().getClassName());
        assertEquals("newuser", change.getStringExtra("KEY_USER_NAME"));

        // Built from the login's own intent, so the screen receives the user name extra.
        PasswordChangeActivity screen = Robolectric.buildActivity(PasswordChangeActivity.class, change).setup().get();
        TextView level = screen.findViewById(R.id.txt_pswd_level_info);
        // Waits until the level line shows the medium-level message before typing.
        assertTrue(StandInServer.waitFor(() -> screen.getString(R.string.change_pswd_info_mid).equals(level.getText().toString())));
        ((EditText) screen.findViewById(R.id.edt_pswd_origin)).setText("Newuser@123");
        ((EditText) screen.findViewById(R.id.edt_pswd_new)).setText("Changed@2024");
        ((EditText) screen.findViewById(R.id.edt_pswd_new_repeat)).setText("Changed@2024");
        // The title's operation button submits the change, and success starts MainActivity from
        // the change screen.
        screen.findViewById(R.id.title_operation).performClick();
        assertTrue(StandInServer.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null));
        assertEquals(MainActivity.class.getName(), StandInServer.nextScreen(screen));
        shadowOf(app).clearNextStartedActivities();

        // A fresh login with the new password reaching MainActivity shows that the server now
        // accepts it.
        assertEquals(MainActivity.class.getName(), StandInServer.nextScreen(StandInServer.login("newuser", "Changed@2024").get()));
    }

    @Test
    public void sessionTimeoutDialogReturnsToTheLoginScreenWithTheSessionCleared() throws Exception {
        StandInServer.login("admin", "Admin@1234");
        shadowOf(app).clearNextStartedActivities();
        String session = AppSettings.getInstance().getSessionId();
        // Logging out on the server with the saved session leaves the app holding a session the
        // server no longer accepts.
        assertTrue(PlatformCall.withSession(ApiConfig.ApiUrls.logoutUrl, session).contains("<Status>200</Status>"));

        Activity messages = Robolectric.buildActivity(MessageCentreActivity.class).setup().get();
        // Opening the message centre uses that session. The wait lasts until a dialog that is
        // showing contains the session time-out text.
        assertTrue(StandInServer.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && Screen.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(messages.getString(R.string.session_time_out))));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Confirm is expected to close the dialog, finish the screen, start login again and clear
        // the saved session, password and auto-login.
        Screen.tap(dialog.getWindow().getDecorView(), messages.getString(R.string.confirm));
        assertFalse(dialog.isShowing());
        assertTrue(messages.isFinishing());
        assertEquals(LoginActivity.class.getName(), StandInServer.nextScreen(messages));
        assertEquals("", AppSettings.getInstance().getSessionId());
        assertEquals("", AppSettings.getInstance().getPsw());
        assertFalse(AppSettings.getInstance().isAutoLogin());
    }

    /** Types the name and password and taps login; returns when the screen has answered. */
    private void attempt(LoginActivity login, String name, String password) {
        // Counts taken before the tap let the wait spot only what this attempt showed.
        int toasts = shadowOf(app).getShownToasts().size();
        int dialogs = ShadowDialog.getShownDialogs().size();
        ((EditText) login.findViewById(R.id.edt_name)).setText(name);
        ((EditText) login.findViewById(R.id.edt_psw)).setText(password);
        login.findViewById(R.id.but_login).performClick();
        // The wait ends on one new toast or on at least two new dialogs; a single extra dialog is
        // not taken as the answer. If the wait gives up, the assertion fails the test.
        assertTrue(StandInServer.waitFor(() -> shadowOf(app).getShownToasts().size() > toasts
                || ShadowDialog.getShownDialogs().size() > dialogs + 1));
    }

    /** The messages and the dialog shown so far, for a failure's report. */
    private String shown() {
        // Used as the message of a failed wait, so a timeout reports what the screen last showed.
        String toast = ShadowToast.getTextOfLatestToast();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return toast + " " + (dialog == null ? "" : Screen.texts(dialog.getWindow().getDecorView()));
    }

    /**
     * Returns the dialog so the caller can tap its cancel or confirm button.
     */
    private static Dialog assertNotice(Activity screen, int message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(Screen.texts(dialog.getWindow().getDecorView()).contains(screen.getString(message)));
        return dialog;
    }

    private static void saveServer(SetServerActivity set, String host, String port) {
        ((EditText) set.findViewById(R.id.edt_adderss)).setText(host);
        ((EditText) set.findViewById(R.id.edt_port)).setText(port);
        // The title's operation button saves. Callers read the outcome from the toast and from
        // isFinishing.
        set.findViewById(R.id.title_operation).performClick();
    }

    private <T extends Activity> T next(Class<T> screen) {
        // getNextStartedActivity removes the intent from the queue. The screen is built from that
        // same intent, so it receives any extras.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
