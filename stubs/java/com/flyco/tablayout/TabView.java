/*
 * Part of the flyco tablayout stand-in: one tab of CommonTabLayout or SlidingTabLayout. It holds
 * the tab's content and its badge, and lays the badge out beside the content's anchor (the icon
 * or the title): its left edge at the anchor's right edge plus the left margin, its top at the
 * anchor's top less the bottom margin (both in dp), kept inside the tab.
 */
package com.flyco.tablayout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

import com.flyco.roundview.RoundTextView;
import com.flyco.tablayout.utils.UnreadMsgUtils;

class TabView extends FrameLayout {

    static final int SELECTED_COLOR = Color.rgb(0x1E, 0x88, 0xE5);
    static final int UNSELECTED_COLOR = Color.rgb(0x88, 0x88, 0x88);

    final RoundTextView badge;
    private View anchor;
    private float badgeLeftDp;
    private float badgeBottomDp;

    TabView(Context context) {
        super(context);
        badge = new RoundTextView(context);
        badge.getDelegate().setBackgroundColor(Color.rgb(0xF4, 0x35, 0x30));
        badge.setTextColor(Color.WHITE);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        badge.setVisibility(GONE);
        addView(badge, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** Adds the tab's content, with {@code anchor} (inside it) as the view the badge sits beside. */
    void setContent(View content, View anchor) {
        addView(content, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.anchor = anchor;
    }

    void showMsg(int count) {
        UnreadMsgUtils.show(badge, count);
    }

    void hideMsg() {
        badge.setVisibility(GONE);
    }

    void setMsgMargin(float leftDp, float bottomDp) {
        badgeLeftDp = leftDp;
        badgeBottomDp = bottomDp;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (anchor == null || badge.getVisibility() == GONE) {
            return;
        }
        Rect rect = new Rect(0, 0, anchor.getWidth(), anchor.getHeight());
        offsetDescendantRectToMyCoords(anchor, rect);
        float density = getResources().getDisplayMetrics().density;
        int width = badge.getMeasuredWidth();
        int height = badge.getMeasuredHeight();
        int x = Math.max(0, Math.min(rect.right + Math.round(badgeLeftDp * density), getWidth() - width));
        int y = Math.max(0, Math.min(rect.top - Math.round(badgeBottomDp * density), getHeight() - height));
        badge.layout(x, y, x + width, y + height);
    }

    int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
