/*
 * Runs the app's launch path by hand. main starts PlatformServer on port 8443 and then runs the
 * Start test through JUnitCore. Start follows the launcher intent through every activity the app
 * opens on its own, prints the visible texts of the one that stays, and draws its window into a
 * PNG.
 */
package com.pelnezo.ivms8700;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server and then the app from its launcher under Robolectric, as a new user meets
 * it; prints the activity on the screen and its visible texts and writes target/screen.png.
 * Run: mvn -q test-compile exec:exec@start
 */
public class AppLauncher {

    public static void main(String[] args) throws Exception {
        Process server = new ProcessBuilder("java", "stubs/server/PlatformServer.java", "8443")
                .redirectErrorStream(true).start();
        // readLine blocks until the server prints its first line, so the app starts only after
        // that output appears.
        System.out.println(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
        Result result;
        try {
            result = JUnitCore.runClasses(Start.class);
            // Only failure traces are printed; the finally block stops the server even when the
            // run throws.
            result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        } finally {
            server.destroy();
        }
        // The exit status is 0 only when the test passed, so a caller can check it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The native graphics mode makes the draw below produce real pixels.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Start {
        @Test
        public void start() throws Exception {
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity activity = follow(intent);
            System.out.println("Screen: " + activity.getClass().getName());
            print(activity.getWindow().getDecorView());
            View root = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's size as laid out during setup in follow.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + png.getAbsolutePath());
        }

        /** Starts the activity and each one it goes on to, until one stays on the screen. */
        static Activity follow(Intent intent) throws Exception {
            Activity activity = null;
            // At most 10 hops, so activities that keep starting each other still end the loop.
            for (int hop = 0; intent != null && hop < 10; hop++) {
                // The intent must name its component class.
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(cls, intent).setup().get();
                intent = null;
                // Polls the main looper for up to 50 rounds with 100 ms sleeps, about five
                // seconds, for the activity to start another; if none is started, this activity is
                // the one returned.
                for (int i = 0; i < 50 && intent == null; i++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    intent = shadowOf(activity).getNextStartedActivity();
                    if (intent == null) Thread.sleep(100);
                }
            }
            return activity;
        }

        static void print(View view) {
            // Hidden views are skipped together with all their children.
            if (!view.isShown()) return;
            // EditText is checked first because it is also a TextView; it prints as its text in
            // brackets, then its hint, even when the text is empty.
            if (view instanceof EditText) {
                System.out.println("  [" + ((EditText) view).getText() + "] " + ((EditText) view).getHint());
            } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
