/*
 * Routes every level-named overload into write, which prints to logcat and may append the line to
 * one shared file in the log directory. debugEnabled and logLevel are public static switches read
 * on every call. Appends are synchronized, and each one opens the file in append mode and closes
 * it after the line.
 */
package com.pelnezo.ivms8700.util;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Log to logcat and to a file under external storage. Debug lines reach logcat only while
 * debugEnabled is set; lines at logLevel or above are appended to the log file.
 */
public class Logger {
	public static boolean debugEnabled = true;
	/**
	 * With the default ERROR, only error lines reach the file; lowering it to Log.DEBUG keeps
	 * debug lines as well.
	 */
	public static int logLevel = Log.ERROR;

	private static final String LOG_FILE = "ivms8700_log.txt";

	public static void debug(String tag, String msg) {
		write(Log.DEBUG, tag, msg, null);
	}

	public static void debug(String tag, String msg, Throwable tr) {
		write(Log.DEBUG, tag, msg, tr);
	}

	public static void d(String tag, String msg) {
		write(Log.DEBUG, tag, msg, null);
	}

	public static void info(String tag, String msg) {
		write(Log.INFO, tag, msg, null);
	}

	public static void i(String tag, String msg) {
		write(Log.INFO, tag, msg, null);
	}

	public static void log(String tag, String msg) {
		write(Log.INFO, tag, msg, null);
	}

	public static void warn(String tag, String msg) {
		write(Log.WARN, tag, msg, null);
	}

	public static void error(String tag, String msg) {
		write(Log.ERROR, tag, msg, null);
	}

	public static void error(String tag, String msg, Throwable tr) {
		write(Log.ERROR, tag, msg, tr);
	}

	public static void e(String tag, String msg) {
		write(Log.ERROR, tag, msg, null);
	}

	public static File getLogDir() {
		return new File(StorageUtil.getExternalStorageDir(), "ivms8700/log");
	}

	public static String getLogDirPath() {
		return getLogDir().getAbsolutePath();
	}

	public static String getLogFilePath() {
		return new File(getLogDir(), LOG_FILE).getAbsolutePath();
	}

	public static String formatCurrentTime(String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(new Date());
	}

	private static void write(int level, String tag, String msg, Throwable tr) {
		// String.valueOf turns a null msg into the text null instead of throwing.
		String text = String.valueOf(msg);
		// Android levels rise from VERBOSE 2 to ASSERT 7, so only DEBUG and lower levels depend on
		// debugEnabled for logcat.
		if (level > Log.DEBUG || debugEnabled) {
			Log.println(level, String.valueOf(tag), tr == null ? text : text + '\n' + Log.getStackTraceString(tr));
		}
		// The file check is separate from the logcat check, so error lines reach the file even
		// while debugEnabled is false.
		if (level >= logLevel && DeviceUtil.isSdCardMounted()) {
			appendToFile(level, tag, text, tr);
		}
	}

	/**
	 * Synchronized on the class so lines from several threads do not interleave in the file.
	 */
	private static synchronized void appendToFile(int level, String tag, String msg, Throwable tr) {
		File dir = getLogDir();
		if (!dir.exists() && !dir.mkdirs()) {
			return;
		}
		PrintWriter out = null;
		try {
			out = new PrintWriter(new FileWriter(new File(dir, LOG_FILE), true));
			// Picks a letter by offset from VERBOSE, clamped to 0..5. For example, ERROR 6 - 2 = 4
			// gives E.
			out.println(formatCurrentTime("yyyy-MM-dd HH:mm:ss.SSS") + " " + "VDIWEA".charAt(Math.max(0, Math.min(5, level - Log.VERBOSE)))
					+ "/" + tag + ": " + msg);
			if (tr != null) {
				tr.printStackTrace(out);
			}
		} catch (Exception e) {
			// Goes straight to Log.w rather than through write, so a failing file cannot trigger
			// another file write.
			Log.w("Logger", "log file not written: " + e);
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}
}
