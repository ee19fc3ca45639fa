/*
 * Draws itemCount copies of one drawable in a centred row, each followed by a gap one dot wide,
 * and sets each copy's state from the set of selected indexes just before drawing it.
 */
package com.pelnezo.ivms8700.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * A row of page dots, each drawn with the item drawable in its selected or plain state.
 */
public class PageIndicatorsView extends View {
	private static final int[] SELECTED = { android.R.attr.state_selected };
	private static final int[] PLAIN = {};

	private int itemCount;
	private boolean multiSelectable;
	private final Set<Integer> selected = new HashSet<Integer>();
	private Drawable itemDrawable;
	private final int defaultSize;

	public PageIndicatorsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Eight dp in pixels, used for any side the drawable gives no intrinsic size for, as with
		// the initial ColorDrawable: density 2 gives 16 px.
		defaultSize = (int) (8 * getResources().getDisplayMetrics().density);
		itemDrawable = new ColorDrawable(Color.GRAY);
	}

	public void setItemCount(int itemCount) {
		this.itemCount = itemCount;
		requestLayout();
		invalidate();
	}

	/**
	 * Unless several may be selected, the index replaces the selection.
	 */
	public void setSelectIndex(int index) {
		// Indexes are not range-checked; one outside 0..itemCount-1 stays in the set but is never
		// drawn.
		if (!multiSelectable) {
			selected.clear();
		}
		selected.add(index);
		invalidate();
	}

	public void setMultiSelectable(boolean multiSelectable) {
		// Leaves the current selection as it is; only later setSelectIndex calls are affected.
		this.multiSelectable = multiSelectable;
	}

	public void setItemDrawable(int resId) {
		itemDrawable = getResources().getDrawable(resId);
		requestLayout();
		invalidate();
	}

	private int itemWidth() {
		return itemDrawable.getIntrinsicWidth() > 0 ? itemDrawable.getIntrinsicWidth() : defaultSize;
	}

	private int itemHeight() {
		return itemDrawable.getIntrinsicHeight() > 0 ? itemDrawable.getIntrinsicHeight() : defaultSize;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Reserves two dot widths per dot: 5 dots of 16 px ask for 160 px plus padding, though the
		// drawn row spans only 144.
		int width = itemCount * itemWidth() * 2 + getPaddingLeft() + getPaddingRight();
		int height = itemHeight() + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = itemWidth();
		int h = itemHeight();
		// Centres the (2n-1)-dot-wide row in the whole width, padding ignored: width 200 and 5
		// dots of 16 px give left 28 and dots at 28, 60, 92, 124, 156.
		int left = (getWidth() - (itemCount * 2 - 1) * w) / 2;
		int top = (getHeight() - h) / 2;
		for (int i = 0; i < itemCount; i++) {
			itemDrawable.setState(selected.contains(i) ? SELECTED : PLAIN);
			itemDrawable.setBounds(left + i * w * 2, top, left + i * w * 2 + w, top + h);
			itemDrawable.draw(canvas);
		}
	}
}
