package com.pelnezo.ivms8700.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Measures all its rows, so it shows at full height inside a scrolling page and never scrolls
 * itself.
 */
public class HorizontalScrollGridView extends GridView {

	public HorizontalScrollGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
