/*
 * Simple XML binding for one recorded segment: begin and end time strings, record type, media data
 * length, a lock flag and the segment's own play URL. All elements are optional, so missing
 * numbers read as 0 and missing strings as null.
 */
package com.pelnezo.ivms8700.playback.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class RecordSegment {
	// 录像开始时间
	@Element(required = false)
	private String BeginTime;
	// 录像结束时间
	@Element(required = false)
	private String EndTime;
	// 录像类型
	@Element(required = false)
	private int RecordType;
	// 录像大小
	@Element(required = false)
	private long MediaDataLen;
	// 锁定标识
	@Element(required = false)
	private int IsLocked;
	// 录像播放地址
	@Element(required = false)
	private String PlayURL;

	public String getBeginTime() {
		return BeginTime;
	}

	public void setBeginTime(String beginTime) {
		BeginTime = beginTime;
	}

	public String getEndTime() {
		return EndTime;
	}

	public void setEndTime(String endTime) {
		EndTime = endTime;
	}

	public int getRecordType() {
		return RecordType;
	}

	public void setRecordType(int recordType) {
		RecordType = recordType;
	}

	/**
	 * MediaDataLen is a long, so values above 2147483647 parse without overflowing.
	 */
	public long getMediaDataLen() {
		return MediaDataLen;
	}

	public void setMediaDataLen(long mediaDataLen) {
		MediaDataLen = mediaDataLen;
	}

	public int getIsLocked() {
		return IsLocked;
	}

	public void setIsLocked(int isLocked) {
		IsLocked = isLocked;
	}

	public String getPlayURL() {
		return PlayURL;
	}

	public void setPlayURL(String playURL) {
		PlayURL = playURL;
	}

}
