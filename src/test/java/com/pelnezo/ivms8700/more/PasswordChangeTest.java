/*
 * Covers password change from two entry points. From More, a logged-in session changes its
 * password and the app returns to login with isLogout set. From the login screen's
 * expired-password prompt, the change leads straight to home. Both flows then prove the change by
 * failing with the old password and logging in with the new one. A third test walks the refusals;
 * each refusal fills the three fields, presses the title button and reads the toast.
 */
package com.pelnezo.ivms8700.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.login.LoginActivity;
import com.pelnezo.ivms8700.main.HomeHost;
import com.pelnezo.ivms8700.main.MainActivity;
import com.pelnezo.ivms8700.testing.Screen;
import com.pelnezo.ivms8700.testing.StandInServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PasswordChangeTest {

    @Test
    public void fromMoreTheSessionsPasswordChangesAndTheUserLogsInAgain() throws Exception {
        StandInServer.login("operator", "Operator@123");
        PasswordChangeActivity change = fromMore();
        // Before anything is typed, the level info shows the mid-level hint string.
        assertEquals(change.getString(R.string.change_pswd_info_mid), text(change, R.id.txt_pswd_level_info));
        type(change, "Operator@123", "Operator#456", "Operator#456");
        // The strength label updates from typing alone, before any submit.
        assertEquals("Strong", text(change, R.id.txt_level_pswd_name));
        ShadowToast.reset();
        change.findViewById(R.id.title_operation).performClick();
        // Polls until StandInServer reports LoginActivity as the change screen's next screen. Only
        // then is the intent taken to read its extra.
        assertTrue(StandInServer.waitFor(() -> LoginActivity.class.getName().equals(StandInServer.nextScreen(change))));
        Intent next = shadowOf(change).getNextStartedActivity();
        assertTrue(next.getBooleanExtra("isLogout", false));
        StandInServer.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Password changed, please log in again", ShadowToast.getTextOfLatestToast());

        // The old password is now refused, and the new one leads to MainActivity.
        assertEquals("Wrong password", refusedLogin("operator", "Operator@123"));
        assertEquals(MainActivity.class.getName(),
                StandInServer.nextScreen(StandInServer.login("operator", "Operator#456").get()));
    }

    @Test
    public void fromTheLoginPromptTheUsersExpiredPasswordChangesAndHomeOpens() throws Exception {
        StandInServer.login("admin", "Admin@1234"); // points the app at the server
        // Empties earlier activity starts, so the intent taken after OK is the one the prompt
        // started.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        LoginActivity login = submit("olduser", "Expired@123");
        assertTrue(StandInServer.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && Screen.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                        .contains("Your password has expired. Change it now?")));
        Dialog prompt = ShadowDialog.getLatestDialog();
        Screen.tap(prompt.getWindow().getDecorView(), "OK");
        Intent intent = shadowOf(login).getNextStartedActivity();
        // The user name reaches PasswordChangeActivity through the KEY_USER_NAME extra.
        assertEquals("olduser", intent.getStringExtra("KEY_USER_NAME"));

        PasswordChangeActivity change = Robolectric.buildActivity(PasswordChangeActivity.class, intent).setup().get();
        type(change, "Expired@123", "Renewed#2024", "Renewed#2024");
        change.findViewById(R.id.title_operation).performClick();
        StandInServer.waitFor(() -> shadowOf(change).peekNextStartedActivity() != null);
        // After an expired-password change, the next screen is home, not login.
        assertEquals(MainActivity.class.getName(), StandInServer.nextScreen(change));

        assertEquals("Wrong password", refusedLogin("olduser", "Expired@123"));
        assertEquals(MainActivity.class.getName(),
                StandInServer.nextScreen(StandInServer.login("olduser", "Renewed#2024").get()));
    }

    @Test
    public void emptyMismatchedWeakWrongOldAndUnchangedPasswordsAreRefused() throws Exception {
        StandInServer.login("admin", "Admin@1234");
        PasswordChangeActivity change = fromMore();
        // Every case runs on one screen. Each call retypes all three fields and waits for its own
        // toast, so a server-checked refusal such as the wrong old password is also caught.
        assertEquals("Fill in every password field", refused(change, "Admin@1234", "", ""));
        assertEquals("The two entries do not match, try again",
                refused(change, "Admin@1234", "Admin#5678", "Admin#5679"));
        // "admin5678" has no capitals or symbols, so it is rated below Medium and refused.
        assertEquals("The password must be at least Medium", refused(change, "Admin@1234", "admin5678", "admin5678"));
        assertEquals("Old password is wrong", refused(change, "Admin@9999", "Admin#5678", "Admin#5678"));
        assertEquals("The new password must differ from the old one",
                refused(change, "Admin@1234", "Admin@1234", "Admin@1234"));
    }

    private static PasswordChangeActivity fromMore() {
        PasswordChangeActivity change = MoreTest.open(PasswordChangeActivity.class, HomeHost.open().more(),
                R.id.rl_pswd_change);
        // Waits until the level-info text has been filled in, so tests start typing on a ready
        // screen.
        StandInServer.waitFor(() -> !text(change, R.id.txt_pswd_level_info).isEmpty());
        return change;
    }

    /**
     * Overwrites all three fields each time, so one screen can be reused across attempts.
     */
    private static void type(PasswordChangeActivity change, String old, String neu, String repeat) {
        ((EditText) change.findViewById(R.id.edt_pswd_origin)).setText(old);
        ((EditText) change.findViewById(R.id.edt_pswd_new)).setText(neu);
        ((EditText) change.findViewById(R.id.edt_pswd_new_repeat)).setText(repeat);
    }

    /** The message that refuses the given entries. */
    private static String refused(PasswordChangeActivity change, String old, String neu, String repeat) {
        // Resetting first means the wait below ends only on this attempt's toast.
        ShadowToast.reset();
        type(change, old, neu, repeat);
        change.findViewById(R.id.title_operation).performClick();
        StandInServer.waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The message of the login screen that refuses the given password. */
    private static String refusedLogin(String user, String password) {
        ShadowToast.reset();
        submit(user, password);
        StandInServer.waitFor(() -> ShadowToast.getLatestToast() != null);
        // Drops any activity start recorded by the refused attempt, so later checks begin from an
        // empty queue.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return ShadowToast.getTextOfLatestToast();
    }

    private static LoginActivity submit(String user, String password) {
        // A new LoginActivity is built for each attempt, so no earlier input carries over.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edt_name)).setText(user);
        ((EditText) login.findViewById(R.id.edt_psw)).setText(password);
        login.findViewById(R.id.but_login).performClick();
        return login;
    }

    private static String text(PasswordChangeActivity change, int id) {
        return ((TextView) change.findViewById(id)).getText().toString();
    }
}
