/*
 * Checks the send-logs screen reached from the More tab. The log-level checkbox stays checked when
 * the screen is opened again. Tapping the email row zips the log file and hands it to a chooser
 * that wraps a share intent. Missing storage and a missing log file each give their own toast.
 * Each test starts logged in through the @Before method, and the static helpers openSendLogs and
 * sent open the screen and read back what was shared.
 */
package com.pelnezo.ivms8700.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.main.HomeHost;
import com.pelnezo.ivms8700.testing.Device;
import com.pelnezo.ivms8700.testing.StandInServer;
import com.pelnezo.ivms8700.util.Logger;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SendLogsTest {

    /**
     * Runs before each test, so the More tab is always reached by a logged-in admin account.
     */
    @Before
    public void login() throws Exception {
        StandInServer.login("admin", "Admin@1234");
    }

    @Test
    public void theLevelSwitchIsKeptAndTheLogsAreZippedForAShareIntent() throws Exception {
        // Storage must be mounted for sending to get past the storage check; unmounted storage
        // gives a toast instead, as the second test shows.
        Device.mountStorage();
        SendLogsActivity logs = openSendLogs();
        ((CheckBox) logs.findViewById(R.id.cb_log_type_set)).performClick();
        // A second, new SendLogsActivity, so the checkbox can only be checked here if the first
        // click's state was stored outside the first screen's views.
        logs = openSendLogs();
        assertTrue(((CheckBox) logs.findViewById(R.id.cb_log_type_set)).isChecked());
        // The log is read straight from disk so it can be compared as text with the zipped copy;
        // the tag check makes sure the log holds real entries before that comparison.
        String log = new String(Files.readAllBytes(new File(Logger.getLogFilePath()).toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains(" I/MyApplication: "));
        assertEquals(log, sent(logs));
    }

    @Test
    public void missingStorageAndAMissingLogFileGiveTheirMessages() {
        SendLogsActivity logs = openSendLogs();
        // Storage is set to unmounted after the screen opens, so the first tap fails on storage
        // before any file is looked at.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        logs.findViewById(R.id.rl_email_log).performClick();
        assertEquals("No SD card available", ShadowToast.getTextOfLatestToast());
        // Mounting alone is not enough here: this test wrote no log, so the next tap reports the
        // missing file instead.
        Device.mountStorage();
        logs.findViewById(R.id.rl_email_log).performClick();
        assertEquals("The file does not exist", ShadowToast.getTextOfLatestToast());
    }

    static SendLogsActivity openSendLogs() {
        // Opens the More tab of a new home screen, taps the check-logs row and gets the
        // SendLogsActivity that tap started.
        return MoreTest.open(SendLogsActivity.class, HomeHost.open().more(), R.id.rl_check_logs);
    }

    /** Taps "send logs"; the text of the log file in the zip that the share intent carries. */
    static String sent(SendLogsActivity logs) throws Exception {
        logs.findViewById(R.id.rl_email_log).performClick();
        // The tap starts a chooser; the ACTION_SEND intent travels inside it as EXTRA_INTENT, and
        // the zip's Uri is its EXTRA_STREAM.
        Intent chooser = shadowOf(logs).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri zip = share.getParcelableExtra(Intent.EXTRA_STREAM);
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip.getPath()))) {
            // Only the first entry is read; it must be ivms8700_log.txt and holds the log text.
            ZipEntry entry = in.getNextEntry();
            assertEquals("ivms8700_log.txt", entry.getName());
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
