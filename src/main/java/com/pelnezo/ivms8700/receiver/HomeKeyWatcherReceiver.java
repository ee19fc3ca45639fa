package com.pelnezo.ivms8700.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelnezo.ivms8700.util.PatternLockUtils;

/** Home or recent-apps key: the gesture lock is due when the app comes back. */
public class HomeKeyWatcherReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String reason = intent.getStringExtra("reason");
		if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())
				&& ("homekey".equals(reason) || "recentapps".equals(reason))) {
			PatternLockUtils.lockRequested = true;
			PatternLockUtils.checkPending = true;
		}
	}
}
