package com.veldavio.common.widgets.datewheelview.graphics;

import android.graphics.Canvas;

import com.veldavio.common.widgets.datewheelview.widget.WheelView;

/**
 * Holo skin: a white wheel with two lines in the style's border colour above and below the
 * middle row.
 */
public class HoloDrawable extends WheelDrawable {

    private final int mWheelSize;
    private final int mItemH;

    public HoloDrawable(int width, int height, WheelView.WheelViewStyle style, int wheelSize, int itemH) {
        super(width, height, style);
        mWheelSize = wheelSize;
        mItemH = itemH;
    }

    @Override
    public void draw(Canvas canvas) {
        setPaintColor(0xffffffff);
        canvas.drawRect(0, 0, mWidth, mHeight, mPaint);
        float top = mItemH * (mWheelSize / 2);
        float stroke = Math.max(2, mItemH / 20f);
        setPaintColor(mStyle.holoBorderColor);
        canvas.drawRect(0, top, mWidth, top + stroke, mPaint);
        canvas.drawRect(0, top + mItemH - stroke, mWidth, top + mItemH, mPaint);
    }
}
