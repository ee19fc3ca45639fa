package com.pelnezo.ivms8700.live.base;

import java.util.Locale;

/**
 * The numbers min..max for a NumberPicker, each shown through the format.
 */
public class NumberRangeAdapter {
	private final int min;
	private final int max;
	private final String format;

	public NumberRangeAdapter(int min, int max, String format) {
		this.min = min;
		this.max = max;
		this.format = format;
	}

	public int getItemsCount() {
		return max - min + 1;
	}

	public String getItem(int index) {
		return String.format(Locale.US, format, min + index);
	}
}
