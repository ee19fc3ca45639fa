package com.pelnezo.ivms8700.widget;

import android.content.Context;
import android.widget.Toast;

/**
 * A toast of a text or a string resource for the given duration.
 */
public class MessageToast {

	public static void show(Context context, int resId, int duration) {
		Toast.makeText(context, resId, duration).show();
	}

	public static void show(Context context, String text, int duration) {
		Toast.makeText(context, text, duration).show();
	}
}
