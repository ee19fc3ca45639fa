/*
 * One recording entry; Simple XML reads its optional Pack element, which is null when absent.
 */
package com.pelnezo.ivms8700.playback.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class Message {
	@Element(required = false)
	private Pack Pack;

	public Pack getPack() {
		return Pack;
	}
}
