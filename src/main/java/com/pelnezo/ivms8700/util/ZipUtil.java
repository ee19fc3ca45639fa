/*
 * Writes a list of files and directories into one zip archive. zipFiles opens a single buffered
 * ZipOutputStream and closes it in a finally block. addToZip recurses through directories,
 * building entry names from the parent path and the file name. Only regular files become entries,
 * so empty directories leave no trace in the archive.
 */
package com.pelnezo.ivms8700.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 文件压缩类
 * 
 */
public class ZipUtil {

	/**
	 * 把文件列表(filelist)中的文件或目录 压缩后保存为指定文件(zipFile)中
	 * 
	 * @param filelist
	 *            - 原始文件及文件夹列表
	 * @param zipFile
	 *            - 压缩文件
	 * 
	 */
	public static void zipFiles(Collection<File> filelist, File zipFile) throws IOException {

		ZipOutputStream zout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile), 1024 * 1024));

		try {
			for (File file : filelist) {
				// Top-level items start with an empty path, so their entry name is just the file
				// name.
				addToZip(file, zout, "");
			}
		} finally {
			zout.close();
		}
	}

	private static void addToZip(File file, ZipOutputStream zout, String path) throws IOException {
		if (file == null || zout == null || path == null) {
			Logger.error("ZipUtil", "zipFile param is null");
			return;
		}
		// The separator is added only under a non-blank parent, e.g. "logs" + separator + "a.txt".
		String pathname = path + (path.trim().length() == 0 ? "" : File.separator) + file.getName();
		
		if (file.isDirectory()) {
			File[] fileList = file.listFiles();
			// An unreadable directory is logged and skipped; the rest of the archive continues.
			if (fileList == null) {
				Logger.error("ZipUtil", "fileList = null");
				return;
			}
			for (File cFile : fileList) {
				addToZip(cFile, zout, pathname);
			}
		} else {
			byte[] buffer = new byte[1024 * 1024];
			BufferedInputStream zin = null;
			try {
				zin = new BufferedInputStream(new FileInputStream(file), 1024 * 1024);
				zout.putNextEntry(new ZipEntry(pathname));
				// 把输入流的内容写到输出流
				int len;
				while ((len = zin.read(buffer)) != -1) {
					zout.write(buffer, 0, len);
				}
			} finally {
				if (zin != null) {
					zin.close();
				}

				// The entry is closed even when reading fails, so the stream is ready for the next
				// putNextEntry.
				zout.flush();
				zout.closeEntry();
			}
		}

	}

}
