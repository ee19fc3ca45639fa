/*
 * Ties the pattern lock to the screen. Turning the screen off sets PatternLockUtils.lockRequested.
 * Turning it on either clears that request or hands over to PatternLockUtils.showLockIfNeeded.
 * Android delivers these screen broadcasts only to receivers registered at runtime.
 */
package com.pelnezo.ivms8700.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.gesture.PatternLockActivity;
import com.pelnezo.ivms8700.login.LoginActivity;
import com.pelnezo.ivms8700.util.PatternLockUtils;

/**
 * 锁屏广播接收器
 */
public class ScreenLockReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.i("ScreenLockReceiver", "onReceive: action: " + action);
		if (action.equals(Intent.ACTION_SCREEN_OFF)) {
			PatternLockUtils.lockRequested = true;
		} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
			// The request is dropped in three cases: the app is in the background, a
			// PatternLockActivity already exists, or the login screen is in front. Otherwise the
			// flag set at screen-off stays true for showLockIfNeeded.
			if (!MyApplication.getInstance().isAppOnForeground()
					|| MyApplication.getInstance()
							.isActivityExist(PatternLockActivity.class.getName())
					|| MyApplication.getInstance().isActivityOnForeground(
							LoginActivity.class)) {
				PatternLockUtils.lockRequested = false;
			} else {
				PatternLockUtils.showLockIfNeeded();
			}
		}
	}
}
