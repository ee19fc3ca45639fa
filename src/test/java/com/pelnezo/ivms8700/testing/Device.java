/*
 * Sets up, for one test, the device features that the app needs and Robolectric lacks. It mounts
 * external storage with free space and gives media players a short track. It uses reflection to
 * give LocalActivityManager a system context and a package manager that answers the SDK sandbox
 * query. It can also install a trust store from a raw resource as the default for
 * HttpsURLConnection. Each setting changes static, process-wide state, so it must run before the
 * screens that depend on it are built.
 */
package com.pelnezo.ivms8700.testing;

import android.app.ActivityThread;
import android.content.Context;
import android.content.pm.IPackageManager;
import android.content.pm.PackageManager;
import android.os.Environment;
import com.pelnezo.ivms8700.R;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.security.KeyStore;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

/** What a device has and Robolectric lacks, set up for a test (../shared/TESTING.md). */
public final class Device {
    /**
     * Only static helpers; no instances.
     */
    private Device() {
    }

    /** External storage mounted with free space, and a shutter sound that plays. */
    public static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 2^20 total blocks, with 2^19 of them free and 2^19 available, so the storage
        // reads as half free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        // Every source gets a 100 ms track that is ready with no delay, so the sound plays to
        // completion.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /** LocalActivityManager on SDK 35 asks the system context for the SDK sandbox's package name. */
    public static void allowLocalActivities() throws Exception {
        ActivityThread thread = ActivityThread.currentActivityThread();
        Field systemContext = ActivityThread.class.getDeclaredField("mSystemContext");
        systemContext.setAccessible(true);
        // Only filled in when empty, so an existing system context is kept.
        if (systemContext.get(thread) == null) {
            systemContext.set(thread, RuntimeEnvironment.getApplication().getBaseContext());
        }
        PackageManager manager = RuntimeEnvironment.getApplication().getPackageManager();
        Field mPM = Class.forName("android.app.ApplicationPackageManager").getDeclaredField("mPM");
        mPM.setAccessible(true);
        // The current binder is kept, so each call other than the sandbox query goes through to it
        // unchanged.
        IPackageManager real = (IPackageManager) mPM.get(manager);
        // The proxy implements only IPackageManager and answers only the sandbox-name query with a
        // fixed package name.
        mPM.set(manager, Proxy.newProxyInstance(IPackageManager.class.getClassLoader(),
                new Class<?>[] {IPackageManager.class}, (proxy, method, args) ->
                        "getSdkSandboxPackageName".equals(method.getName()) ? "com.android.sdksandbox"
                                : method.invoke(real, args)));
    }

    /** Trusts the platform's certificate for HttpsURLConnection, as a device with it installed does. */
    public static void trustServerCertificate() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = app.getResources().openRawResource(R.raw.ivms8700)) {
            // The store must open with this password and the default keystore type.
            store.load(in, "ivms8700".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers and a null random source make TLS use its defaults; only the trust
        // managers come from the store.
        context.init(null, trust.getTrustManagers(), null);
        // This replaces the default socket factory for every HttpsURLConnection opened afterwards
        // in the process.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }
}
