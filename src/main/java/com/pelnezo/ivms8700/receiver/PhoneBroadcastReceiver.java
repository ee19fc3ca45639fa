/*
 * Reacts to phone broadcasts. An outgoing-call intent is recognised by its action. Every other
 * intent is treated as a call state change, and the state is read from TelephonyManager rather
 * than from the intent. While the phone rings, it re-sends a com.pelnezo.ivms8700.phone_state
 * broadcast.
 */
package com.pelnezo.ivms8700.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * 打电话广播接收器
 */
public class PhoneBroadcastReceiver extends BroadcastReceiver {
	private boolean outgoingCall = false;

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction()
				.equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
			outgoingCall = false;
			String phoneNumber = intent
					.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		} else {
			// 电话状态变化
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			switch (tm.getCallState()) {
			// 挂断状态
			case TelephonyManager.CALL_STATE_IDLE:
				if (outgoingCall) {

				} else {

				}
				break;
			// 响铃
			case TelephonyManager.CALL_STATE_RINGING:
				// The re-sent intent carries only an action and no extras, so receivers learn
				// nothing more than that the phone rang.
				context.sendBroadcast(new Intent("com.pelnezo.ivms8700.phone_state"));
				break;
			// 通话中
			case TelephonyManager.CALL_STATE_OFFHOOK:
				if (outgoingCall) {

				} else {

				}
				break;
			}

		}

	}

}
