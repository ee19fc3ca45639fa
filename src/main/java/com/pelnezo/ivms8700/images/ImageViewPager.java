/*
 * A ViewPager subclass with the standard code and XML constructors, adding no behavior of its own.
 */
package com.pelnezo.ivms8700.images;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class ImageViewPager extends ViewPager {

    public ImageViewPager(Context context) {
        super(context);
    }

    public ImageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
