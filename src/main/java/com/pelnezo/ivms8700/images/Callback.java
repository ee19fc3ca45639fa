/*
 * A single callback type whose only method, onDone, takes no arguments and returns nothing.
 */
package com.pelnezo.ivms8700.images;

public interface Callback {
	
	public void onDone();
	
}
