/*
 * onScrollChanged drives the header offset and the percentage, and onTouchEvent handles
 * pull-to-stretch. Both do nothing until setParallaxView is called. A pull begins on the first
 * move while scrolled to the top, records the header height at that moment, and grows the header
 * by half the finger distance. Lifting or cancelling restores the recorded height and calls
 * onSwipeUp.
 */
package com.veldavio.family.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * A ScrollView with a header (the parallax view) that scrolls at half speed. Scrolling reports
 * how far the header has scrolled away, in percent of its height; pulling down at the top
 * stretches the header, which springs back when the finger lifts.
 */
public class ParallaxScrollView extends ScrollView {

    public interface OnTranslateListener {
        void onTranslate(int percent);
    }

    public interface OnSwipeListener {
        void onSwipeUp();

        void onSwiping(float deltaY);
    }

    /**
     * While null, scrolling and touches behave like a plain ScrollView.
     */
    private View parallaxView;
    private OnTranslateListener onTranslateListener;
    private OnSwipeListener onSwipeListener;
    /** Where a pull at the top started, or NaN when none is going on. */
    private float pullStartY = Float.NaN;
    /**
     * The header height recorded when the pull started; it is restored on release.
     */
    private int parallaxHeight;
    /**
     * True once the header has been enlarged in the current gesture, so release restores the
     * height and notifies only then.
     */
    private boolean stretched;

    public ParallaxScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setParallaxView(View parallaxView) {
        this.parallaxView = parallaxView;
    }

    public void setOnTranslateListener(OnTranslateListener onTranslateListener) {
        this.onTranslateListener = onTranslateListener;
    }

    public void setOnSwipeListener(OnSwipeListener onSwipeListener) {
        this.onSwipeListener = onSwipeListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (parallaxView == null) {
            return;
        }
        // Shifting the header down by half the scroll makes it move up at half the content's
        // speed.
        parallaxView.setTranslationY(t / 2f);
        // The height is read now, since callers size the header after setParallaxView.
        int height = parallaxView.getHeight();
        if (onTranslateListener != null && height > 0) {
            // For example, 150 px of scroll with a 300 px header gives 50. Integer division
            // truncates, and the value passes 100 once the scroll exceeds the header height.
            onTranslateListener.onTranslate(t * 100 / height);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (parallaxView != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    // Once the content is scrolled, the pull origin is cleared; a later return to
                    // the top starts a new pull from that finger position.
                    if (getScrollY() != 0) {
                        pullStartY = Float.NaN;
                        break;
                    }
                    if (Float.isNaN(pullStartY)) {
                        pullStartY = ev.getY();
                        parallaxHeight = parallaxView.getHeight();
                    }
                    float deltaY = ev.getY() - pullStartY;
                    // A non-positive delta means no pull, so ScrollView handles the move normally.
                    if (deltaY > 0) {
                        stretched = true;
                        // For example, a 400 px header with the finger 120 px below the start
                        // becomes 460 px.
                        setParallaxHeight(parallaxHeight + (int) (deltaY / 2));
                        if (onSwipeListener != null) {
                            onSwipeListener.onSwiping(deltaY);
                        }
                        // The move is consumed without reaching ScrollView, so the content does
                        // not scroll while the header stretches.
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    pullStartY = Float.NaN;
                    if (stretched) {
                        stretched = false;
                        // The recorded height is set back in one step.
                        setParallaxHeight(parallaxHeight);
                        if (onSwipeListener != null) {
                            onSwipeListener.onSwipeUp();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }

    private void setParallaxHeight(int height) {
        ViewGroup.LayoutParams lp = parallaxView.getLayoutParams();
        // A view without layout params, such as one not yet attached, is left as it is.
        if (lp != null) {
            lp.height = height;
            parallaxView.setLayoutParams(lp);
        }
    }
}
