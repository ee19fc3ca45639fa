/*
 * Turns one-finger touches into an ordered list of distinct cells and draws it. A first touch
 * starts a new pattern, each move adds the cell whose dot lies under the finger, and lifting hands
 * the listener a copy. The pattern then stays drawn until the next touch or clear(), so the caller
 * can mark it wrong. Geometry is worked out from the current size and padding on every use, so hit
 * testing and drawing always agree.
 */
package com.pelnezo.ivms8700.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots on which a pattern is drawn by joining dots with one finger. In stealth mode
 * the drawing is not shown; the display mode colours the pattern as correct or wrong.
 */
public class PatternView extends View {

	public enum DisplayMode {
		Correct, Wrong
	}

	/**
	 * Calls: onPatternCorrect when drawing starts, onPatternStart with the cells so far whenever a
	 * cell is added, onPatternDetected when the finger lifts, onPatternCancelled when cleared.
	 */
	public interface PatternListener {
		void onPatternCorrect();

		void onPatternStart(List<Cell> cells);

		void onPatternDetected(List<Cell> cells);

		void onPatternCancelled();
	}

	/**
	 * Compared by row and column, so pattern.contains finds a cell made anew by Cell.of; the hash
	 * row*3+column differs for each of the nine cells.
	 */
	public static final class Cell {
		private final int row;
		private final int column;

		private Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}

		public static Cell of(int row, int column) {
			return new Cell(row, column);
		}

		public int getRow() {
			return row;
		}

		public int getColumn() {
			return column;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Cell && ((Cell) o).row == row && ((Cell) o).column == column;
		}

		@Override
		public int hashCode() {
			return row * 3 + column;
		}
	}

	/**
	 * Kept in drawing order without duplicates, since addCell checks; listeners only ever get
	 * copies.
	 */
	private final ArrayList<Cell> pattern = new ArrayList<Cell>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private PatternListener listener;
	private DisplayMode displayMode = DisplayMode.Correct;
	private boolean stealthMode;
	private boolean inputEnabled = true;
	private boolean drawing;
	private float fingerX;
	private float fingerY;

	public PatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnPatternListener(PatternListener listener) {
		this.listener = listener;
	}

	public void setInStealthMode(boolean stealthMode) {
		this.stealthMode = stealthMode;
		invalidate();
	}

	public void setInputEnabled(boolean inputEnabled) {
		this.inputEnabled = inputEnabled;
	}

	public void setDisplayMode(DisplayMode displayMode) {
		this.displayMode = displayMode;
		invalidate();
	}

	public void clear() {
		pattern.clear();
		drawing = false;
		// Resetting the mode here lets the next pattern start in the normal colour.
		displayMode = DisplayMode.Correct;
		invalidate();
		if (listener != null) {
			listener.onPatternCancelled();
		}
	}

	/**
	 * A third of the shorter inner side, so the grid is square: 300x400 with no padding gives 100.
	 */
	private float cellSize() {
		return Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
	}

	/**
	 * Centres the square grid in the spare width: width 300 and cells of 100 give x 50, 150, 250;
	 * centerY does the same, so height 400 adds 50 and gives y 100, 200, 300.
	 */
	private float centerX(int column) {
		return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - cellSize() * 3) / 2
				+ cellSize() * (column + 0.5f);
	}

	private float centerY(int row) {
		return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - cellSize() * 3) / 2
				+ cellSize() * (row + 0.5f);
	}

	/** The cell whose dot the point hits, or null. */
	private Cell hit(float x, float y) {
		// A radius of a third of a cell keeps the hit circles, two thirds of a cell across, apart,
		// so a point in the gaps hits nothing; size 100 gives a radius of about 33.
		float radius = cellSize() / 3;
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 3; column++) {
				float dx = x - centerX(column);
				float dy = y - centerY(row);
				if (dx * dx + dy * dy <= radius * radius) {
					return Cell.of(row, column);
				}
			}
		}
		return null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false lets the touch go to other views and starts nothing here.
		if (!inputEnabled || !isEnabled()) {
			return false;
		}
		// Kept for the line that trails from the last cell to the finger while drawing.
		fingerX = event.getX();
		fingerY = event.getY();
		// The action is unmasked: events carrying a pointer index, such as a second finger, match
		// no case and only move the trailing line.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			pattern.clear();
			drawing = true;
			displayMode = DisplayMode.Correct;
			if (listener != null) {
				listener.onPatternCorrect();
			}
			addCell(hit(fingerX, fingerY));
			break;
		case MotionEvent.ACTION_MOVE:
			addCell(hit(fingerX, fingerY));
			break;
		case MotionEvent.ACTION_UP:
			drawing = false;
			// A touch that never hit a dot reports nothing.
			if (!pattern.isEmpty() && listener != null) {
				listener.onPatternDetected(new ArrayList<Cell>(pattern));
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			clear();
			break;
		}
		invalidate();
		return true;
	}

	private void addCell(Cell cell) {
		// A cell already in the pattern is skipped, so moving back over it changes nothing; a null
		// from hit is skipped too.
		if (cell != null && !pattern.contains(cell)) {
			pattern.add(cell);
			if (listener != null) {
				listener.onPatternStart(new ArrayList<Cell>(pattern));
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float size = cellSize();
		// A wrong pattern is drawn even in stealth mode.
		boolean show = !stealthMode || displayMode == DisplayMode.Wrong;
		int color = displayMode == DisplayMode.Wrong ? Color.RED : Color.rgb(0x2B, 0x6C, 0xC4);
		paint.setStyle(Paint.Style.FILL);
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 3; column++) {
				boolean chosen = show && pattern.contains(Cell.of(row, column));
				paint.setColor(chosen ? color : Color.GRAY);
				// Chosen dots are larger: size 100 gives a radius of about 16.7 against 10 for the
				// rest.
				canvas.drawCircle(centerX(column), centerY(row), size / (chosen ? 6 : 10), paint);
			}
		}
		if (!show || pattern.isEmpty()) {
			return;
		}
		paint.setColor(color);
		// The line width is a fifteenth of a cell, about 6.7 px for size 100.
		paint.setStrokeWidth(size / 15);
		for (int i = 1; i < pattern.size(); i++) {
			Cell a = pattern.get(i - 1);
			Cell b = pattern.get(i);
			canvas.drawLine(centerX(a.column), centerY(a.row), centerX(b.column), centerY(b.row), paint);
		}
		// The trailing line shows only while the finger is down; after lifting, just the joining
		// lines remain.
		if (drawing) {
			Cell last = pattern.get(pattern.size() - 1);
			canvas.drawLine(centerX(last.column), centerY(last.row), fingerX, fingerY, paint);
		}
	}
}
