/*
 * Plays one recorded file on a SurfaceHolder through a PlayerControl session and tracks a simple
 * state code. start sets it to 1, pause to 2, resume back to 1 and stop to 0. start keeps the file
 * name without its last underscore part, and capturePicture later uses that name to store a
 * snapshot and register it with ImageManager. When the session reports ready, the registered
 * Callback is told through onFinished. All methods that touch the session are synchronized on this
 * object.
 */
package com.pelnezo.ivms8700.component.play;

import android.view.SurfaceHolder;

import com.pelnezo.ivms8700.component.FrameData;
import com.pelnezo.ivms8700.component.PlayerControl;
import com.pelnezo.ivms8700.component.PlayerControl.ReadyCallback;
import com.pelnezo.ivms8700.component.action.SnapshotSaver;
import com.pelnezo.ivms8700.component.d.NamedSurfaceConfig;
import com.pelnezo.ivms8700.component.player.PlayerFactory;
import com.pelnezo.ivms8700.images.ImageManager;
import com.pelnezo.ivms8700.images.bean.Image;
import com.pelnezo.ivms8700.util.FilePathUtils;

import java.io.File;
import java.util.Calendar;

public class PlayerController {
	private String fileName;
	private int state = 0;
	/**
	 * Read when the session becomes ready; setting it is not synchronized with the other methods.
	 */
	private Callback callback;
	private PlayerControl session;

	public synchronized int getState() {
		return this.state;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	/**
	 * Returns false with state unchanged when mHolder is null or play fails. The session is still
	 * kept after a failed play. The ready callback is added only after play succeeds.
	 */
	public synchronized boolean start(String recordFilePath,
			SurfaceHolder mHolder) {
		boolean flag = false;
		if (mHolder != null) {
			// recordFilePath must be non-null here, since parseFileName calls lastIndexOf on it.
			parseFileName(recordFilePath);
			NamedSurfaceConfig surfaceConfig = new NamedSurfaceConfig(mHolder,
					recordFilePath);
			// Any earlier session is stopped before it is replaced, so only one session plays at a
			// time.
			if (this.session != null) {
				this.session.stop();
			}
			this.session = PlayerFactory.createPlayer(surfaceConfig);
			if (this.session.play()) {
				this.session.addReadyCallback(new ReadyCallback() {

					@Override
					public void onReady() {
						notifyCallback();
					}
				});
				this.state = 1;
				flag = true;
			}
		}
		return flag;
	}

	public synchronized void stop() {
		if (this.session != null) {
			// stop runs before pause2, and the session is dropped afterwards, so every later call
			// sees no session.
			this.session.stop();
			session.pause2();
			this.session = null;
			this.state = 0;
		}
	}

	public synchronized boolean pause() {
		boolean flag = false;

		if (this.session != null && this.session.pause()) {
			this.state = 2;
			flag = true;
		}

		return flag;
	}

	public synchronized boolean resume() {
		boolean flag = false;
		if (this.session != null && this.session.resume()) {
			this.state = 1;
			flag = true;
		}

		return flag;
	}

	public synchronized boolean isRecording() {
		return this.session == null ? false : this.session.startSound();
	}

	public synchronized boolean isAudioOn() {
		return this.session == null ? false : this.session.stopSound();
	}

	public synchronized long getDuration() {
		// Both getters return 0 when there is no session.
		return this.session == null ? 0 : this.session.getTotalTime();
	}

	public synchronized int getPosition() {
		return this.session == null ? 0 : this.session.getPlayedTime();
	}

	/**
	 * percent is a fraction of getTotalTime(). For example 0.25 of 120000 seeks to 30000.
	 * Returns false when that value is 0 or less.
	 */
	public synchronized boolean seekTo(double percent) {
		boolean flag = false;
		if (this.session != null) {
			long duration = this.session.getTotalTime();
			if (duration > 0) {
				long position = (long) (duration * percent);
				flag = this.session.seekTo(position);
			}
		}

		return flag;
	}

	public synchronized boolean capturePicture() {
		boolean flag = false;
		if (this.session != null) {
			String baseFileName = FilePathUtils.buildFileName(this.fileName);
			String jpgFilePath = FilePathUtils.getCaptureImagePath(
					baseFileName, true);
			String thumbnailFilePath = FilePathUtils.getThumbnailImagePath(
					baseFileName, true);
			FrameData frameData = this.session.getFrame();
			// The full JPEG is saved first and decides the result. The thumbnail save result is
			// ignored, so a capture can succeed without a thumbnail.
			if (frameData != null
					&& jpgFilePath != null
					&& thumbnailFilePath != null
					&& SnapshotSaver.getInstance().saveRawFrame(frameData,
							jpgFilePath)) {
				SnapshotSaver.getInstance().saveSnapshot(frameData,
						thumbnailFilePath);
				File file = new File(jpgFilePath);
				if (file.exists()) {
					// Registered as baseFileName plus ".jpg", with today's date formatted as %tF
					// (year-month-day) and the file's last-modified time.
					Image image = new Image(Image.ImageType.PICTURE,
							(new StringBuilder(String.valueOf(baseFileName)))
									.append(".jpg").toString(), jpgFilePath,
							thumbnailFilePath, String.format("%tF",
									Calendar.getInstance()), file
									.lastModified());
					ImageManager.getInstance().addImage(image);
				}
				flag = true;
			}
		}
		return flag;
	}

	private void notifyCallback() {
		if (this.callback != null) {
			this.callback.onFinished();
		}
	}

	private void parseFileName(String recordFilePath) {
		// Keeps the last path segment up to its last underscore. For example "/x/cam_01_5.mp4"
		// gives "cam_01_5.mp4", where the last underscore is at index 6, so fileName becomes
		// "cam_01".
		int beginIndex = recordFilePath.lastIndexOf(File.separator);
		if (-1 != beginIndex) {
			beginIndex++;
			String temp = recordFilePath.substring(beginIndex);
			int last = temp.lastIndexOf("_");
			// When there is no separator, or no underscore after the first character, fileName
			// keeps its earlier value, which may be null.
			if (last >= 1) {
				this.fileName = temp.substring(0, last);
			}
		}
	}

	public static interface Callback {
		public void onFinished();
	}

}
