/*
 * A vertical LinearLayout that holds a TreeAdapter; the shown code only stores and returns the
 * adapter and never builds children from it.
 */
package com.pelnezo.ivms8700.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class TreeView extends LinearLayout{
	private TreeAdapter adapter;


	public TreeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOrientation(LinearLayout.VERTICAL);
	}

	public TreeView(Context context, AttributeSet attrs) {
		// Both shorter constructors chain to this three-argument one, so every instance is set to
		// vertical orientation.
		this(context, attrs, 0);
	}

	public TreeView(Context context) {
		this(context, null);
	}
	
	public TreeAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(TreeAdapter adapter) {
		this.adapter = adapter;
	}
}
