/*
 * Wraps one playback session for a surface, device and channel. Callers read the shared
 * ErrorMessages singleton after a false result. The constructor builds four engine-facing
 * callbacks: ready, progress, record and stop. Each forwards its event to the matching listener by
 * posting to the given handler, so listeners run on the handler's thread and are read when the
 * event fires. Nothing in this class assigns session, so every operation depends on it having been
 * set elsewhere first.
 */
package com.pelnezo.ivms8700.component.play;

import android.os.Handler;
import android.view.SurfaceView;

import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.component.FrameData;
import com.pelnezo.ivms8700.component.PlayerControl;
import com.pelnezo.ivms8700.component.PlayerControl.ProgressCallback;
import com.pelnezo.ivms8700.component.PlayerControl.ReadyCallback;
import com.pelnezo.ivms8700.component.PlayerControl.StopCallback;
import com.pelnezo.ivms8700.component.action.SnapshotSaver;
import com.pelnezo.ivms8700.component.b.ErrorMessages;
import com.pelnezo.ivms8700.component.d.a.ScreenRect;
import com.pelnezo.ivms8700.component.record.RecordApi.RecordCallback;
import com.pelnezo.ivms8700.live.bean.BaseChannel;
import com.pelnezo.ivms8700.live.bean.BaseDevice;
import com.pelnezo.ivms8700.live.bean.LocalVideo;
import com.pelnezo.ivms8700.settings.AppSettings;
import com.pelnezo.ivms8700.util.FilePathUtils;
import com.pelnezo.ivms8700.util.NetworkUtil;
import com.pelnezo.ivms8700.widget.Region2;

import java.util.Calendar;

/**
 * Base for one player bound to a surface, device and channel. It wraps a PlayerControl session.
 * Operations without a session return false and set error 5607. Other session failures report
 * session.getErrorCode() as the error code.
 */
public abstract class PlayerBase {
	protected PlayerControl session;
	protected BaseDevice device = null;
	protected BaseChannel channel = null;
	/**
	 * Given to the session as its stream listener once recording starts; it supplies record file
	 * paths and reports low storage.
	 */
	protected RecordCallback deviceCallback = null;
	protected boolean stopped = false;
	protected ReadyCallback finishCallback = null;
	private OnCompleteListener completeListener = null;
	protected ProgressCallback progressCallback = null;
	protected StopCallback stopCallback = null;
	private OnStopListener stopListener = null;
	private OnRecordListener recordListener = null;
	private OnProgressListener progressListener = null;
	/**
	 * Both calendars are created at construction time and are final, so they can be updated in
	 * place but never replaced.
	 */
	protected final Calendar startCalendar = Calendar.getInstance();
	protected final Calendar endCalendar = Calendar.getInstance();
	/**
	 * Starts true, and nothing in this class changes it.
	 */
	protected boolean active = true;

	/**
	 * Must be non-null whenever a listener is set, because every callback posts through it.
	 */
	protected Handler handler = null;
	private SurfaceView surfaceView;
	public SurfaceView getSurfaceView() {
		return surfaceView;
	}

	public PlayerBase(SurfaceView surfaceView, BaseDevice device,
			BaseChannel channel, Handler handler) {
		this.surfaceView = surfaceView;
		this.device = device;
		this.channel = channel;
		this.handler = handler;
		// The callbacks are built before any listener is set; they read the listener fields only
		// when an event arrives.
		initCallbacks();
	}

	public BaseDevice getDevice() {
		return this.device;
	}

	public BaseChannel getChannel() {
		return this.channel;
	}

	public boolean capture() {
		boolean flag = false;
		if (this.session == null) {
			ErrorMessages.getInstance().setErrorCode(5607);
		} else {
			// The file name comes from the device name, so device must be set for a capture.
			String baseFileName = FilePathUtils
					.buildFileName(this.device.getName());
			String jpgFilePath = FilePathUtils.getCaptureImagePath(
					baseFileName, true);
			String thumbnailFilePath = FilePathUtils.getThumbnailImagePath(
					baseFileName, true);
			FrameData frameData = this.session.getFrame();
			// The thumbnail is written first, and the full JPEG is saved only when that succeeds.
			// The result reflects only the JPEG save, so a failed thumbnail also returns false.
			if (frameData != null
					&& jpgFilePath != null
					&& SnapshotSaver.getInstance().saveSnapshot(frameData,
							thumbnailFilePath)) {
				flag = SnapshotSaver.getInstance().saveRawFrame(frameData,
						jpgFilePath);
			}

		}

		return flag;
	}

