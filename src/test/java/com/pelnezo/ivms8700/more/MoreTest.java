/*
 * Exercises the More screen, reached through HomeHost after a login that runs before every test.
 * It covers stream-type choice, About and its licence pages, update checks, the push and
 * hardware-decoding switches, and logout. Persistence is proved by opening a fresh More screen and
 * reading it again. The open helper taps a row, asserts the started intent targets the expected
 * activity and builds it. PasswordChangeTest reuses that helper.
 */
package com.pelnezo.ivms8700.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.RadioButton;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.login.LoginActivity;
import com.pelnezo.ivms8700.main.HomeHost;
import com.pelnezo.ivms8700.settings.AppSettings;
import com.pelnezo.ivms8700.testing.Screen;
import com.pelnezo.ivms8700.testing.StandInServer;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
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
public class MoreTest {

    @Before
    public void login() throws Exception {
        StandInServer.login("admin", "Admin@1234");
    }

    @Test
    public void theChosenStreamTypeIsShownAndKept() {
        MoreActivity more = HomeHost.open().more();
        StreamSelectActivity select = open(StreamSelectActivity.class, more, R.id.rl_stream);
        ((RadioButton) select.findViewById(R.id.rb_high)).setChecked(true);
        // Checking a stream option closes the picker at once. Idling the main looper lets More
        // refresh before its texts are read.
        assertTrue(select.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Screen.texts(more).contains("High definition"));

        // A newly opened More screen shows the same choice, so it outlived the activity that set
        // it.
        assertTrue(Screen.texts(HomeHost.open().more()).contains("High definition"));
        // Reopened from the first More screen, the picker comes up with the saved option already
        // checked.
        select = open(StreamSelectActivity.class, more, R.id.rl_stream);
        assertTrue(((RadioButton) select.findViewById(R.id.rb_high)).isChecked());
    }

    @Test
    public void aboutShowsTheVersionAndLoadsTheLicencePages() throws Exception {
        AboutActivity about = open(AboutActivity.class, HomeHost.open().more(), R.id.rl_about);
        assertTrue(Screen.texts(about).contains("Version 3.3.0 build 20170424"));
        assertEquals("Open Source Software", licence(about, R.id.open_source_textview));
        assertEquals("End User License Agreement", licence(about, R.id.enduser_license_textview));
        // Switches the locale qualifier to simplified Chinese. The same link then loads a page
        // whose title is the localized one expected.
        RuntimeEnvironment.setQualifiers("zh-rCN");
        assertEquals("最终用户许可协议", licence(about, R.id.enduser_license_textview));
    }

    @Test
    public void checkUpdateTellsTheLatestVersionOffersANewerOneAndNeedsANetwork() {
        MoreActivity more = HomeHost.open().more();
        // With the installed version unchanged, the check ends in the latest-version toast.
        more.findViewById(R.id.rl_check_update).performClick();
        StandInServer.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("You have the latest version", ShadowToast.getTextOfLatestToast());

        // Lowers the installed versionName so that the server's 3.3.0 counts as newer.
        shadowOf(more.getPackageManager()).getInternalMutablePackageInfo(more.getPackageName()).versionName = "3.2.0";
        more.findViewById(R.id.rl_check_update).performClick();
        // Waits for a showing dialog that contains the version-name view, rather than any latest
        // dialog.
        StandInServer.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_new_version_name) != null);
        Dialog update = ShadowDialog.getLatestDialog();
        // The first three texts are the title, the new version and its release notes, in that
        // order.
        assertEquals(Arrays.asList("New version available", "3.3.0",
                "Faster camera tree\nDoor states refresh after control\nFixes"),
                Screen.texts(update.getWindow().getDecorView()).subList(0, 3));

        ShadowToast.reset();
        ConnectivityManager network = (ConnectivityManager) more.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the toast is asserted without waiting. The check therefore
        // answers on the calling thread, before any request is made.
        shadowOf(network).setActiveNetworkInfo(null);
        more.findViewById(R.id.rl_check_update).performClick();
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePushAndHardwareDecodeSwitchesAreKept() {
        MoreActivity more = HomeHost.open().more();
        CheckBox push = more.findViewById(R.id.cb_is_push);
        CheckBox decode = more.findViewById(R.id.cb_is_decode);
        // Push starts enabled. The hardware-decoding click shows a warning toast.
        assertTrue(push.isChecked());
        push.performClick();
        decode.performClick();
        assertEquals("Hardware decoding may not work on every device", ShadowToast.getTextOfLatestToast());
        // A fresh More screen reads both switches back: push off and decoding on.
        more = HomeHost.open().more();
        assertFalse(((CheckBox) more.findViewById(R.id.cb_is_push)).isChecked());
        assertTrue(((CheckBox) more.findViewById(R.id.cb_is_decode)).isChecked());

        // Turning push back on shows a dialog. The wait ends once the latest dialog is no longer
        // showing, and the switch then stays checked.
        more.findViewById(R.id.cb_is_push).performClick();
        StandInServer.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(((CheckBox) HomeHost.open().more().findViewById(R.id.cb_is_push)).isChecked());
    }

    @Test
    public void onAnOlderPlatformThePushSwitchOnlyChangesTheSetting() throws Exception {
        // With the legacy account, toggling push shows no dialog and only flips AppSettings' push
        // flag.
        StandInServer.login("legacy", "Legacy@1234");
        CheckBox push = HomeHost.open().more().findViewById(R.id.cb_is_push);
        push.performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(AppSettings.getInstance().isMessagePush());
        push.performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(AppSettings.getInstance().isMessagePush());
    }

    @Test
    public void logoutTellsTheServerClearsTheSessionAndOpensTheLoginScreen() {
        MoreActivity more = HomeHost.open().more();
        more.findViewById(R.id.btn_eixt).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("Notice", "Log out ?", "Cancel", "OK"),
                Screen.texts(confirm.getWindow().getDecorView()));
        ShadowToast.reset();
        Screen.tap(confirm.getWindow().getDecorView(), "OK");
        // Logout starts LoginActivity with isLogout true, and clears the session id and finishes
        // More on the spot. Only the "Logged out" toast arrives later, hence the wait.
        Intent next = shadowOf(more).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isLogout", false));
        assertEquals("", AppSettings.getInstance().getSessionId());
        assertTrue(more.isFinishing());
        StandInServer.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Logged out", ShadowToast.getTextOfLatestToast());
    }

    /** Taps the row; the screen it asks for, which must be the given one. */
    static <T extends Activity> T open(Class<T> screen, Activity from, int row) {
        from.findViewById(row).performClick();
        // Takes the started intent, so a second open call sees only the intent of its own tap.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Opens a licence page from About; the title of the asset page it loads, after checking the screen's title. */
    private static String licence(AboutActivity about, int link) throws Exception {
        LicenseWebviewActivity page = open(LicenseWebviewActivity.class, about, link);
        String url = shadowOf((WebView) page.findViewById(R.id.license_webview)).getLastLoadedUrl();
        String asset = url.substring("file:///android_asset/".length());
        try (InputStream in = page.getAssets().open(asset)) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The offset 7 is the length of "<title>", so the substring is just the text between
            // the tags.
            String title = html.substring(html.indexOf("<title>") + 7, html.indexOf("</title>"));
            // The page's own title must match the link used: open_source_textview expects
            // kOpenSourceSoftware, and any other link expects kLicenseAgreement.
            assertTrue(Screen.texts(page).contains(page.getString(link == R.id.open_source_textview
                    ? R.string.kOpenSourceSoftware : R.string.kLicenseAgreement)));
            return title;
        }
    }
}
