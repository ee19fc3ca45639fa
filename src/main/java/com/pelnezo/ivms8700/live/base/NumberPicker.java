/*
 * Draws a three-row wheel over a NumberRangeAdapter and turns it by vertical drags. Drag distance
 * builds up in offset, and each half row crossed moves the current item by one and notifies the
 * listeners. Up to five items, two beyond the visible rows, are drawn shifted by offset so the
 * wheel follows the finger. On release the offset returns to zero. Cyclic wheels wrap their
 * indexes, while others stop at the ends.
 */
package com.pelnezo.ivms8700.live.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelnezo.ivms8700.live.control.PtzController;

import java.util.ArrayList;

/**
 * A vertical wheel of three rows showing the adapter's items; dragging turns it and the middle row
 * is the current item. Listeners hear each change of the current item.
 */
public class NumberPicker extends View {
	private NumberRangeAdapter adapter;
	private boolean cyclic;
	private int currentItem;
	/**
	 * Pixel shift of the drawn rows from rest, kept within half a row after each move; a positive
	 * value draws the rows lower.
	 */
	private float offset;
	private float lastY;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final ArrayList<PtzController.ValueChangedListener> listeners = new ArrayList<PtzController.ValueChangedListener>();

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setAdapter(NumberRangeAdapter adapter) {
		this.adapter = adapter;
		// Resets the current item without notifying listeners.
		currentItem = 0;
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * The wheel jumps to the item at once, animated or not.
	 */
	public void setCurrentItem(int index, boolean animated) {
		offset = 0;
		moveTo(index);
	}

	public void addValueChangedListener(PtzController.ValueChangedListener listener) {
		listeners.add(listener);
	}

	private int count() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	/** The item index the given step from the current one, or -1 past an end of a non-cyclic wheel. */
	private int itemAt(int step) {
		int index = currentItem + step;
		if (cyclic && count() > 0) {
			// The double modulo maps negatives into range. With 10 items, currentItem 0 and step
			// -1, index -1 gives ((-1 % 10) + 10) % 10 = 9.
			return ((index % count()) + count()) % count();
		}
		return index >= 0 && index < count() ? index : -1;
	}

	private void moveTo(int index) {
		// Out-of-range or unchanged indexes only redraw, so listeners hear only real changes.
		if (index < 0 || index >= count() || index == currentItem) {
			invalidate();
			return;
		}
		currentItem = index;
		invalidate();
		// Iterates a copy, so a listener may add listeners during its callback.
		for (PtzController.ValueChangedListener l : new ArrayList<PtzController.ValueChangedListener>(listeners)) {
			l.onValueChanged();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Three equal rows; the middle one, between the two divider lines, holds the current item.
		float rowHeight = getHeight() / 3f;
		if (count() == 0 || rowHeight <= 0) {
			return;
		}
		paint.setTextSize(rowHeight * 0.55f);
		paint.setColor(Color.GRAY);
		canvas.drawLine(0, rowHeight, getWidth(), rowHeight, paint);
		canvas.drawLine(0, rowHeight * 2, getWidth(), rowHeight * 2, paint);
		// Steps -2 and +2 lie outside the view at rest and come partly into sight while offset
		// shifts the rows by up to half a row.
		for (int step = -2; step <= 2; step++) {
			int index = itemAt(step);
			if (index < 0) {
				continue;
			}
			float centerY = rowHeight * (1.5f + step) + offset;
			paint.setColor(step == 0 ? Color.WHITE : Color.GRAY);
			// Subtracting half of descent plus ascent centers the text on centerY, because ascent
			// is negative.
			canvas.drawText(adapter.getItem(index), getWidth() / 2f,
					centerY - (paint.descent() + paint.ascent()) / 2, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float rowHeight = getHeight() / 3f;
		if (count() == 0 || rowHeight <= 0) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Keeps a scrolling parent from taking over the drag once it has begun.
			getParent().requestDisallowInterceptTouchEvent(true);
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			offset += event.getY() - lastY;
			lastY = event.getY();
			// Dragging down brings the previous items into the middle row.
			while (offset > rowHeight / 2 && itemAt(-1) >= 0) {
				// Each item step takes one row from offset. A drag of 1.2 row heights down moves
				// back one item and leaves 0.2 of a row, which is below half, so the loop stops.
				offset -= rowHeight;
				moveTo(itemAt(-1));
			}
			while (offset < -rowHeight / 2 && itemAt(1) >= 0) {
				offset += rowHeight;
				moveTo(itemAt(1));
			}
			// At an end of a non-cyclic wheel the loops stop, and this clamp keeps the rows from
			// sliding more than half a row past the end.
			offset = Math.max(-rowHeight / 2, Math.min(rowHeight / 2, offset));
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The wheel returns to rest on the item already chosen during the move; no change is
			// reported on release.
			offset = 0;
			invalidate();
			break;
		}
		return true;
	}
}
