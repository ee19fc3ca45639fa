/*
 * Places play windows in a horizontal strip of pages, each page a mode x mode grid of equal cells,
 * and sorts touches into selecting, tapping, dragging and paging. A window's serial fixes its
 * page, row and column: setWindowMode recomputes them, and onLayout turns them into rectangles
 * through getCGRect, offset by whole page widths, so the scroll position shows one page.
 * dispatchTouchEvent holds the gesture state. On each down it resets paging and dragging; then it
 * either starts a swipe itself or lets the GestureDetector's long press start a drag, cancels the
 * children once, and hands later events to turnPage or drag. The app hears of results only through
 * the three listener interfaces.
 */
package com.pelnezo.ivms8700.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * The play windows of a screen in pages of mode x mode cells (window mode 1, 2, 3, 4 gives 1, 4, 9,
 * 16 windows a page). A window's serial picks its page and cell. A touch selects the window under
 * it; a tap nothing else takes is reported, a double tap asks for the other window mode, a long
 * press starts dragging the window over the others, and a horizontal swipe turns the page.
 */
public class WindowGroup extends ViewGroup {

	/**
	 * The group itself only shifts the dragged window on screen; any swap or change of mode is
	 * left to this listener.
	 */
	public interface OnWindowLongClickListener {
		/**
		 * Called once per long press on a window, after it has become the dragged window and
		 * before any move is reported.
		 */
		void onWindowLongClick(PlayItemContainer container);

		/**
		 * Called when the finger lifts or the gesture is cancelled during a drag, after the
		 * window's offset is cleared; it carries no target, so the last onWindowDragged call names
		 * where the window was dropped.
		 */
		void onLongClickEnd();

		/** layoutMode -1 asks to switch between one window and the previous mode. */
		void onWindowModeChanged(int currentPage, PlayItemContainer container, int mode, int layoutMode);

		/** to is the window under the finger, or null. */
		void onWindowDragged(PlayItemContainer from, PlayItemContainer to);
	}

	public interface OnPageChangeListener {
		/**
		 * Called only after a swipe settles on a different page; setCurrentPage does not call it.
		 */
		void onPageChanged(int currentPage, int oldPage);
	}

	public interface OnCurrentSelectedWindowListener {
		/**
		 * Called for a confirmed single tap, after the double-tap wait, unless a child view took
		 * the down event; it fires whether or not a window was under the finger.
		 */
		void onWindowSingleClick();
	}

	private int windowMode = 2;
	/**
	 * Only kept for callers; nothing in this class reads or changes it beyond its getter and
	 * setter.
	 */
	private int lastWindowMode = 2;
	private int currentPage;
	/**
	 * Paging needs more than one page, and the scroll is clamped to this count.
	 */
	private int screenCount = 1;
	/**
	 * A fixed cell size in pixels; 0 means the cell is the measured size divided by windowMode.
	 */
	private int liveWindowWidth;
	private int liveWindowHeight;
	private boolean allowScroll = true;
	private boolean haveTopMargin;
	private boolean touchEnable = true;

	private OnWindowLongClickListener longClickListener;
	private OnPageChangeListener pageChangeListener;
	private OnCurrentSelectedWindowListener selectedWindowListener;

	private final GestureDetector gestureDetector;
	private final int touchSlop;
	private float downX;
	private float downY;
	/**
	 * The window under the finger at the last down, or null; double tap and long press act on it.
	 */
	private PlayItemContainer touched;
	/**
	 * Non-null only while a long-press drag is in progress; it also changes the drawing order.
	 */
	private PlayItemContainer dragged;
	/**
	 * Set once the children have had their ACTION_CANCEL for the current swipe or drag, so the
	 * cancel is sent only once.
	 */
	private boolean childrenCancelled;
	private boolean paging;
	/**
	 * Whether a child consumed the last down; checked later, when the single tap is confirmed.
	 */
	private boolean childTookTouch;

