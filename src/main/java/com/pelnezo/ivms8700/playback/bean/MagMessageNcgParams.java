/*
 * Simple XML reads BComplete and the Message elements sitting directly under this root. BComplete
 * is 0 when absent, and getMessages can return null when no Message appears.
 */
package com.pelnezo.ivms8700.playback.bean;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * 级联录像查询返回内容: 每个Message为一段录像
 */
@Root
public class MagMessageNcgParams {
	// 查询结果是否完整
	@Element(required = false)
	private int BComplete;
	@ElementList(inline = true, entry = "Message", required = false)
	private List<Message> Messages;

	public int getBComplete() {
		return BComplete;
	}

	public List<Message> getMessages() {
		return Messages;
	}
}
