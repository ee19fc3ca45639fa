/*
 * Checks that an exception handed to ACRA's error reporter starts CrashReportDialog. Confirming
 * that dialog writes the crash into the app's log file. The logs sent from the send-logs screen
 * must then contain both crashes. Each crash waits for its own log entry before the next one, so
 * the second pass shows that reports add up.
 */
package com.pelnezo.ivms8700.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import com.pelnezo.ivms8700.testing.Device;
import com.pelnezo.ivms8700.testing.Screen;
import com.pelnezo.ivms8700.testing.StandInServer;
import com.pelnezo.ivms8700.util.Logger;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.acra.ACRA;
import org.acra.CrashReportDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Alone in its JVM: ACRA is set up once per process, by the first application started in it. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void crashReportsGoThroughAcrasDialogIntoTheLogsSent() throws Exception {
        StandInServer.login("admin", "Admin@1234");
        Device.mountStorage();
        Application app = RuntimeEnvironment.getApplication();
        // Empties the recorded activity starts, so the start peeked and taken in the loop is the
        // report dialog.
        shadowOf(app).clearNextStartedActivities();
        for (String crash : new String[] {"first crash", "second crash"}) {
            ACRA.getErrorReporter().handleException(new IllegalStateException(crash));
            StandInServer.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
            Intent report = shadowOf(app).getNextStartedActivity();
            assertEquals(CrashReportDialog.class.getName(), report.getComponent().getClassName());
            Robolectric.buildActivity(CrashReportDialog.class, report).setup();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Index 1 is taken because the dialog's prompt follows one other text in Screen.texts
            // order.
            assertEquals("The app stopped unexpectedly. Send a crash report?",
                    Screen.texts(dialog.getWindow().getDecorView()).get(1));
            Screen.tap(dialog.getWindow().getDecorView(), "OK");
            // Waits for this crash's message in the log file before the next crash is raised.
            StandInServer.waitFor(() -> logFile().contains(crash));
        }
        String sent = SendLogsTest.sent(SendLogsTest.openSendLogs());
        assertTrue(sent, sent.contains("java.lang.IllegalStateException: first crash"));
        assertTrue(sent, sent.contains("java.lang.IllegalStateException: second crash"));
    }

    /**
     * Reads the whole log as UTF-8. A missing or unreadable file reads as empty, so waitFor keeps
     * polling instead of throwing.
     */
    private static String logFile() {
        try {
            return new String(Files.readAllBytes(Paths.get(Logger.getLogFilePath())), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }
}
