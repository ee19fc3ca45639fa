package com.pelnezo.ivms8700.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class IntentUtils {

	/** Starts cls with the bundle's entries as extras. */
	public static void startActivity(Activity activity, Class<?> cls, Bundle extras) {
		Intent intent = new Intent(activity, cls);
		if (extras != null) {
			intent.putExtras(extras);
		}
		activity.startActivity(intent);
	}
}
