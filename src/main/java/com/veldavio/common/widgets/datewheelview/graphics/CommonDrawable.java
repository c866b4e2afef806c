/*
 * Paints the Common wheel background as four rects, each drawn over the last: the grey fill, the
 * white band of the middle row, then a 2-pixel line at each edge of that band.
 */
package com.veldavio.common.widgets.datewheelview.graphics;

import android.graphics.Canvas;

import com.veldavio.common.widgets.datewheelview.widget.WheelView;

/**
 * Common skin: a grey wheel with the middle row on a white band between two grey lines.
 */
public class CommonDrawable extends WheelDrawable {

    private final int mWheelSize;
    private final int mItemH;

    public CommonDrawable(int width, int height, WheelView.WheelViewStyle style, int wheelSize, int itemH) {
        super(width, height, style);
        mWheelSize = wheelSize;
        mItemH = itemH;
    }

    @Override
    public void draw(Canvas canvas) {
        setPaintColor(0xffe4e4e4);
        canvas.drawRect(0, 0, mWidth, mHeight, mPaint);
        // Integer division picks the middle row: with 5 rows of 40 px, top is 40 * 2 = 80.
        float top = mItemH * (mWheelSize / 2);
        setPaintColor(0xffffffff);
        canvas.drawRect(0, top, mWidth, top + mItemH, mPaint);
        setPaintColor(0xffb4b4b4);
        canvas.drawRect(0, top, mWidth, top + 2, mPaint);
        canvas.drawRect(0, top + mItemH - 2, mWidth, top + mItemH, mPaint);
    }
}
