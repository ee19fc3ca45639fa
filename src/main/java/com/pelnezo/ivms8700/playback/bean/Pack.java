/*
 * Simple XML reads the optional File element of one recording entry; getFile returns null when it
 * is absent.
 */
package com.pelnezo.ivms8700.playback.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class Pack {
	@Element(required = false)
	private File File;

	public File getFile() {
		return File;
	}
}
