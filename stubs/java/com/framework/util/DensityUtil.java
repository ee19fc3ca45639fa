package com.framework.util;

import android.content.Context;

/** Small working replacement of the MVP base library the app was built on; only the members the app calls. */
public final class DensityUtil {

    public static int dip2px(Context context, float dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
