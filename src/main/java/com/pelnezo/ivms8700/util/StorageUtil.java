/*
 * Reports on the primary external storage: its directory, the free space usable by the app, and
 * whether it is mounted.
 */
package com.pelnezo.ivms8700.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StorageUtil {
	public static File getExternalStorageDir() {
		return Environment.getExternalStorageDirectory();
	}

	public static long getAvailableSize() {
		StatFs statfs = new StatFs(Environment.getExternalStorageDirectory().getPath());
		long blockSize = statfs.getBlockSize();
		long blocks = statfs.getAvailableBlocks();
		// Both factors are long, so the product cannot overflow int: 1,000,000 blocks of 4096
		// bytes give 4,096,000,000 bytes.
		long availableSize = blocks * blockSize;
		return availableSize;
	}

	public static boolean isStorageMounted() {
		// The result is true only when the state string is "mounted"; each later check reads the
		// state again and can only clear the flag.
		boolean isMounted = true;
		boolean mExternalStorageAvailable = Environment.getExternalStorageState().equals("mounted");
		if (!mExternalStorageAvailable) {
			isMounted = false;
		}
		boolean ro = Environment.getExternalStorageState().equals("checking");
		if (ro) {
			isMounted = false;
		}
		boolean ro1 = Environment.getExternalStorageState().equals("nofs");
		if (ro1) {
			isMounted = false;
		}
		boolean ro2 = Environment.getExternalStorageState().equals("removed");
		if (ro2) {
			isMounted = false;
		}

		boolean ro3 = Environment.getExternalStorageState().equals("unmounted");
		if (ro3) {
			isMounted = false;
		}
		boolean ro4 = Environment.getExternalStorageState().equals("shared");
		if (ro4) {
			isMounted = false;
		}
		return isMounted;
	}
}