	public WindowGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Without this, getChildDrawingOrder is not consulted and the dragged window could be
		// drawn under the others.
		setChildrenDrawingOrderEnabled(true);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (!childTookTouch && selectedWindowListener != null) {
					selectedWindowListener.onWindowSingleClick();
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (touched != null && longClickListener != null) {
					longClickListener.onWindowModeChanged(currentPage, touched, windowMode, -1);
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				// A swipe that started first blocks the long press, and a drag blocks paging in
				// dispatchTouchEvent, so the two never run together.
				if (touched != null && !paging) {
					dragged = touched;
					// Cleared so that the next event sends the children one cancel, since they
					// still hold the press.
					childrenCancelled = false;
					invalidate();
					if (longClickListener != null) {
						longClickListener.onWindowLongClick(dragged);
					}
				}
			}
		});
	}

	public int getWindowMode() {
		return windowMode;
	}

	/**
	 * Lays the windows out mode x mode a page, keeping the grid's size and the selected window's
	 * page in view.
	 */
	public void setWindowMode(int mode) {
		// Zero, negative and unchanged modes are ignored, so the division below never divides by
		// zero.
		if (mode < 1 || mode == windowMode) {
			return;
		}
		// Keeps the grid's total size: a 200 pixel cell in mode 2 becomes 200*2/4 = 100 in mode 4,
		// still 400 across; a 0 stays 0 and keeps the measured fallback.
		liveWindowWidth = liveWindowWidth * windowMode / mode;
		liveWindowHeight = liveWindowHeight * windowMode / mode;
		windowMode = mode;
		int cells = mode * mode;
		for (int i = 0; i < getChildCount(); i++) {
			PlayItemContainer child = container(i);
			if (child != null && child.getWindowSerial() >= 0) {
				// Serial 5 in mode 2 (4 cells) goes to page 5/4 = 1, row 5%4/2 = 0, column 5%2 =
				// 1; windows with a negative serial keep their old place.
				int serial = child.getWindowSerial();
				child.setScreenIndex(serial / cells);
				child.setRowIndex(serial % cells / mode);
				child.setColumnIndex(serial % mode);
				// The page follows the selected window, and onLayout then scrolls to it.
				if (child.getWindowLayout().isViewSelected()) {
					currentPage = serial / cells;
				}
			}
		}
		requestLayout();
	}

	public void changeWindowMode(int mode) {
		setWindowMode(mode);
	}

	public int getLastWindowMode() {
		return lastWindowMode;
	}

	public void setLastWindowMode(int lastWindowMode) {
		this.lastWindowMode = lastWindowMode;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
		// Before the first layout the width is 0, so this scrolls to 0; onLayout scrolls again to
		// the stored page.
		scrollTo(currentPage * getWidth(), 0);
	}

	public int getScreenCount() {
		return screenCount;
	}

	public void setScreenCount(int screenCount) {
		this.screenCount = screenCount;
	}

	public void setLiveWindowWidth(int liveWindowWidth) {
		this.liveWindowWidth = liveWindowWidth;
	}

	public void setLiveWindowHeight(int liveWindowHeight) {
		this.liveWindowHeight = liveWindowHeight;
	}

	public Rect getCGRect(int screen, int column, int row) {
		// Pages sit side by side, one group width apart: with width 800 and 400 pixel cells, page
		// 1 column 1 starts at 800 + 400 = 1200.
		int left = screen * getWidth() + column * cellWidth();
		int top = row * cellHeight();
		return new Rect(left, top, left + cellWidth(), top + cellHeight());
	}

	public void setAllowScorll(boolean allowScroll) {
		this.allowScroll = allowScroll;
	}

	/** With a top margin the grid is centred in the group's height, else it starts at the top. */
	public void setHaveTopMargin(boolean haveTopMargin) {
		this.haveTopMargin = haveTopMargin;
		requestLayout();
	}

	/** While off, touches go to the windows' own views only. */
	public void setIsTouchEnable(boolean touchEnable) {
		this.touchEnable = touchEnable;
	}

	public void setOnWindowLongClickListener(OnWindowLongClickListener listener) {
		this.longClickListener = listener;
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		this.pageChangeListener = listener;
	}

	public void setOnCurrentSelectedWindowListener(OnCurrentSelectedWindowListener listener) {
		this.selectedWindowListener = listener;
	}

	private PlayItemContainer container(int index) {
		View child = getChildAt(index);
		return child instanceof PlayItemContainer ? (PlayItemContainer) child : null;
	}

	private int cellWidth() {
		// A fixed cell size, when set, wins over the measured size, which is still 0 before the
		// first measure.
		return liveWindowWidth > 0 ? liveWindowWidth : getMeasuredWidth() / windowMode;
	}

	private int cellHeight() {
		return liveWindowHeight > 0 ? liveWindowHeight : getMeasuredHeight() / windowMode;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The group's own size is set first, because cellWidth and cellHeight may fall back on it.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
		int width = MeasureSpec.makeMeasureSpec(cellWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(cellHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Centres the grid: height 900 with four 200 pixel rows gives (900-800)/2 = 50; a grid
		// taller than the view starts at 0.
		int top = haveTopMargin ? Math.max(0, (getHeight() - cellHeight() * windowMode) / 2) : 0;
		for (int i = 0; i < getChildCount(); i++) {
			PlayItemContainer child = container(i);
			if (child != null && child.getVisibility() != GONE) {
				Rect cell = getCGRect(child.getScreenIndex(), child.getColumnIndex(), child.getRowIndex());
				child.layout(cell.left, top + cell.top, cell.right, top + cell.bottom);
			}
		}
		// A layout during a swipe must not snap the scroll back to the current page.
		if (!paging) {
			scrollTo(currentPage * getWidth(), 0);
		}
	}

	/** The dragged window is drawn last, above the others. */
	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		// Maps drawing position to child index; with 4 children and index 1 dragged, positions
		// 0,1,2,3 draw children 0,2,3,1.
		int draggedIndex = dragged == null ? -1 : indexOfChild(dragged);
		if (draggedIndex < 0) {
			return i;
		}
		if (i == childCount - 1) {
			return draggedIndex;
		}
		return i >= draggedIndex ? i + 1 : i;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// With touch off, events go straight to the children, and no selection, gesture or paging
		// state changes.
		if (!touchEnable) {
			return super.dispatchTouchEvent(event);
		}
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
			paging = false;
			dragged = null;
			// Selection happens on every down, before it is known whether a tap, swipe or long
			// press follows.
			touched = windowAt(event.getX(), event.getY(), null);
			select(touched);
		}
		// Fed every event, including those later taken by paging or drag, so taps and long presses
		// are timed from the real down.
		gestureDetector.onTouchEvent(event);
		float dx = event.getX() - downX;
		// A swipe needs no drag in progress, scrolling allowed, more than one page, and a
		// horizontal move beyond the touch slop and larger than the vertical one.
		if (action == MotionEvent.ACTION_MOVE && dragged == null && !paging && allowScroll && screenCount > 1
				&& Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
			paging = true;
			childrenCancelled = false;
		}
		// Children that saw the down get one copy of the current event as ACTION_CANCEL, so they
		// drop their own press before paging or dragging takes over.
		if ((paging || dragged != null) && !childrenCancelled) {
			childrenCancelled = true;
			MotionEvent cancel = MotionEvent.obtain(event);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.dispatchTouchEvent(cancel);
			cancel.recycle();
		}
		boolean end = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
		if (paging) {
			turnPage(dx, end);
		} else if (dragged != null) {
			drag(event, end);
		} else {
			boolean taken = super.dispatchTouchEvent(event);
			// Only the down decides childTookTouch; later events leave it as it is.
			if (action == MotionEvent.ACTION_DOWN) {
				childTookTouch = taken;
			}
		}
		// The event is always consumed, so the group keeps getting the rest of the gesture even
		// over empty space.
		return true;
	}

	private void select(PlayItemContainer container) {
		if (container == null || container.getWindowLayout().isViewSelected()) {
			return;
		}
		for (int i = 0; i < getChildCount(); i++) {
			PlayItemContainer child = container(i);
			if (child != null && child.getWindowSerial() >= 0) {
				// The touched window becomes selected, and every other window with a serial is
				// deselected.
				child.getWindowLayout().setViewSelected(child == container);
			}
		}
	}

	/** The shown window whose cell holds the point (in this view's coordinates), skipping one. */
	private PlayItemContainer windowAt(float x, float y, PlayItemContainer skip) {
		// Children's bounds are in content coordinates spanning all pages, so the scroll offset is
		// added to the touch point.
		int px = (int) x + getScrollX();
		int py = (int) y + getScrollY();
		for (int i = 0; i < getChildCount(); i++) {
			PlayItemContainer child = container(i);
			// Only visible windows with a serial count, and the first match in child order wins.
			if (child != null && child != skip && child.getVisibility() == VISIBLE && child.getWindowSerial() >= 0
					&& px >= child.getLeft() && px < child.getRight() && py >= child.getTop() && py < child.getBottom()) {
				return child;
			}
		}
		return null;
	}

	private void turnPage(float dx, boolean end) {
		int width = getWidth();
		if (!end) {
			// The page follows the finger: moving left (negative dx) scrolls toward the next page,
			// clamped between the first and last page.
			int x = (int) (currentPage * width - dx);
			scrollTo(Math.max(0, Math.min((screenCount - 1) * width, x)), 0);
			return;
		}
		paging = false;
		int oldPage = currentPage;
		int page = currentPage;
		// A swipe must pass a quarter of the width: with width 800, dx -250 goes to the next page
		// and -150 stays.
		if (dx < -width / 4 && page < screenCount - 1) {
			page++;
		} else if (dx > width / 4 && page > 0) {
			page--;
		}
		// Snaps the scroll to the chosen page even when the page is unchanged.
		setCurrentPage(page);
		if (page != oldPage && pageChangeListener != null) {
			pageChangeListener.onPageChanged(page, oldPage);
		}
	}

	private void drag(MotionEvent event, boolean end) {
		if (!end) {
			// The window moves by the finger's offset from the down point; its place in the layout
			// does not change.
			dragged.setTranslationX(event.getX() - downX);
			dragged.setTranslationY(event.getY() - downY);
			if (longClickListener != null) {
				// Reported on every move; the target is null over empty space, and the dragged
				// window is skipped because it lies under the finger.
				longClickListener.onWindowDragged(dragged, windowAt(event.getX(), event.getY(), dragged));
			}
			return;
		}
		// The offsets are cleared and dragged is nulled before the redraw, so the window is drawn
		// back in its cell in the normal order.
		dragged.setTranslationX(0);
		dragged.setTranslationY(0);
		dragged = null;
		invalidate();
		if (longClickListener != null) {
			longClickListener.onLongClickEnd();
		}
	}
}
