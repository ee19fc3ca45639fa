/*
 * An ImageView that places its bitmap with its own matrices instead of a scale type. A base matrix
 * fits the rotated bitmap inside the view, and a supplementary matrix holds zoom and pan on top of
 * it. Every change rebuilds the shown matrix as base followed by supp. Setting a bitmap before the
 * view has a width is deferred to the next layout, each layout refits the base and discards any
 * zoom, and replaced bitmaps go to an optional recycler.
 */
package com.pelnezo.ivms8700.images.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.pelnezo.ivms8700.images.RotatedBitmap;

public class ImageViewTouch extends ImageView {
	
	public float maxScale;// 支持的最大比例
	public float minScale;// 支持的最小比例
	public float baseScale;// 基础比例
	
	/**
	 * 回收Bitmap
	 */
	private BitmapRecycler recycler;
	
	/**
	 * baseMatrix fits the bitmap to the view, suppMatrix holds zoom and pan, and displayMatrix is
	 * the reused result of base followed by supp.
	 */
	protected Matrix baseMatrix = new Matrix();
	protected Matrix suppMatrix = new Matrix();
	protected final Matrix displayMatrix = new Matrix();
	private final float[] matrixValues = new float[9];
	
	protected final RotatedBitmap bitmapInfo = new RotatedBitmap(null);
	
	int viewWidth = -1;
	int viewHeight = -1;
	
	protected Handler handler = new Handler();
	
	/**
	 * Only the latest deferred setBitmapHolder call is kept, because each new one overwrites the
	 * last.
	 */
	private Runnable pendingLayout = null;
	
	public ImageViewTouch(Context context) {
		super(context);
		initialize();
	}
	
	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	public void setRecycler(BitmapRecycler r) {
        recycler = r;
    }
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		viewWidth = right - left;
		viewHeight = bottom - top;
		
