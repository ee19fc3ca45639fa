/*
 * Simple XML binding for a playback file node; its one optional child element, named FileInfolist
 * after the field, maps to a FileInfolist object or stays null.
 */
package com.pelnezo.ivms8700.playback.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * 播放录像 - 文件节点
 */
@Root
public class File {
	// 文件信息列表
	@Element(required = false)
	private FileInfolist FileInfolist;

	public FileInfolist getFileInfolist() {
		return FileInfolist;
	}

	public void setFileInfolist(FileInfolist fileInfolist) {
		FileInfolist = fileInfolist;
	}

}
