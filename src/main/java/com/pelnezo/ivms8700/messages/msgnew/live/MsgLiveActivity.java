/*
 * Subclass of LiveActivity that adds no behaviour of its own; onCreate only delegates to the
 * parent.
 */
package com.pelnezo.ivms8700.messages.msgnew.live;

import android.os.Bundle;

import com.pelnezo.ivms8700.live.LiveActivity;

public class MsgLiveActivity extends LiveActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
