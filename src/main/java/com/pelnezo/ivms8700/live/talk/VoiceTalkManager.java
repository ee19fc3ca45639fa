package com.pelnezo.ivms8700.live.talk;

import android.os.Handler;

import com.dalsabex.mcrsdk.talk.TalkClientSDK;

/**
 * Runs one voice talk at a time over the talk SDK and reports to the handler: 1204 starting,
 * 1200 started, 1201 start failed, 1202 stopped, 1203 stop failed.
 */
public class VoiceTalkManager {
	private final Handler handler;
	private int talkHandle = -1;

	public VoiceTalkManager(Handler handler) {
		this.handler = handler;
	}

	/**
	 * The SDK reports the result of the start later, from its own thread.
	 */
	public synchronized boolean start(VoiceTalkParams params, int talkType) {
		if (talkHandle == -1 && params != null) {
			handler.sendEmptyMessage(1204);
			talkHandle = TalkClientSDK.startTalk(params.address, params.port, params.indexCode,
					params.channelId, params.sessionId, talkType, new TalkClientSDK.TalkCallback() {
						@Override
						public void onTalkStarted(int handle, boolean success) {
							synchronized (VoiceTalkManager.this) {
								if (!success && talkHandle == handle) {
									talkHandle = -1;
								}
							}
							handler.sendEmptyMessage(success ? 1200 : 1201);
						}
					});
		}
		if (talkHandle == -1) {
			handler.sendEmptyMessage(1201);
			return false;
		}
		return true;
	}

	public synchronized void stop() {
		if (talkHandle != -1 && !TalkClientSDK.stopTalk(talkHandle)) {
			handler.sendEmptyMessage(1203);
			return;
		}
		talkHandle = -1;
		handler.sendEmptyMessage(1202);
	}
}
