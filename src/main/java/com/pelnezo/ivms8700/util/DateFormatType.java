package com.pelnezo.ivms8700.util;

/** Date patterns for formatting, e.g. Logger.formatCurrentTime. */
public enum DateFormatType {
	DD("yyyy-MM-dd");

	private final String pattern;

	DateFormatType(String pattern) {
		this.pattern = pattern;
	}

	public String getPattern() {
		return pattern;
	}
}
