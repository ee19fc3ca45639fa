package com.pelnezo.ivms8700.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.config.ApiConfig;
import com.pelnezo.ivms8700.db.dao.CameraCollect;
import com.pelnezo.ivms8700.db.dao.CameraCollectDao;
import com.pelnezo.ivms8700.gesture.PatternLockActivity;
import com.pelnezo.ivms8700.main.MainActivity;
import com.pelnezo.ivms8700.receiver.HomeKeyWatcherReceiver;
import com.pelnezo.ivms8700.receiver.ScreenLockReceiver;
import com.pelnezo.ivms8700.settings.AppSettings;
import com.pelnezo.ivms8700.testing.Device;
import com.pelnezo.ivms8700.testing.StandInServer;
import com.pelnezo.ivms8700.util.Logger;
import com.pelnezo.ivms8700.util.PatternLockUtils;
import com.pelnezo.ivms8700.widget.PatternView;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipInputStream;
import org.acra.ErrorReporter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private Application app;

    @Before
    public void setUp() {
        // Robolectric has already run this application's onCreate before the test starts, which is
        // why the first test can check the setup before it calls onCreate itself.
        app = RuntimeEnvironment.getApplication();
    }

    /** The settings singleton outlives a test's app: the account goes, as with a new install. */
    @After
    public void removeAccount() {
        // Without this, an account stored by an earlier test in the same run could steer the
        // no-account test away from the login screen.
        AppSettings.getInstance().setName("");
        AppSettings.getInstance().setPsw("");
        AppSettings.getInstance().setAutoLogin(false);
    }

    @Test
    public void appStartSetsUpTheAppAndRecreatesTheDatabaseOnlyForANewVersion() throws Exception {
        // These checks cover the automatic onCreate: the image loader is initialised and ACRA's
        // ErrorReporter is the default handler for uncaught exceptions.
        assertTrue(ImageLoader.getInstance().isInited());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ErrorReporter);
        // get(0) takes the first receiver that matches each broadcast, so both receivers must be
        // registered on the application itself.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)).get(0)
                instanceof HomeKeyWatcherReceiver);
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)).get(0)
                instanceof ScreenLockReceiver);
        // The version code recorded on that first start; the upgrade check further down compares
        // against it.
        assertEquals(330, AppSettings.getInstance().getVersionCode());

        Device.mountStorage();
        // One favourite camera and one log file are seeded so the next two onCreate calls show
        // whether each call wipes them.
        CameraCollectDao favourites = MyApplication.getDaoSession().getCameraCollectDao();
        favourites.insert(new CameraCollect(null, "101", "Lobby entrance", "1", "cam101", "1", "1,2,4", "admin", "", "", 0));
        File log = new File(Logger.getLogDir(), "log.txt");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "started".getBytes());
        // The stored version code is unchanged, so a repeated start keeps both the favourite and
        // the log.
        app.onCreate();
        assertEquals(1, favourites.count());
        assertTrue(log.exists());

        // Setting the stored code below the app's (320 against 330) makes onCreate treat the start
        // as an upgrade. It empties the favourites table, deletes the log directory and stores 330
        // again.
        AppSettings.getInstance().setVersionCode(320);
        app.onCreate();
        assertEquals(0, favourites.count());
        assertFalse(Logger.getLogDir().exists());
        assertEquals(330, AppSettings.getInstance().getVersionCode());
    }

    @Test
    public void launcherStartWithNoStoredAccountReachesTheLoginScreen() {
        // With no stored account (see removeAccount), the splash goes straight to the login
        // screen.
        assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void storedAccountGetsASessionAndMovesOnToHomeOrTheGestureLock() throws Exception {
        // The login stores a session. Its id is kept to prove that the splash fetches a fresh one,
        // and the screens the login started are cleared so launch reads only the splash's choice.
        StandInServer.login("admin", "Admin@1234");
        String firstSession = AppSettings.getInstance().getSessionId();
        shadowOf(app).clearNextStartedActivities();

        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
        assertNotEquals(firstSession, AppSettings.getInstance().getSessionId());

        // Once a gesture is saved, the same start is routed to the gesture lock instead of home,
        // and the isAutoLogin extra is set.
        PatternLockUtils.saveGesture(Arrays.asList(PatternView.Cell.of(0, 0), PatternView.Cell.of(0, 1),
                PatternView.Cell.of(0, 2), PatternView.Cell.of(1, 2)));
        Intent lock = launch();
        assertEquals(PatternLockActivity.class.getName(), lock.getComponent().getClassName());
        assertTrue(lock.getBooleanExtra("isAutoLogin", false));

        int closed;
        // Port 0 makes the OS hand out a free port. Closing the socket leaves nothing listening
        // there, so the session request fails, the splash falls back to login and auto-login is
        // turned off.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        ApiConfig.ApiUrls.setBaseHost("127.0.0.1", String.valueOf(closed));
        assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
        assertFalse(AppSettings.getInstance().isAutoLogin());
    }

    @Test
    public void newerVersionShowsTheUpdateDialogAndItsCancelGoesOn() throws Exception {
        installedVersion("3.2.0");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcherIntent()).setup().get();
        // The version check answers asynchronously, so the dialog is polled for rather than
        // expected at once.
        assertTrue(StandInServer.waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("3.3.0", text(dialog, R.id.dialog_new_version_name));
        assertEquals("Faster camera tree\nDoor states refresh after control\nFixes",
                text(dialog, R.id.dialog_new_version_description));

        // Cancelling an optional update continues start-up. With no stored account, start-up lands
        // on login.
        dialog.findViewById(R.id.dialog_cancel_btn).performClick();
        assertTrue(StandInServer.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null));
        assertEquals(LoginActivity.class.getName(), StandInServer.nextScreen(splash));
    }

    @Test
    public void forcedUpdateCannotBeCancelledAndHandsTheDownloadToTheInstaller() throws Exception {
        // An installed version this old gets a forced update, as the hidden cancel button and the
        // ignored back press show.
        installedVersion("2.9.0");
        Robolectric.buildActivity(SplashActivity.class, launcherIntent()).setup();
        assertTrue(StandInServer.waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_cancel_btn).getVisibility());
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        // Confirming starts the download and shows the progress bar. The installer is started on
        // the application, not on the splash, so that is where the wait looks.
        dialog.findViewById(R.id.dialog_confirm_btn).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.layout_progress).getVisibility());
        assertTrue(StandInServer.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        // The dialog stays open at 100% after handing the file over.
        assertEquals("100%", text(dialog, R.id.update_dialog_txt_percent));
        assertTrue(dialog.isShowing());
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // Only the parent directory and the file name are compared, so the absolute download path
        // may differ from device to device.
        File apk = new File(installer.getData().getPath());
        assertEquals(Environment.DIRECTORY_DOWNLOADS + "/ivms_8700_newVersion.apk",
                apk.getParentFile().getName() + "/" + apk.getName());
        // Reading the first zip entry proves the saved file is the archive the server sent, not an
        // empty or partial file.
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(apk.toPath()))) {
            assertEquals("version.txt", zip.getNextEntry().getName());
        }
    }

    /** Starts the app from the launcher and returns the screen the splash asks for next. */
    private Intent launch() {
        // setup runs create, start and resume. The next screen is chosen after an asynchronous
        // call, hence the wait on the splash's queue.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcherIntent()).setup().get();
        StandInServer.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        // The splash must close itself after routing, so that back does not return to it.
        assertTrue(splash.isFinishing());
        // getNextStartedActivity consumes the intent, so consecutive launch calls each see only
        // their own.
        return shadowOf(app).getNextStartedActivity();
    }

    private Intent launcherIntent() {
        // Asking the package manager for the launch intent also checks that the manifest's
        // launcher entry is SplashActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        return launch;
    }

    /** The version of the app that the device holds, older than the server's. */
    private void installedVersion(String name) throws Exception {
        // The server must be running and the base host must point at it before the splash starts,
        // because the version check runs during its start-up.
        ApiConfig.ApiUrls.setBaseHost("127.0.0.1", String.valueOf(StandInServer.start()));
        // The versionName is overwritten in Robolectric's package info, which is the value the app
        // reads as its installed version.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = name;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
