package com.pelnezo.ivms8700.component.play;

import android.view.SurfaceView;

import com.pelnezo.ivms8700.live.bean.BaseDevice;
import com.pelnezo.ivms8700.live.bean.LocalChannel;
import com.pelnezo.ivms8700.widget.Region2;

import java.util.Calendar;

/**
 * Each operation is addressed by the SurfaceView whose player it concerns. A caller therefore
 * holds surfaces, not player objects.
 */
public interface PlayManager {
	/**
	 * Preview
	 * @param surfaceView
	 * @param device
	 * @param channel
	 */
	void startLive(SurfaceView surfaceView, BaseDevice device,
			LocalChannel channel);
	/**
	 * Playback
	 * @param surfaceView
	 * @param device
	 * @param channel
	 * @param startTime
	 * @param endTime
	 * @param isTimeline
	 */
	void startPlaybackTimeline(SurfaceView surfaceView, BaseDevice device,
			LocalChannel channel, Calendar startTime, Calendar endTime,
			boolean isTimeline);
	/**
	 * Create player
	 * @param surfaceView
	 * @param isLive
	 * @return
	 */
	PlayController createPlayer(SurfaceView surfaceView, boolean isLive);
	/**
	 * Capture a picture
	 * @param surfaceView
	 * @return
	 */
	boolean capture(SurfaceView surfaceView);
	/**
	 * Control screen-scaling
	 * @param surfaceView
	 * @param isOn
	 * @param region
	 * @param totalRegion
	 * @return
	 */
	boolean setZoomArea(SurfaceView surfaceView, boolean isOn,
			Region2 region, Region2 totalRegion);
	/**
	 * Control speed
	 * @param surfaceView
	 * @param grow
	 * @param normalSpeed
	 * @param currentSpeed
	 * @param isstop
	 * @return
	 */
	boolean setSpeed(SurfaceView surfaceView, boolean grow, int normalSpeed, int currentSpeed, boolean isstop);
	/**
	 * Control PTZ
	 * @param surfaceView
	 * @param action
	 * @param direction
	 * @param isstop
	 * @return
	 */
	boolean controlPtz(SurfaceView surfaceView, int action, int direction, boolean isstop);
	/**
	 * Start voice
	 * @param surfaceView
	 * @return
	 */
	boolean startSound(SurfaceView surfaceView);
	/**
	 * Stop voice
	 * @param surfaceView
	 * @return
	 */
	boolean stopSound(SurfaceView surfaceView);
	/**
	 * Start record
	 * @param surfaceView
	 * @return
	 */
	boolean startRecording(SurfaceView surfaceView);
	/**
	 * Stop record
	 * @param surfaceView
	 * @return
	 */
	boolean stopRecording(SurfaceView surfaceView);
	/**
	 * Whether the voice is on
	 * @param surfaceView
	 * @return
	 */
	boolean isSoundOn(SurfaceView surfaceView);
	/**
	 * Pause play
	 * @param surfaceView
	 * @return
	 */
	boolean pause(SurfaceView surfaceView);
	/**
	 * Resume play
	 * @param surfaceView
	 * @return
	 */
	boolean resume(SurfaceView surfaceView);
	/**
	 * Play faster
	 * @param surfaceView
	 * @return
	 */
	boolean fast(SurfaceView surfaceView);
	/**
	 * Play slower
	 * @param surfaceView
	 * @return
	 */
	boolean slow(SurfaceView surfaceView);

	/**
	 * Progress and record events use PlayerBase's listener types. Start, stop, error and finish
	 * events use Listener below.
	 */
	void setProgressListener(PlayerBase.OnProgressListener listener);
	void setFinishListener(Listener listener);
	void setRecordListener(PlayerBase.OnRecordListener listener);
	
	/**
	 * Every callback is given the PlayerBase it concerns, so one listener can serve several
	 * windows.
	 */
	interface Listener {
		/**
		 * errorCode is paired with a flag telling whether a specific code was given. message
		 * accompanies both.
		 */
		void onError(boolean isErrorCodeSpecified, int errorCode, String message, PlayerBase playerBase);
		void onStart(PlayerBase playerBase);
		void onStop(PlayerBase playerBase);
		void onProgress(PlayerBase playerBase);
		void onFinish(PlayerBase playerBase);
	}
}
