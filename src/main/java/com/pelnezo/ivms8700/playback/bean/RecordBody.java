/*
 * Simple XML binding for the body of a record query reply: a BComplete flag and a nested
 * QueryResult element parsed into a RecordInfo. Absent elements leave 0 and null.
 */
package com.pelnezo.ivms8700.playback.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * 播放录像 - 录像查询返回内容
 */
@Root
public class RecordBody {
	// 查询结果是否完整
	@Element(required = false)
	private int BComplete;
	// 查询结果信息
	@Element(required = false)
	private RecordInfo QueryResult;

	public int getBComplete() {
		return BComplete;
	}

	public void setBComplete(int bComplete) {
		BComplete = bComplete;
	}

	public RecordInfo getQueryResult() {
		return QueryResult;
	}

	public void setQueryResult(RecordInfo queryResult) {
		QueryResult = queryResult;
	}

}
