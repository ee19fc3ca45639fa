package com.pelnezo.ivms8700.widget;

import android.content.Context;
import android.widget.Toast;

/**
 * A short toast of a string resource.
 */
public class CustomToast {

	public static void show(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}
}
