package com.pelnezo.ivms8700.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image fitted into the view that can be zoomed (pinch, or zoomTo) and, while zoomed, moved.
 * Taps and double taps go to the listener. Scales are of the picture's own size, so the fitted
 * scale is below 1 for a picture larger than the view.
 */
public class ZoomImageView extends ImageView {

	public interface SingleTapListener {
		void onSingleTap();

		void onDoubleTap(MotionEvent e);
	}

	private static final float MAX_ZOOM = 8f;

	private final Matrix matrix = new Matrix();
	private final float[] values = new float[9];
	private float initScale = 1f;
	private SingleTapListener singleTapListener;
	private final GestureDetector gestureDetector;
	private final ScaleGestureDetector scaleDetector;

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (singleTapListener != null) {
					singleTapListener.onSingleTap();
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (singleTapListener != null) {
					singleTapListener.onDoubleTap(e);
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (getScale() > initScale) {
					matrix.postTranslate(-dx, -dy);
					apply();
				}
				return true;
			}
		});
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	public void setSingleTapListener(SingleTapListener listener) {
		this.singleTapListener = listener;
	}

	public float getInitScale() {
		return initScale;
	}

	public float getScale() {
		matrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/**
	 * Fits the whole picture into the view, centred.
	 */
	public void resetScale() {
		Drawable d = getDrawable();
		matrix.reset();
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && getWidth() > 0) {
			initScale = Math.min((float) getWidth() / d.getIntrinsicWidth(),
					(float) getHeight() / d.getIntrinsicHeight());
			matrix.postScale(initScale, initScale);
			matrix.postTranslate((getWidth() - d.getIntrinsicWidth() * initScale) / 2,
					(getHeight() - d.getIntrinsicHeight() * initScale) / 2);
		}
		setImageMatrix(matrix);
	}

	public void zoomTo(float scale, float x, float y) {
		float target = Math.max(initScale, Math.min(initScale * MAX_ZOOM, scale));
		float factor = target / getScale();
		matrix.postScale(factor, factor, x, y);
		if (target <= initScale) {
			matrix.getValues(values);
			values[Matrix.MSCALE_X] = initScale;
			values[Matrix.MSCALE_Y] = initScale;
			matrix.setValues(values);
		}
		apply();
	}

	/** Keeps the picture on screen: centred where smaller than the view, edge to edge where larger. */
	private void apply() {
		Drawable d = getDrawable();
		if (d != null) {
			RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			matrix.mapRect(rect);
			float dx = rect.width() <= getWidth() ? (getWidth() - rect.width()) / 2 - rect.left
					: Math.min(0, -rect.left) + Math.max(0, getWidth() - rect.right);
			float dy = rect.height() <= getHeight() ? (getHeight() - rect.height()) / 2 - rect.top
					: Math.min(0, -rect.top) + Math.max(0, getHeight() - rect.bottom);
			matrix.postTranslate(dx, dy);
		}
		setImageMatrix(matrix);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetScale();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// While zoomed the picture keeps the drag, so the pager does not turn.
		getParent().requestDisallowInterceptTouchEvent(getScale() > initScale);
		return true;
	}
}
