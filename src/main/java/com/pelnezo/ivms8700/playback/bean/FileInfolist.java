/*
 * Simple XML reads one optional Item element; getItem returns null when the reply has none.
 */
package com.pelnezo.ivms8700.playback.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class FileInfolist {
	@Element(required = false)
	private MagMessageNcgItem Item;

	public MagMessageNcgItem getItem() {
		return Item;
	}
}