	public boolean startRecording() {
		boolean flag = false;
		if (this.session == null) {
			ErrorMessages.getInstance().setErrorCode(5607);
		} else {
			String baseFileName = FilePathUtils
					.buildFileName(this.device.getName());
			String recordFilePath = FilePathUtils.getRecordVideoPath(
					baseFileName, true);
			String jpgFilePath = FilePathUtils.getThumbnailImagePath(
					baseFileName, true);
			// The password comes from the device, and login failure reports the session's error
			// through getErrorCode().
			if (!this.session.startRecording(recordFilePath, this.device.getPassword())) {
				ErrorMessages.getInstance().setErrorCode(
						this.session.getErrorCode());
			} else {
				// The stream listener is attached only after the session has started recording.
				this.session.setStreamListener(this.deviceCallback);
				// With decoding on, no thumbnail is taken and success is immediate. Otherwise a
				// frame is saved as the recording's thumbnail.
				if (AppSettings.getInstance().isDecode()) {
					flag = true;
				} else {
					FrameData frameData = this.session.getFrame();
					if (frameData == null) {
						ErrorMessages.getInstance().setErrorCode(
								this.session.getErrorCode());
						// Recording is stopped on each failure path, so a false result never
						// leaves a recording running; 5503 marks a thumbnail that could not be
						// saved.
						this.session.stopRecording();
					} else if (!SnapshotSaver.getInstance().saveSnapshotSilently(
							frameData, jpgFilePath)) {
						ErrorMessages.getInstance().setErrorCode(5503);
						this.session.stopRecording();
					} else {
						flag = true;
					}
				}
			}
		}

		return flag;
	}

	public boolean stopRecording() {
		boolean flag = false;
		if (this.session == null) {
			ErrorMessages.getInstance().setErrorCode(5607);
		} else if (!this.session.stopRecording()) {
			ErrorMessages.getInstance().setErrorCode(
					this.session.getErrorCode());
		} else {
			flag = true;
		}

		return flag;
	}

	public boolean checkPlayable() {
		boolean flag = false;
		// The network is checked first, so with no network the result is 5600 even for a device
		// that would fail the next check.
		if (!NetworkUtil.isNetworkAvailable(MyApplication.getInstance()
				.getBaseContext())) {
			ErrorMessages.getInstance().setErrorCode(5600);
			flag = false;
		} else if (((LocalVideo) this.device).getExtraSupport() == 3) {
			ErrorMessages.getInstance().setErrorCode(5610);
			flag = false;
		} else {
			flag = true;
		}

		return flag;
	}

	public void resetState() {
		// A null channel is skipped, so resetting before a channel is bound does nothing.
		if (this.channel != null) {
			this.channel.setPlaying(false);
			this.channel.setRecording(false);
		}
	}

	public boolean pause() {
		boolean flag = false;
		if (this.session == null) {
			ErrorMessages.getInstance().setErrorCode(5607);
		} else if (!this.session.pause()) {
			ErrorMessages.getInstance().setErrorCode(
					this.session.getErrorCode());
		} else {
			flag = true;
		}

		return flag;
	}

	public boolean resume() {
		boolean flag = false;
		if (this.session == null) {
			ErrorMessages.getInstance().setErrorCode(5607);
		} else if (!this.session.resume()) {
			ErrorMessages.getInstance().setErrorCode(
					this.session.getErrorCode());
		} else {
			flag = true;
		}

		return flag;
	}

	public boolean fast() {
		boolean flag = false;
		if (this.session == null) {
			ErrorMessages.getInstance().setErrorCode(5607);
		} else if (!this.session.fast()) {
			ErrorMessages.getInstance().setErrorCode(
					this.session.getErrorCode());
		} else {
			flag = true;
		}
		return flag;
	}

	public boolean slow() {
		boolean flag = false;
		if (this.session == null) {
			ErrorMessages.getInstance().setErrorCode(5607);
		} else if (!this.session.slow()) {
			ErrorMessages.getInstance().setErrorCode(
					this.session.getErrorCode());
		} else {
			flag = true;
		}

		return flag;
	}

	public boolean startSound() {
		boolean flag = false;
		if (this.session == null) {
			ErrorMessages.getInstance().setErrorCode(5607);
		} else if (!this.session.startSound()) {
			ErrorMessages.getInstance().setErrorCode(
					this.session.getErrorCode());
		} else {
			flag = true;
		}
		return flag;
	}

	public boolean isSoundOn() {
		boolean flag = false;
		if (this.session == null) {
			ErrorMessages.getInstance().setErrorCode(5607);
			flag = false;
		} else {
			// Returns the session's isSoundOn() result. With no session it returns false and sets
			// error 5607.
			flag = this.session.isSoundOn();
		}

		return flag;
	}

