/*
 * Pairs a bitmap with a rotation in degrees and derives its on-screen size and a matrix from them.
 * The display size swaps width and height for sideways rotations, and createMatrix rotates about
 * the bitmap's center so that the result lands inside a box of that display size at the origin.
 */
package com.pelnezo.ivms8700.images;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class RotatedBitmap {
	
	private Bitmap bitmap;
	private int rotation;
	
	public RotatedBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		this.rotation = 0;
	}

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public int getRotation() {
        return rotation;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
    
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
    
    public Matrix createMatrix() {
        Matrix m = new Matrix();

        if (rotation != 0) {
            m.preTranslate(-(bitmap.getWidth() / 2), -(bitmap.getHeight() / 2));
            m.postRotate(rotation);
            m.postTranslate(getDisplayWidth() / 2, getDisplayHeight() / 2);
        }

        return m;
    }
    
    public boolean isSideways() {
        // Integer division truncates, so 90 and 270 give 1 and 3 and count as sideways, 180 gives
        // 2 and does not, and 45 gives 0 and does not.
        return ((rotation / 90) % 2) != 0;
    }

    public int getDisplayHeight() {
        return isSideways() ? bitmap.getWidth() : bitmap.getHeight();
    }

    public int getDisplayWidth() {
        return isSideways() ? bitmap.getHeight() : bitmap.getWidth();
    }
}
