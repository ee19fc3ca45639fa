package com.pelnezo.ivms8700.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.config.ApiConfig;
import com.pelnezo.ivms8700.login.LoginActivity;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs stubs/server/PlatformServer.java in its own JVM on free loopback ports, once for the test run,
 * and logs in to it through the app's own login screen.
 */
public final class StandInServer {
    private static Process process;
    private static int httpsPort;

    private StandInServer() {
    }

    /** Starts the server if it is not running; returns its port. */
    public static synchronized int start() throws IOException {
        if (process == null) {
            process = new ProcessBuilder("java", "stubs/server/PlatformServer.java", "0")
                    .redirectErrorStream(true).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String first = out.readLine();
            Matcher m = Pattern.compile(":(\\d+) media gateway http://127.0.0.1:(\\d+)").matcher(String.valueOf(first));
            if (!m.find()) throw new IOException("server did not start: " + first);
            httpsPort = Integer.parseInt(m.group(1));
            Thread drain = new Thread(() -> {
                try {
                    while (out.readLine() != null) { }
                } catch (IOException ignored) {
                }
            });
            drain.setDaemon(true);
            drain.start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        }
        return httpsPort;
    }

    /**
     * Points the app at the server as the server settings screen does, and logs in on the login screen.
     * Returns the login screen's controller; the screen it asks for next is its next started activity.
     */
    public static ActivityController<LoginActivity> login(String user, String password) throws IOException {
        ApiConfig.ApiUrls.setBaseHost("127.0.0.1", String.valueOf(start()));
        com.pelnezo.ivms8700.settings.AppSettings.getInstance().setServerAddr(ApiConfig.ApiUrls.getBaseHost());
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        Activity activity = login.get();
        ((EditText) activity.findViewById(R.id.edt_name)).setText(user);
        ((EditText) activity.findViewById(R.id.edt_psw)).setText(password);
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.but_login).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        ShadowToast.reset(); // a test's messages start after the login's own
        return login;
    }

    /** Runs the main looper until the condition holds (async-http posts its replies there). */
    public static boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** Runs the main looper for the given real time, for work that other threads post late. */
    public static void runFor(long millis) {
        long until = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > until);
    }

    /** The class of the activity that the given one asked for next, or null. */
    public static String nextScreen(Activity activity) {
        Intent next = shadowOf(activity).peekNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }
}
