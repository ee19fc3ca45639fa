/*
 * Turns an ACRA crash report into one text block, a header with the app's package name followed by
 * one key=value line per field, and passes it to Logger.error under the tag CrashReportSender.
 */
package com.pelnezo.ivms8700.util;

import android.content.Context;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

import java.util.Map;

/** Writes each crash report into the log file through Logger, where SendLogs picks it up. */
public class CrashReportSender implements ReportSender {
	private final Context context;

	public CrashReportSender(Context context) {
		this.context = context;
	}

	@Override
	public void send(Context ctx, CrashReportData report) throws ReportSenderException {
		// Uses the constructor's context, not ctx, for the package name.
		StringBuilder text = new StringBuilder(context.getPackageName()).append(" crash report\n");
		for (Map.Entry<ReportField, String> entry : report.entrySet()) {
			text.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
		}
		Logger.error("CrashReportSender", text.toString());
	}
}
