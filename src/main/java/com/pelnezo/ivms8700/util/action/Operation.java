/*
 * Command that ActionManager runs and compares by its integer type.
 */
package com.pelnezo.ivms8700.util.action;

public interface Operation {
	
	public void execute();
		
	public int getOperationType();
	
}
