package com.pelnezo.ivms8700.widget;

import android.view.View;

/**
 * Reads a text out through the accessibility service, where one is on.
 */
public class AccessibilityUtils {

	public static void announceText(View view, CharSequence text) {
		view.announceForAccessibility(text);
	}
}
