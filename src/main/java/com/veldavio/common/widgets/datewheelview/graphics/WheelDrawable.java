/*
 * Draws a wheel background sized by the width and height given at construction, not by the
 * drawable's bounds; subclasses reuse its paint, sizes and style, and set colours through
 * setPaintColor so that setAlpha scales every fill.
 */
package com.veldavio.common.widgets.datewheelview.graphics;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.veldavio.common.widgets.datewheelview.widget.WheelView;

/**
 * The plain wheel background: one light fill. The skins that mark the middle row extend it.
 */
public class WheelDrawable extends Drawable {

    protected final int mWidth;
    protected final int mHeight;
    protected final WheelView.WheelViewStyle mStyle;
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Alpha from setAlpha, 0 to 255; it is applied at each setPaintColor call, not to the paint
     * directly.
     */
    private int mAlpha = 255;

    public WheelDrawable(int width, int height, WheelView.WheelViewStyle style) {
        mWidth = width;
        mHeight = height;
        mStyle = style;
    }

    @Override
    public void draw(Canvas canvas) {
        setPaintColor(0xfff7f7f7);
        canvas.drawRect(0, 0, mWidth, mHeight, mPaint);
    }

    /** Sets the paint's colour, keeping the alpha given to setAlpha. */
    protected void setPaintColor(int color) {
        mPaint.setColor(color);
        // Scales the colour's own alpha by mAlpha: an opaque colour with mAlpha 128 gets 255 * 128
        // / 255 = 128.
        mPaint.setAlpha(Color.alpha(color) * mAlpha / 255);
    }

    @Override
    public void setAlpha(int alpha) {
        mAlpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
