package com.pelnezo.ivms8700.util;

import android.content.Intent;

import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.gesture.PatternLockActivity;
import com.pelnezo.ivms8700.login.LoginActivity;
import com.pelnezo.ivms8700.login.SplashActivity;
import com.pelnezo.ivms8700.settings.AppSettings;
import com.pelnezo.ivms8700.widget.PatternView;

import java.util.List;

/**
 * The gesture lock. The gesture is kept as PatternCodec's hash. lockRequested is set when the
 * screen goes off or the home key is pressed, checkPending when the home key is pressed (it
 * survives the screen coming back on in the background); showLockIfNeeded puts the lock screen up
 * for either.
 */
public class PatternLockUtils {
	private static final String KEY_PATTERN = "pref_key_pattern_hash";

	public static volatile boolean lockRequested = false;
	public static volatile boolean checkPending = false;

	public static boolean hasGesture() {
		return !Md5Util.isBlank(PrefsUtil.getPrefs(MyApplication.getInstance()).getString(KEY_PATTERN, ""));
	}

	public static void saveGesture(List<PatternView.Cell> pattern) {
		PrefsUtil.getEditor(MyApplication.getInstance()).putString(KEY_PATTERN, PatternCodec.patternHash(pattern)).apply();
	}

	public static void clearGesture() {
		PrefsUtil.getEditor(MyApplication.getInstance()).remove(KEY_PATTERN).apply();
	}

	public static boolean verifyGesture(List<PatternView.Cell> pattern) {
		String saved = PrefsUtil.getPrefs(MyApplication.getInstance()).getString(KEY_PATTERN, "");
		return !Md5Util.isBlank(saved) && saved.equals(PatternCodec.patternHash(pattern));
	}

	/**
	 * Starts the lock screen when a lock is due and a gesture is set, with a session, and not over
	 * the lock, login or splash screens.
	 */
	public static void showLockIfNeeded() {
		if (!(lockRequested || checkPending) || !hasGesture()) {
			return;
		}
		MyApplication app = MyApplication.getInstance();
		if (app.isActivityExist(PatternLockActivity.class.getName())) {
			checkPending = false;
			return;
		}
		if (Md5Util.isBlank(AppSettings.getInstance().getSessionId())) {
			return;
		}
		// Logging in stands in for the gesture, so a lock due on those screens is dropped.
		if (app.isActivityExist(LoginActivity.class.getName())
				|| app.isActivityOnForeground(LoginActivity.class)
				|| app.isActivityOnForeground(SplashActivity.class)) {
			lockRequested = false;
			checkPending = false;
			return;
		}
		checkPending = false;
		lockRequested = false;
		Intent intent = new Intent(app, PatternLockActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		app.startActivity(intent);
	}
}
