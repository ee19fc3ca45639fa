package com.pelnezo.ivms8700.widget;

import android.content.Context;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceView;

/**
 * The video surface of a play window. Taps go to the gesture detector; while a zoom listener is
 * set, pinch and drag zoom the picture, reported as the view's own area and the area the enlarged
 * picture would cover, both in view pixels.
 */
public class CustomSurfaceView extends SurfaceView {

	public interface ZoomListener {
		void onZoom(Region2 viewArea, Region2 zoomedArea);
	}

	private static final float MAX_ZOOM = 8f;

	private GestureDetector gestureDetector;
	private ZoomListener zoomListener;
	/** The enlarged picture in view pixels; empty while not zoomed. */
	private final RectF zoomedArea = new RectF();
	private float lastX;
	private float lastY;
	private float lastSpan;

	public CustomSurfaceView(Context context) {
		super(context);
	}

	public void setGestureDetector(GestureDetector gestureDetector) {
		this.gestureDetector = gestureDetector;
	}

	public void setOnZoomListener(ZoomListener listener) {
		this.zoomListener = listener;
		zoomedArea.setEmpty();
	}

	public boolean isZoomed() {
		return !zoomedArea.isEmpty() && zoomedArea.width() > getWidth();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (gestureDetector != null) {
			gestureDetector.onTouchEvent(event);
		}
		if (zoomListener != null) {
			trackZoom(event);
		}
		return gestureDetector != null || zoomListener != null || super.onTouchEvent(event);
	}

	private void trackZoom(MotionEvent event) {
		if (zoomedArea.isEmpty()) {
			zoomedArea.set(0, 0, getWidth(), getHeight());
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			lastSpan = span(event);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The finger that stays goes on panning from where it is.
			int stay = event.getActionIndex() == 0 ? 1 : 0;
			lastX = event.getX(stay);
			lastY = event.getY(stay);
			lastSpan = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() > 1) {
				float span = span(event);
				if (lastSpan > 0 && span > 0) {
					float focusX = (event.getX(0) + event.getX(1)) / 2;
					float focusY = (event.getY(0) + event.getY(1)) / 2;
					float scale = Math.max(getWidth() / zoomedArea.width(),
							Math.min(MAX_ZOOM * getWidth() / zoomedArea.width(), span / lastSpan));
					zoomedArea.set(focusX - (focusX - zoomedArea.left) * scale,
							focusY - (focusY - zoomedArea.top) * scale,
							focusX + (zoomedArea.right - focusX) * scale,
							focusY + (zoomedArea.bottom - focusY) * scale);
				}
				lastSpan = span;
			} else {
				zoomedArea.offset(event.getX() - lastX, event.getY() - lastY);
				lastX = event.getX();
				lastY = event.getY();
			}
			keepViewCovered();
			zoomListener.onZoom(new Region2(0, 0, getWidth(), getHeight()), new Region2(zoomedArea.left,
					zoomedArea.top, zoomedArea.right, zoomedArea.bottom));
			break;
		}
	}

	/** The enlarged picture always covers the whole view. */
	private void keepViewCovered() {
		if (zoomedArea.left > 0) {
			zoomedArea.offset(-zoomedArea.left, 0);
		}
		if (zoomedArea.top > 0) {
			zoomedArea.offset(0, -zoomedArea.top);
		}
		if (zoomedArea.right < getWidth()) {
			zoomedArea.offset(getWidth() - zoomedArea.right, 0);
		}
		if (zoomedArea.bottom < getHeight()) {
			zoomedArea.offset(0, getHeight() - zoomedArea.bottom);
		}
	}

	private static float span(MotionEvent event) {
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}
}