	public boolean stopSound() {
		boolean flag = false;
		if (this.session == null) {
			ErrorMessages.getInstance().setErrorCode(5607);
		} else if (!this.session.stopSound()) {
			ErrorMessages.getInstance().setErrorCode(
					this.session.getErrorCode());
		} else {
			flag = true;
		}

		return flag;
	}

	public void markStopped() {
		// Only sets the flag; it does not stop the session.
		this.stopped = true;
	}

	public boolean isStopped() {
		return this.stopped;
	}

	public boolean isActive() {
		return this.active;
	}

	public abstract boolean moveDirection(int action, int command, boolean isstop);

	public abstract boolean setVolume(boolean flag, int intNum, int command,
			boolean isstop);

	public boolean setZoomArea(boolean flag, Region2 originalRegion,
			Region2 zoomRegion) {
		boolean flag1 = false;
		// Unlike the other operations, a missing session here returns false without setting an
		// error code.
		if (this.session != null) {
			if (flag) {
				// Each Region2 is copied edge by edge into a ScreenRect. Switching zoom off passes
				// null for both rectangles.
				ScreenRect originalRect = new ScreenRect(
						originalRegion.getLeft(), originalRegion.getTop(),
						originalRegion.getRight(), originalRegion.getBottom());
				ScreenRect zoomRect = new ScreenRect(
						zoomRegion.getLeft(), zoomRegion.getTop(),
						zoomRegion.getRight(), zoomRegion.getBottom());
				flag1 = this.session.setDisplayRegion(flag, originalRect, zoomRect);
			} else {
				flag1 = this.session.setDisplayRegion(flag, null, null);
			}
		} else {
			flag1 = false;
		}

		return flag1;
	}

	public void setProgressListener(OnProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	public void setRecordListener(OnRecordListener recordListener) {
		this.recordListener = recordListener;
	}

	public void setCompleteListener(OnCompleteListener completeListener) {
		this.completeListener = completeListener;
	}

	public void setStopListener(OnStopListener stopListener) {
		this.stopListener = stopListener;
	}

	private void initCallbacks() {
		this.finishCallback = new ReadyCallback() {
			@Override
			public void onReady() {
				if (PlayerBase.this.completeListener != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							PlayerBase.this.completeListener
									.onComplete(PlayerBase.this);
						}
					});
				}
			}
		};
 
		this.progressCallback = new ProgressCallback() {

			@Override
			public void onProgress(final long timestamp) {
				if (progressListener != null) {
					// The timestamp is stored on the channel before the post, so the listener can
					// read it from the channel on the handler thread. It is stored only when a
					// listener is set.
					PlayerBase.this.getChannel()
							.setCurrentPlaybackTime(timestamp);
					PlayerBase.this.handler.post(new Runnable() {

						@Override
						public void run() {
							progressListener.onProgress(PlayerBase.this);
						}
					});
				}

			}
		};
		this.deviceCallback = new RecordCallback() {

			@Override
			public String getFilePath() {
				String fileName = "";
				// Builds new paths on each call, so each recording gets its own name from the
				// device name.
				String baseFileName = FilePathUtils
						.buildFileName(PlayerBase.this.device.getName());
				String recordFilePath = FilePathUtils.getRecordVideoPath(
						baseFileName, true);
				String jpgFilePath = FilePathUtils.getThumbnailImagePath(
						baseFileName, true);

				FrameData frameData = PlayerBase.this.session.getFrame();
				boolean flag;
				if (frameData != null) {
					flag = SnapshotSaver.getInstance().saveSnapshot(frameData,
							jpgFilePath);
				} else {
					flag = false;
				}

				// Returns null when no frame is available or the thumbnail cannot be saved;
				// otherwise it returns the record path built above.
				if (!flag) {
					fileName = null;
				} else {
					fileName = recordFilePath;
				}

				return fileName;
			}

			@Override
			public void onStorageLow() {
				// With no record listener the low-storage event is dropped.
				if (recordListener != null) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							recordListener.onRecord(PlayerBase.this);
						}

					});
				}
			}
		};

		stopCallback = new StopCallback() {
			@Override
			public void onStop() {
				if (PlayerBase.this.stopListener != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							PlayerBase.this.stopListener
									.onStop(PlayerBase.this);
						}
					});
				}
			}
		};
	}

	public static  interface OnStopListener {
		public void onStop(PlayerBase playerBase);
	}

	public static  interface OnRecordListener {
		public void onRecord(PlayerBase playerBase);
	}

	public static  interface OnProgressListener {
		public void onProgress(PlayerBase playback);
	}

	public static  interface OnCompleteListener {
		public void onComplete(PlayerBase playerBase);
	}
}
