package com.veldavio.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A list that shows all its rows (see AutoResizingListView). With scrolling off it ignores drags,
 * so only taps reach it and the scrolling parent moves instead.
 */
public class FullListView extends AutoResizingListView {

    private boolean scrollEnable = true;

    public FullListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollEnable(boolean scrollEnable) {
        this.scrollEnable = scrollEnable;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!scrollEnable && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }
}
