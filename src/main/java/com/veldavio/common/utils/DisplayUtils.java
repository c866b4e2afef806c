package com.veldavio.common.utils;

import android.content.Context;

public class DisplayUtils {

    /** Height of the status bar in px (0 if the system names none). */
    public static int getStatusBarHeight(Context context) {
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }
}
