package com.pelnezo.ivms8700.util;

import android.app.Activity;
import android.content.Intent;

import java.util.Locale;

public class LanguageUtils {
	private static String startLocale;

	/**
	 * The first call records the locale. When a later activity starts under another locale, the
	 * task is restarted from startClass so every screen is built in the new language.
	 */
	public static void restartOnLanguageChange(Activity activity, Class<?> startClass) {
		String locale = activity.getResources().getConfiguration().locale.toString();
		if (startLocale == null) {
			startLocale = locale;
		} else if (!startLocale.equals(locale)) {
			startLocale = locale;
			Intent intent = new Intent(activity, startClass);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			activity.startActivity(intent);
			activity.finish();
		}
	}
}
