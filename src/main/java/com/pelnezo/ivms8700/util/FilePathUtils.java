package com.pelnezo.ivms8700.util;

import java.io.File;

/**
 * Where snapshots, thumbnails and recordings are stored: one folder per kind under external
 * storage, one sub-folder per day. With createDir set, a missing folder is made; null is returned
 * when it cannot be.
 */
public class FilePathUtils {
	public static final String CAPTURE_DIR = "ivms8700/Picture";
	public static final String THUMBNAIL_DIR = "ivms8700/Thumbnail";
	public static final String RECORD_DIR = "ivms8700/Record";

	/** name + "_" + a time stamp to the millisecond. */
	public static String buildFileName(String name) {
		return name + "_" + Logger.formatCurrentTime("yyyyMMddHHmmssSSS");
	}

	public static String getCaptureImagePath(String baseName, boolean createDir) {
		return filePath(CAPTURE_DIR, baseName + ".jpg", createDir);
	}

	public static String getThumbnailImagePath(String baseName, boolean createDir) {
		return filePath(THUMBNAIL_DIR, baseName + ".jpg", createDir);
	}

	public static String getRecordVideoPath(String baseName, boolean createDir) {
		return filePath(RECORD_DIR, baseName + ".mp4", createDir);
	}

	public static String getTodayRecordDir() {
		return todayDir(RECORD_DIR).getAbsolutePath();
	}

	private static File todayDir(String kind) {
		String day = Logger.formatCurrentTime(DateFormatType.DD.getPattern());
		return new File(new File(StorageUtil.getExternalStorageDir(), kind), day);
	}

	private static String filePath(String kind, String fileName, boolean createDir) {
		File dir = todayDir(kind);
		if (createDir && !dir.exists() && !dir.mkdirs()) {
			return null;
		}
		return new File(dir, fileName).getAbsolutePath();
	}
}
