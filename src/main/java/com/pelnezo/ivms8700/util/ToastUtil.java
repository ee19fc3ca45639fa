/*
 * Shows short or long toasts from a string resource or from text. The Activity overloads post the
 * toast to the activity's UI thread, so they can be called from worker threads, and build it with
 * the application context. The Context overload shows the toast directly on the calling thread.
 */
package com.pelnezo.ivms8700.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * 功能：统一的显示Toast
 */
public class ToastUtil {

	private static void showToastRes(final Activity context, final int utk, final int length) {
		if (context != null) {
			final Context appContext = context.getApplication();
			context.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(appContext, utk, length).show();
				}
			});

		}
	}
	private static void showToastText(final Activity context, final String text, final int length) {
		// Null or empty text shows nothing; the resource variant checks only that the activity is
		// not null.
		if (context != null && !TextUtils.isEmpty(text)) {
			final Context appContext = context.getApplication();
			context.runOnUiThread(new Runnable() {
				public void run() {
						Toast.makeText(appContext, text, length).show();
				}
			});

		}
	}
    private static void showToastContext(final Context context, final String text, final int length) {
        if (context != null && !TextUtils.isEmpty(text)) {
            // There is no thread switch here, so the caller must be on a thread with a Looper,
            // normally the main thread.
            Toast.makeText(context, text, length).show();
        }
    }

	public static void showLongToast(Activity context, int resId) {
		showToastRes(context, resId, Toast.LENGTH_LONG);
	}

	public static void showShortToast(Activity context, int resId) {
		showToastRes(context, resId, Toast.LENGTH_SHORT);
	}

	/**
	 * Only this long-text overload accepts any Context, so it skips the UI-thread posting the
	 * Activity overloads do.
	 */
	public static  void showLongToast(Context context, String text) {
		showToastContext(context, text, Toast.LENGTH_LONG);
	}
	public static void showShortToast(Activity context, String text) {
		showToastText(context, text, Toast.LENGTH_SHORT);
	}

}
