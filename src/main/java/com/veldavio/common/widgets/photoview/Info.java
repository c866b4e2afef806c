package com.veldavio.common.widgets.photoview;

import android.graphics.RectF;

/**
 * Where a PhotoView's image was on screen when getInfo was called; animaTo moves an image there.
 */
public class Info {

    /** The image's bounds in screen coordinates. */
    final RectF mImgRect;

    Info(RectF imgRect) {
        mImgRect = imgRect;
    }
}