		// The deferred call is cleared before it runs so that it executes once.
		Runnable r = pendingLayout;
		if (null != r) {
			pendingLayout = null;
			r.run();
		}
		// This refits the base to the new size and resets supp, so any zoom or pan is lost on each
		// layout.
		if (null != bitmapInfo.getBitmap()) {
			computeBaseMatrix(bitmapInfo, baseMatrix);
			suppMatrix.reset();
			setImageMatrix(getImageViewMatrix());
		}
	}
	
	@Override
	public void setImageBitmap(Bitmap bitmap) {
		setBitmapRotated(bitmap, 0);
	}
	
	private void setBitmapRotated(Bitmap bitmap, int rotation) {
		super.setImageBitmap(bitmap);
		Drawable d = getDrawable();
		if (d != null) {
            d.setDither(true);
        }
	
		// The old bitmap goes to the recycler only if a recycler is set and the new bitmap is a
		// different object.
		Bitmap old = bitmapInfo.getBitmap();
		bitmapInfo.setBitmap(bitmap);
		bitmapInfo.setRotation(rotation);
        // 如果旧的Bitmap已被替换,则回收旧的Bitmap
		if (old != null && old != bitmap && recycler != null) {
            recycler.recycle(old);
        }
	}
	
	public void setBitmap(Bitmap bitmap, boolean resetSupp) {
		RotatedBitmap rotatedBitmap = new RotatedBitmap(bitmap);
        setBitmapHolder(rotatedBitmap, resetSupp);
    }
	
	private void setBitmapHolder(final RotatedBitmap rotBitmap, final boolean reSuppMatrix) {
        // With no width yet the fit cannot be computed, so the call is captured and replayed from
        // onLayout.
        if (getWidth() <= 0) {
        	// 尚未布局,等onLayout时再设置
        	pendingLayout = new Runnable() {
            @Override
            public void run() {
                setBitmapHolder(rotBitmap, reSuppMatrix);
            }
	        };
	        return;
        }
		// A null bitmap clears the base and goes through setImageBitmap, which also hands the old
		// bitmap to the recycler.
		if (null != rotBitmap.getBitmap()) {
			computeBaseMatrix(rotBitmap, baseMatrix);
			setBitmapRotated(rotBitmap.getBitmap(), rotBitmap.getRotation());
		} else {
			baseMatrix.reset();
			setImageBitmap(null);
		}
		if (reSuppMatrix) {
            suppMatrix.reset();
        }
		
		setImageMatrix(getImageViewMatrix());
		
		maxScale = getMaxScale();
		minScale = getMinScale();
		baseScale = getMatrixScale(baseMatrix);
	}
	
	protected void centerImage(boolean horizontal, boolean vertical) {
		centerImageMatrix(horizontal, vertical, false);
	}
	
	/**
	 * Adds a translation to suppMatrix so that, on each requested axis, an image smaller than the
	 * view is centered and a larger one has any edge gap closed. For example, a view height of
	 * 1000 and a mapped height of 600 with its top at 100 give deltaY = 200 - 100 = 100.
	 */
	private void centerImageMatrix(boolean horizontal, boolean vertical, boolean skipSetImageMatrix) {
		if (null == bitmapInfo.getBitmap()) {
            return;
        }
		Matrix m = getImageViewMatrix();
		RectF rect = new RectF(0, 0, bitmapInfo.getBitmap().getWidth(), bitmapInfo.getBitmap().getHeight());
		m.mapRect(rect);
		float h = rect.height();
		float w = rect.width();
		float deltaX = 0, deltaY = 0;
		
		if (vertical) {
			int viewHeight = getHeight();
			if (h < viewHeight) {
				deltaY = (viewHeight - h) / 2 - rect.top;
			} else if (rect.top > 0) {
				deltaY = -rect.top;
			} else if (rect.bottom < viewHeight) {
				deltaY = getHeight() - rect.bottom;
			}
		}
		
		if (horizontal) {
			int width = getWidth();
			if (w < width) {
				deltaX = (width - w) / 2 - rect.left;
			} else if (rect.left > 0) {
				deltaX = -rect.left;
			} else if (rect.right < width) {
				deltaX = width - rect.right;
			}
		}
		translateBy(deltaX, deltaY);
		if (!skipSetImageMatrix) {
            setImageMatrix(getImageViewMatrix());
        }
	}
	
	private void initialize() {
		setScaleType(ScaleType.MATRIX);
	}
	
	protected float getMatrixValue(Matrix matrix, int whichValue) {
        matrix.getValues(matrixValues);
        return matrixValues[whichValue];
    }
	
	protected float getMatrixScale(Matrix matrix) {
        return getMatrixValue(matrix, Matrix.MSCALE_X);
    }
	
	protected float getScale() {
        return getMatrixScale(suppMatrix);
    }
	
	/**
	 * Scales the rotated bitmap to fit inside the view, at most 3x, and then centers it. For
	 * example, a 1920x1080 unrotated bitmap in a 1080x1920 view gets scale 0.5625 and becomes
	 * 1080x607.5, shifted down (1920 - 607.5) / 2 = 656.25.
	 */
	private void computeBaseMatrix(RotatedBitmap rotatedBitmap, Matrix matrix) {
        float viewW = getWidth();
        float viewH = getHeight();
        float w = rotatedBitmap.getDisplayWidth();
        float h = rotatedBitmap.getDisplayHeight();

        matrix.reset();

        float widthScale = Math.min(viewW / w, 3.0f);
        float heightScale = Math.min(viewH / h, 3.0f);
        float scale = Math.min(widthScale, heightScale);

        matrix.postConcat(rotatedBitmap.createMatrix());
        matrix.postScale(scale, scale);
        matrix.postTranslate((viewW - (w * scale)) / 2F, (viewH - (h * scale)) / 2F);
    }
	
	protected Matrix getImageViewMatrix() {
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        return displayMatrix;
    }
	
	protected float getMaxScale() {
        if (bitmapInfo.getBitmap() == null) {
          return 1F;
        }

        // The ratio of bitmap to view size on the larger axis, times 4; a 2000x1000 display size
        // in a 1000x500 view gives 8.
        float fw = (float) bitmapInfo.getDisplayWidth() / (float) viewWidth;
        float fh = (float) bitmapInfo.getDisplayHeight() / (float) viewHeight;
        return Math.max(fw, fh) * 4;
    }
	
	protected float getMinScale() {
        float scale = getMatrixScale(baseMatrix);
        // A base below 1 gives 1; otherwise the result is its reciprocal, so a base of 2 gives
        // 0.5.
        return scale < 1F ? 1F : 1F / scale;
    }
	
	/**
	 * Only the upper limit is enforced. Going from 2 to 3 posts a 1.5 scale about the pivot, and
	 * the image is then re-centered and clamped.
	 */
	protected void zoomTo(float scale, float centerX, float centerY) {
		if (scale > maxScale) {
            scale = maxScale;
        }
		float oldScale = getScale();
        float deltaScale = scale / oldScale;

        suppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
        setImageMatrix(getImageViewMatrix());
        centerImage(true, true);
	}
	
	protected void zoomTo(float scale) {
        float cx = getWidth() / 2F;
        float cy = getHeight() / 2F;
        zoomTo(scale, cx, cy);
    }
	
	/**
	 * Pans so the given point sits at the view center, then zooms about that center.
	 */
	protected void zoomAndCenter(float scale, float centerX, float centerY) {
        float cx = getWidth() / 2F;
        float cy = getHeight() / 2F;
        float dx = cx - centerX;
        float dy = cy - centerY;
        translateAndRefresh(dx, dy);
        zoomTo(scale, cx, cy);
    }
	
	protected void scaleTo(float scale, float centerX, float centerY) {
        float oldScale = getScale();
        float deltaScale = scale / oldScale;
        suppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
        setImageMatrix(getImageViewMatrix());
    }
	
	/**
	 * Updates suppMatrix and displayMatrix but does not apply them to the view, so a later
	 * setImageMatrix is needed.
	 */
	protected void scaleWithoutRefresh(float scale, float centerX, float centerY) {
        float oldScale = getScale();
        float deltaScale = scale / oldScale;

        suppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
        getImageViewMatrix();
    }
	
	/**
	 * A 300 ms view animation around absolute pivot pixels that changes only the drawing, not
	 * suppMatrix.
	 */
	protected void animateScale(float oldScale, float deltaScale, float pivotX, float pivotY) {
        ScaleAnimation scaleAnimation = new ScaleAnimation(
                oldScale,
                deltaScale,
                oldScale,
                deltaScale, 
                pivotX,
                pivotY);
        scaleAnimation.setDuration(300);
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {}
        });
        startAnimation(scaleAnimation);
    }
	
	protected void translateBy(float x, float y) {
        suppMatrix.postTranslate(x, y);
    }
	protected void translateAndRefresh(float x, float y) {
        translateBy(x, y);
        setImageMatrix(getImageViewMatrix());
    }
	
	public interface BitmapRecycler {
		public void recycle(Bitmap b);
	}
}
