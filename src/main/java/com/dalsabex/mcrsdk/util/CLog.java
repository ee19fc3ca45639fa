package com.dalsabex.mcrsdk.util;

/**
 * CLog is a Log wrapper class.
 *
 */
public final class CLog {
    private final static boolean DEBUG = true;

    private CLog() {
        throw new Error(
                "Unresolved compilation problem: \n\tThe declared package \"com.hk.mcrsdk.util\" does not match the expected package \"com.dalsabex.mcrsdk.util\"\n");
    }

    /**
     * Log for debug message
     * 
     * @param TAG TAG string of debug message
     * @param message debug message
     */
    public static void d(String TAG, String message) {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Log for verbose message
     *
     * @param TAG TAG string of verbose message
     * @param message verbose message
     */
    public static void v(String TAG, String message) {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Log for warning message
     * 
     * @param TAG TAG string of debug message
     * @param message warning message
     */
    public static void w(String TAG, String message) {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Log for info message
     * 
     * @param TAG TAG string of info message
     * @param message info message
     */
    public static void i(String TAG, String message) {
        throw new Error("Unresolved compilation problem: \n");    }

    /**
     * Log for error message
     * 
     * @param TAG TAG string of debug message
     * @param message error message
     */
    public static void e(String TAG, String message) {
        throw new Error("Unresolved compilation problem: \n");
    }
}
