/*
 * Writes video frames to storage through one lazily created shared instance, either as an 88x72
 * JPEG thumbnail or as the raw frame bytes. Each save checks that storage is mounted with more
 * than 268435456 available, creates the file if needed and writes it. A failed write deletes the
 * file; a successful one records the path. The toasting variants report missing or low storage to
 * the user, while the silent one just returns false.
 */
package com.pelnezo.ivms8700.component.action;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.component.FrameData;
import com.pelnezo.ivms8700.util.StorageUtil;
import com.pelnezo.ivms8700.util.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SnapshotSaver {

	private static SnapshotSaver instance;

	/**
	 * Path of the last successful JPEG save; a failed save leaves it unchanged.
	 */
	private String jpegPath;

	/**
	 * Path of the last successful raw save; a failed save leaves it unchanged.
	 */
	private String rawPath;

	private SnapshotSaver() {
	}

	public synchronized static SnapshotSaver getInstance() {
		if (instance == null) {
			instance = new SnapshotSaver();
		}

		return instance;
	}

	public boolean saveSnapshot(FrameData frame, String path) {
		if (checkStorageAvailable() == false) {
			return false;
		}

		File file = createFile(path);
		if (file == null) {
			return false;
		}

		// If decoding yields null, compress throws inside the try, so the file is deleted and
		// false is returned.
		Bitmap bitmap = decodeScaledBitmap(frame.data, frame.length, frame.width, frame.height);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			bitmap.compress(CompressFormat.JPEG, 100, fos);
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();

			// Removes the partly written file so no truncated image is left behind.
			file.delete();
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		this.jpegPath = path;

		return true;
	}
	
	// Same as saveSnapshot, but shows no toast when storage is unavailable.
	public boolean saveSnapshotSilently(FrameData frame, String path) {
		if (!hasStorageSpace()) {
			return false;
		}

		File file = createFile(path);
		if (file == null) {
			return false;
		}

		Bitmap bitmap = decodeScaledBitmap(frame.data, frame.length, frame.width, frame.height);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			bitmap.compress(CompressFormat.JPEG, 100, fos);
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();

			file.delete();
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		this.jpegPath = path;

		return true;
	}

	public boolean saveRawFrame(FrameData frame, String path) {
		if (checkStorageAvailable() == false) {
			return false;
		}

		File file = createFile(path);
		if (file == null) {
			return false;
		}

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			// Only the first frame.length bytes of the buffer are written.
			fos.write(frame.data, 0, frame.length);
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();

			file.delete();
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		this.rawPath = path;

		return true;
	}

	private boolean checkStorageAvailable() {
		if (!StorageUtil.isStorageMounted()) {
			ToastUtil.showLongToast(MyApplication.getInstance().getApplicationContext(), MyApplication
					.getInstance().getApplicationContext().getString(R.string.sd_disable));
			return false;
		}

		long availableSize = StorageUtil.getAvailableSize();
		// The limit is 256 × 1024 × 1024; an amount exactly equal to it is also refused.
		if (availableSize <= 268435456) {
			ToastUtil.showLongToast(MyApplication.getInstance().getApplicationContext(), MyApplication
					.getInstance().getApplicationContext().getString(R.string.sd_insufficientspace));
			return false;
		}

		return true;
	}
	
	private boolean hasStorageSpace() {
		if (!StorageUtil.isStorageMounted()) {
			return false;
		}
		
		long availableSize = StorageUtil.getAvailableSize();
		if (availableSize <= 268435456) {
			return false;
		}
		
		return true;
	}

	private File createFile(String path) {

		File file = new File(path);
		// An existing file is reused, and the stream opened later overwrites its contents.
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				file = null;
			}
		}

		return file;
	}

	// Decodes the frame and scales it to an 88x72 thumbnail.
	private Bitmap decodeScaledBitmap(byte[] data, int length, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Picks a sample size near the square root of the area ratio to 88x72. For 1280x720:
		// 921600 / 6336 = 145 by integer division, sqrt gives 12.04, minus 0.5 gives 11.54, and
		// the cast gives 11. An 88x72 frame gives 0, which BitmapFactory treats as 1.
		int sampleSize = (int) (Math.abs(Math.sqrt(width * height / (88 * 72)) - 0.5));
		options.inSampleSize = sampleSize;

		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, length, options);

		if (bitmap == null) {
			return null;
		}
		// Forces exactly 88x72 with filtering, whatever the source aspect ratio.
		bitmap = Bitmap.createScaledBitmap(bitmap, 88, 72, true);
		return bitmap;
	}
}
