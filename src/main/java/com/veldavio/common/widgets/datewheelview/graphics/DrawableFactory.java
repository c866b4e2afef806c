/*
 * Picks a wheel's background drawable from its skin: Common and Holo get drawables that also take
 * wheel size and item height, and any other skin gets a WheelDrawable built from width, height and
 * style only.
 */
package com.veldavio.common.widgets.datewheelview.graphics;

import android.graphics.drawable.Drawable;

import com.veldavio.common.widgets.datewheelview.widget.WheelView;

public class DrawableFactory {
    public static Drawable createDrawable(WheelView.Skin skin, int width, int height, WheelView.WheelViewStyle style, int wheelSize, int itemH) {
        return skin.equals(WheelView.Skin.Common) ? new CommonDrawable(width, height, style, wheelSize, itemH) : (skin.equals(WheelView.Skin.Holo) ? new HoloDrawable(width, height, style, wheelSize, itemH) : new WheelDrawable(width, height, style));
    }
}
