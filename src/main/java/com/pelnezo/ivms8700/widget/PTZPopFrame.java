/*
 * Turns touches into PTZ commands for two listeners. One finger, once beyond the touch slop from
 * where it went down, picks a direction and reports its start, then a stop when the direction
 * changes, a second finger lands or the gesture ends. Two fingers report one zoom when their
 * spread moves far enough from its size at the second touch. All gesture state is reset at each
 * first touch, and an optional GestureDetector sees every event before this logic.
 */
package com.pelnezo.ivms8700.widget;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * The PTZ overlay of a play window. A drag turns the camera towards one of eight directions,
 * numbered clockwise from right (0 right, 2 down, 4 left, 6 up), until the finger lifts; a quick
 * swipe asks for a delayed stop. A pinch zooms in or out once per gesture.
 */
public class PTZPopFrame extends View {

	public interface OnArrowActionListener {
		void onArrowAction(int position, int speed, boolean stop, boolean delayed);
	}

	public interface OnZoomActionListener {
		void onZoomAction(boolean zoomIn);
	}

	private static final int SPEED = 4;
	private static final long SWIPE_MILLIS = 300;

	private GestureDetector gestureDetector;
	private OnArrowActionListener arrowListener;
	private OnZoomActionListener zoomListener;
	private final int touchSlop;
	private float downX;
	private float downY;
	/**
	 * -1 means no direction is running; stopArrow reports a stop only when this holds 0..7.
	 */
	private int position = -1;
	private float startSpan;
	private boolean zoomed;

	public PTZPopFrame(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setGestureDetector(GestureDetector gestureDetector) {
		this.gestureDetector = gestureDetector;
	}

	public void setOnArrowActionListener(OnArrowActionListener listener) {
		this.arrowListener = listener;
	}

	public void setOnZoomActionListener(OnZoomActionListener listener) {
		this.zoomListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (gestureDetector != null) {
			gestureDetector.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			position = -1;
			zoomed = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			stopArrow(false);
			startSpan = span(event);
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() > 1) {
				float span = span(event);
				// The spread must change by more than twice the slop (a 16 px slop needs 32 px);
				// after one zoom, the rest of the gesture, single-finger moves included, is
				// ignored until the next first touch.
				if (!zoomed && startSpan > 0 && Math.abs(span - startSpan) > touchSlop * 2) {
					zoomed = true;
					if (zoomListener != null) {
						zoomListener.onZoomAction(span > startSpan);
					}
				}
			} else if (!zoomed) {
				float dx = event.getX() - downX;
				float dy = event.getY() - downY;
				if (dx * dx + dy * dy > touchSlop * touchSlop) {
					// Angle in screen coordinates, where y grows downward: dx 10, dy 10 gives 45°,
					// rounding to 1 (down-right); dx 0, dy -10 gives -90°, so -2, and (-2 + 8) % 8
					// = 6 (up).
					int p = ((int) Math.round(Math.toDegrees(Math.atan2(dy, dx)) / 45) + 8) % 8;
					if (p != position) {
						stopArrow(false);
						position = p;
						if (arrowListener != null) {
							arrowListener.onArrowAction(position, SPEED, false, false);
						}
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			// A gesture under 300 ms from first touch to lift counts as a swipe, so its stop is
			// sent as delayed.
			stopArrow(event.getEventTime() - event.getDownTime() < SWIPE_MILLIS);
			break;
		case MotionEvent.ACTION_CANCEL:
			stopArrow(false);
			break;
		}
		// Consumes every event so the whole gesture, pointer events included, keeps coming to this
		// view.
		return true;
	}

	private void stopArrow(boolean delayed) {
		if (position >= 0 && arrowListener != null) {
			arrowListener.onArrowAction(position, SPEED, true, delayed);
		}
		position = -1;
	}

	private static float span(MotionEvent event) {
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}
}
