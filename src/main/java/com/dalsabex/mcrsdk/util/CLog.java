package com.dalsabex.mcrsdk.util;

import android.util.Log;

/**
 * CLog is a Log wrapper class.
 *
 */
public final class CLog {
    private final static boolean DEBUG = true;

    private CLog() {
    }

    /**
     * Log for debug message
     * 
     * @param TAG TAG string of debug message
     * @param message debug message
     */
    public static void d(String TAG, String message) {
        if (DEBUG) {
            Log.d(TAG, message);
        }
    }

    /**
     * Log for verbose message
     *
     * @param TAG TAG string of verbose message
     * @param message verbose message
     */
    public static void v(String TAG, String message) {
        if (DEBUG) {
            Log.v(TAG, message);
        }
    }

    /**
     * Log for warning message
     * 
     * @param TAG TAG string of debug message
     * @param message warning message
     */
    public static void w(String TAG, String message) {
        if (DEBUG) {
            Log.w(TAG, message);
        }
    }

    /**
     * Log for info message
     * 
     * @param TAG TAG string of info message
     * @param message info message
     */
    public static void i(String TAG, String message) {
        if (DEBUG) {
            Log.i(TAG, message);
        }
    }

    /**
     * Log for error message
     * 
     * @param TAG TAG string of debug message
     * @param message error message
     */
    public static void e(String TAG, String message) {
        if (DEBUG) {
            Log.e(TAG, message);
        }
    }
}
