/*
 * Declares the controls a video player exposes: registering ready, progress and stop callbacks and
 * a stream listener, starting, pausing, resuming, seeking, speeding up, slowing down and stopping
 * playback, recording and sound, placing the display region, grabbing a frame, and reading total
 * time, played time and the last error code.
 */
package com.pelnezo.ivms8700.component;

import com.pelnezo.ivms8700.component.d.a.ScreenRect;
import com.pelnezo.ivms8700.component.record.RecordApi.RecordCallback;

public interface PlayerControl {
	
	public interface ReadyCallback {
		void onReady();
	}
	
	public interface ProgressCallback {
		void onProgress(long current);
	}
	
	public interface StopCallback {
		void onStop();
	}
	
	void addReadyCallback(ReadyCallback l);
	
	void addProgressCallback(ProgressCallback l);
	
	void addStopCallback(StopCallback l);
	
	void setStreamListener(RecordCallback l);
	
	boolean play();
	
	boolean startRecording(String ip, String token);
	
	boolean setDisplayRegion(boolean isMain, ScreenRect main, ScreenRect small);
	
	boolean ptzControl(boolean isMain, int scale, int bitrate, boolean sound);
	
	boolean ptzPresetControl(int flag, int displayType, boolean mixAudio);
	
	boolean seekTo(long timestamp);
	
	void stop();
	
	void pause2();

	boolean startSound();
	
	boolean isSoundOn();

	boolean stopSound();

	FrameData getFrame();

	boolean stopRecording();
	
	boolean pause();
	
	boolean resume();
	
	boolean fast();
	
	boolean slow();

	long getTotalTime();
	
	int getPlayedTime();
	
	int getErrorCode();

}
