/*
 * Static helpers that read and write boolean settings in the default shared preferences of the
 * given context, looking that preferences object up again on every call.
 */
package com.pelnezo.ivms8700.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefsUtil {
    public static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBoolean(String key, boolean defValue, Context context) {
        return getPrefs(context).getBoolean(key, defValue);
    }

    public static SharedPreferences.Editor getEditor(Context context) {
        return getPrefs(context).edit();
    }

    public static void putBoolean(String key, boolean value, Context context) {
        // apply() saves in the background and returns no success result.
        getEditor(context).putBoolean(key, value).apply();
    }
}
