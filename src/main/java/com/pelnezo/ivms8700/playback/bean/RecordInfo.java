/*
 * Simple XML binding for the result of a record query: query type, a received-all flag, the
 * segment count, a query uuid, one play URL for the whole segment list, the segments themselves
 * and an error code. Each field reads the element whose name matches it exactly, case included, so
 * renaming a field such as queryuuid or bRecvAll changes which XML element is read. SegmentList is
 * read as a wrapped list of RecordSegment entries. All elements are optional, so missing numbers
 * stay 0 and missing strings and the list stay null.
 */
package com.pelnezo.ivms8700.playback.bean;

import java.util.LinkedList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class RecordInfo {
	// 查询类型
	@Element(required = false)
	private int QueryType;
	// 查询结果是否已经全部收到标志
	@Element(required = false)
	private int bRecvAll;
	// 查询结果段数
	@Element(required = false)
	private int SegmentCount;
	// uuid查询索引
	@Element(required = false)
	private String queryuuid;
	// 录像列表播放地址
	@Element(required = false)
	private String SegmentListPlayUrl;
	// 录像片段列表
	@ElementList(required = false)
	private LinkedList<RecordSegment> SegmentList;
	// 错误码
	@Element(required = false)
	private String ErrorCode;

	public int getQueryType() {
		return QueryType;
	}

	public void setQueryType(int queryType) {
		QueryType = queryType;
	}

	public int getbRecvAll() {
		return bRecvAll;
	}

	public void setbRecvAll(int bRecvAll) {
		this.bRecvAll = bRecvAll;
	}

	public int getSegmentCount() {
		return SegmentCount;
	}

	public void setSegmentCount(int segmentCount) {
		SegmentCount = segmentCount;
	}

	public String getSegmentListPlayUrl() {
		return SegmentListPlayUrl;
	}

	public void setSegmentListPlayUrl(String segmentListPlayUrl) {
		SegmentListPlayUrl = segmentListPlayUrl;
	}

	/**
	 * Returns the parsed list itself; it is null when the reply had no SegmentList element, so
	 * callers must check before iterating.
	 */
	public LinkedList<RecordSegment> getSegmentList() {
		return SegmentList;
	}

	public void setSegmentList(LinkedList<RecordSegment> segmentList) {
		SegmentList = segmentList;
	}

	public String getQueryuuid() {
		return queryuuid;
	}

	public void setQueryuuid(String queryuuid) {
		this.queryuuid = queryuuid;
	}

	public String getErrorCode() {
		return ErrorCode;
	}

	public void setErrorCode(String errorCode) {
		ErrorCode = errorCode;
	}

}
