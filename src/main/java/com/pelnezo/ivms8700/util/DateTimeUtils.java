/*
 * Converts a Calendar to the SDK's ABS_TIME fields, and converts times to and from the two text
 * forms and epoch milliseconds. Each call builds its own SimpleDateFormat or Calendar. The only
 * shared state is the compiled ISO pattern, so the methods can be called in any order.
 */
package com.pelnezo.ivms8700.util;

import com.dalsabex.mcrsdk.rtsp.ABS_TIME;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Time conversions of the record queries and playback URLs: compact "yyyyMMdd'T'HHmmss'Z'" (UTC)
 * and ISO 8601 "yyyy-MM-dd'T'HH:mm:ss.SSS+hh:mm" (local offset). Parsing returns 0 for text it
 * cannot read.
 */
public class DateTimeUtils {
	/**
	 * Groups 1 to 6 are the date and time fields. Group 7 is the first one to three fraction
	 * digits, and any further digits are matched and dropped. Group 8 is the zone: Z, or a sign
	 * with hours and minutes and an optional colon.
	 */
	private static final Pattern ISO_8601 = Pattern.compile(
			"(\\d{4})-(\\d{2})-(\\d{2})[T ](\\d{2}):(\\d{2}):(\\d{2})(?:\\.(\\d{1,3})\\d*)?(Z|[+-]\\d{2}:?\\d{2})?");

	public static ABS_TIME toAbsTime(Calendar time) {
		ABS_TIME abs = new ABS_TIME();
		abs.year = time.get(Calendar.YEAR);
		// Calendar months count from 0 and ABS_TIME months from 1, so MONTH 0 becomes 1 for
		// January.
		abs.month = time.get(Calendar.MONTH) + 1;
		abs.day = time.get(Calendar.DAY_OF_MONTH);
		abs.hour = time.get(Calendar.HOUR_OF_DAY);
		abs.minute = time.get(Calendar.MINUTE);
		abs.second = time.get(Calendar.SECOND);
		return abs;
	}

	public static String formatCompact(Calendar time) {
		return compactFormat().format(time.getTime());
	}

	public static long parseCompactMillis(String text) {
		if (text == null) {
			return 0;
		}
		try {
			String t = text.trim();
			// Text ending in Z is read as UTC. Without the Z the pattern has no zone, so the text
			// is read in the device's default zone.
			if (t.endsWith("Z")) {
				return compactFormat().parse(t).getTime();
			}
			return new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).parse(t).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	public static String formatIso8601(Calendar time) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
		format.setTimeZone(time.getTimeZone());
		// The offset includes daylight saving at that instant. For example, -330 minutes gives abs
		// 330, 330/60 = 5 and 330%60 = 30, printed as -05:30.
		int offsetMinutes = time.getTimeZone().getOffset(time.getTimeInMillis()) / 60000;
		int abs = Math.abs(offsetMinutes);
		return format.format(time.getTime())
				+ String.format(Locale.US, "%c%02d:%02d", offsetMinutes < 0 ? '-' : '+', abs / 60, abs % 60);
	}

	public static long parseIso8601Millis(String text) {
		if (text == null) {
			return 0;
		}
		Matcher m = ISO_8601.matcher(text.trim());
		if (!m.matches()) {
			return 0;
		}
		String zone = m.group(8);
		TimeZone tz;
		if (zone == null) {
			tz = TimeZone.getDefault();
		} else if ("Z".equals(zone)) {
			tz = TimeZone.getTimeZone("UTC");
		} else {
			// Builds a GMT id from the sign and hours plus the last two digits, so +0530 and
			// +05:30 both give GMT+05:30.
			tz = TimeZone.getTimeZone("GMT" + zone.substring(0, 3) + ":" + zone.substring(zone.length() - 2));
		}
		Calendar c = Calendar.getInstance(tz);
		// clear resets every field, including milliseconds, so text without a fraction yields 0
		// ms.
		c.clear();
		c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
				Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
		String millis = m.group(7);
		if (millis != null) {
			// Pads the fraction to three digits: .5 becomes 500 ms, and .05 becomes 050, which is
			// 50 ms.
			c.set(Calendar.MILLISECOND, Integer.parseInt((millis + "00").substring(0, 3)));
		}
		return c.getTimeInMillis();
	}

	/** 23:59:59.999 of the day that holds the given time. */
	public static long endOfDay(long millis) {
		// Uses the default time zone, so the day ends at the device's local midnight.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		c.set(Calendar.MILLISECOND, 999);
		return c.getTimeInMillis();
	}

	private static SimpleDateFormat compactFormat() {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}
}
