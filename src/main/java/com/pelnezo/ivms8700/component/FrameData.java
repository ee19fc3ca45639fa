/*
 * Mutable holder for one frame: the first length bytes of data plus its width and height.
 */
package com.pelnezo.ivms8700.component;

public class FrameData {
	
	public byte[] data = null;
	public int length = 0;
	public int width = 0;
	public int height = 0;

}
