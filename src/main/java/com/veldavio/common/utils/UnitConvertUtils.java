/*
 * Converts dp to px and back with the display density, rounding to the nearest integer.
 */
package com.veldavio.common.utils;

import android.content.Context;

/**
 * dp and px by the screen density.
 */
public class UnitConvertUtils {

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // At density 1.5, 3 dp gives 4.5, which rounds to 5 px.
        return Math.round(dpValue * scale);
    }

    public static int px2dip(Context context, float pxValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return Math.round(pxValue / scale);
    }
}
