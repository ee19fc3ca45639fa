/*
 * Implements ACRA's ReportSender by writing each crash report as a text file in Logger's log
 * directory. The file holds the package name first, then one key=value line per report field.
 * Failure to create the directory or write the file reaches ACRA as a ReportSenderException.
 */
package com.pelnezo.ivms8700.util;

import android.content.Context;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

/** Writes each crash report to a file in the log directory, where SendLogs can pick it up. */
public class CrashReportSender implements ReportSender {
	private final Context context;

	public CrashReportSender(Context context) {
		this.context = context;
	}

	@Override
	public void send(Context ctx, CrashReportData report) throws ReportSenderException {
		File dir = Logger.getLogDir();
		if (!dir.exists() && !dir.mkdirs()) {
			throw new ReportSenderException("no log directory: " + dir);
		}
		File file = new File(dir, "crash_" + Logger.formatCurrentTime("yyyyMMdd_HHmmss") + ".txt");
		FileWriter out = null;
		try {
			out = new FileWriter(file);
			// Uses the context given to the constructor, not the ctx passed to send.
			out.write(context.getPackageName() + "\n");
			for (Map.Entry<ReportField, String> entry : report.entrySet()) {
				out.write(entry.getKey() + "=" + entry.getValue() + "\n");
			}
		} catch (IOException e) {
			throw new ReportSenderException("crash report not written", e);
		} finally {
			if (out != null) {
				try {
					// A failed close is swallowed so it cannot replace a write error already
					// thrown above.
					out.close();
				} catch (IOException ignored) {
				}
			}
		}
		// Logged at error level, so it passes Logger's default logLevel and is also appended to
		// the log file.
		Logger.error("CrashReportSender", "crash report written to " + file);
	}
}
