/*
 * Simple XML binding for one item holding a name, begin and end time strings and a record type.
 * Each field binds to the element whose name matches it exactly. Every element is optional, so a
 * missing one leaves its string null and RecordType at 0.
 */
package com.pelnezo.ivms8700.playback.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class MagMessageNcgItem {
	// 名称
	@Element(required = false)
	private String Name;
	// 开始时间
	@Element(required = false)
	private String BeginTime;
	// 结束时间
	@Element(required = false)
	private String EndTime;
	// 录像类型
	@Element(required = false)
	private int RecordType;

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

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

}
