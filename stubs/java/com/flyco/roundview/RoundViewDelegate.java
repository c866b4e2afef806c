/*
 * Stand-in for the flyco roundview RoundViewDelegate: paints its view's background as a rounded
 * (pill-shaped) fill.
 */
package com.flyco.roundview;

import android.graphics.drawable.GradientDrawable;
import android.view.View;

public class RoundViewDelegate {

    private final View view;

    RoundViewDelegate(View view) {
        this.view = view;
    }

    public void setBackgroundColor(int color) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        // GradientDrawable caps the radius at half the shorter side, which rounds the ends fully.
        background.setCornerRadius(10000);
        view.setBackground(background);
    }
}
