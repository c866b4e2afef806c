/*
 * Keeps the wheel's position in one float, offset, counted in items. The gesture callbacks move it
 * during a drag, a settle animation moves it afterwards, and onDraw reads it to lay out the rows
 * around the middle. On release the view either snaps to the nearest whole item or, after a fling,
 * glides to where the Scroller says the fling would stop. Only an uncancelled settle wraps offset
 * back into the list and compares the result with selected, so the listener hears only when a
 * settle ends on a different item.
 */
package com.veldavio.common.widgets.wheelview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.util.Collections;
import java.util.List;

/**
 * A wheel of text items that wraps around (after the last item comes the first). Dragging or
 * flinging turns it; when it comes to rest on another item the listener gets that item's index
 * on the main thread. setInitPosition moves the wheel without telling the listener.
 */
public class LoopView extends View {

    /**
     * Rows that fit in the measured height; onDraw also paints one more row on each side, so rows
     * sliding in at the edges show.
     */
    private static final int VISIBLE_ITEMS = 7;
    /**
     * Row height is textSize times this: at 16sp and scaledDensity 2, textSize is 32px, a row is
     * 64px and the view is 448px tall before padding.
     */
    private static final float LINE_SPACING = 2f;

    /**
     * Starts empty so that measuring and drawing work before setItems; the draw, touch and
     * position paths check isEmpty.
     */
    private List<String> items = Collections.emptyList();
    private OnItemSelectedListener listener;
    private float textSize;
    /** Position of the wheel in items: item i sits in the middle when offset == i. */
    private float offset;
    /**
     * The index last reported or set; setInitPosition and settle keep it in [0, size), and settle
     * notifies only when its result differs from this.
     */
    private int selected;
    /**
     * Set when the current gesture flings, so the up event that caused the fling does not start a
     * 200 ms snap that would cancel the fling's animation.
     */
    private boolean flung;

    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final GestureDetector gestureDetector;
    private final Scroller scroller;
    private ValueAnimator animator;

    public LoopView(Context context) {
        super(context);
        centerPaint.setColor(0xff313131);
        centerPaint.setTextAlign(Paint.Align.CENTER);
        outerPaint.setColor(0xffafafaf);
        outerPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(0xffc5c5c5);
        setTextSize(16);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceY is the previous y minus the new y, so a finger moving up adds to
                // offset and the rows follow it: with 64px rows, 32px up adds 0.5.
                offset += distanceY / itemHeight();
                invalidate();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                flung = true;
                float h = itemHeight();
                // Runs the fling in pixels from the current position; the velocity is negated
                // because offset grows as the content moves up, and the bounds are set wide so
                // they do not stop the wheel.
                scroller.fling(0, (int) (offset * h), 0, (int) -velocityY, 0, 0, Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2);
                int duration = Math.min(scroller.getDuration(), 1500);
                // The Scroller only works out where the fling ends: a final y of 700px with 64px
                // rows gives 10.94, which settle rounds to item 11.
                settle(scroller.getFinalY() / h, duration);
                scroller.forceFinished(true);
                return true;
            }
        });
    }

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public void setItems(List<String> items) {
        this.items = items;
        // Keeps the current index, wrapped into the new list's size, without telling the listener;
        // layout is redone because the width follows the longest item.
        setInitPosition(selected);
        requestLayout();
    }

    public void setInitPosition(int position) {
        if (items.isEmpty()) {
            return;
        }
        // Wraps any int into range: with five items, -1 gives 4 and 7 gives 2.
        selected = Math.floorMod(position, items.size());
        offset = selected;
        invalidate();
    }

    /** Size in sp. */
    public void setTextSize(float size) {
        // Converts sp to pixels: 16sp at scaledDensity 2 is 32px.
        textSize = size * getResources().getDisplayMetrics().scaledDensity;
        centerPaint.setTextSize(textSize);
        outerPaint.setTextSize(textSize);
        requestLayout();
        invalidate();
    }

    private float itemHeight() {
        return textSize * LINE_SPACING;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float textWidth = 0;
        for (String item : items) {
            textWidth = Math.max(textWidth, centerPaint.measureText(item));
        }
        // Width is the widest item plus four text sizes of margin: a 100px item with 32px text
        // gives 228px plus padding.
        int width = (int) Math.ceil(textWidth + textSize * 4) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(itemHeight() * VISIBLE_ITEMS) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float h = itemHeight();
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        canvas.drawLine(0, centerY - h / 2, getWidth(), centerY - h / 2, linePaint);
        canvas.drawLine(0, centerY + h / 2, getWidth(), centerY + h / 2, linePaint);
        if (items.isEmpty()) {
            return;
        }
        // Splits offset into a base item and the fraction past it: 2.3 gives 2 and 0.3, and -1.25
        // gives -2 and 0.75, because floor rounds down.
        int whole = (int) Math.floor(offset);
        float frac = offset - whole;
        int half = VISIBLE_ITEMS / 2;
        Paint.FontMetrics fm = centerPaint.getFontMetrics();
        for (int k = -half - 1; k <= half + 1; k++) {
            float distance = k - frac;
            // Subtracting half of ascent plus descent centres the glyphs on the row's centre line,
            // since ascent is negative.
            float y = centerY + distance * h - (fm.ascent + fm.descent) / 2;
            // With five items, index -2 shows item 3.
            String text = items.get(Math.floorMod(whole + k, items.size()));
            // At exactly half way between two rows, neither row gets the dark paint.
            if (Math.abs(distance) < 0.5f) {
                canvas.drawText(text, centerX, y, centerPaint);
            } else {
                // Alpha fades linearly to zero at four rows out: a row two rows away gets 127.
                outerPaint.setAlpha((int) (255 * Math.max(0f, 1f - Math.abs(distance) / (half + 1))));
                canvas.drawText(text, centerX, y, outerPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (items.isEmpty()) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            if (animator != null) {
                // A touch stops any settle part way, and that settle's cancel flag keeps it from
                // reporting.
                animator.cancel();
            }
            flung = false;
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        gestureDetector.onTouchEvent(event);
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !flung) {
            settle(offset, 200);
        }
        return true;
    }

    /** Turns the wheel to the item nearest to target, then reports it if it changed. */
    private void settle(float target, int duration) {
        // Math.round rounds halves up: 2.5 gives 3 and -1.5 gives -1.
        final int end = Math.round(target);
        if (animator != null) {
            animator.cancel();
        }
        // Starts from the current offset, which after a long drag can lie outside the list; for
        // example 12.4 animates to 12 with five items.
        animator = ValueAnimator.ofFloat(offset, end);
        animator.setDuration(Math.max(duration, 1));
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                offset = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                // onAnimationEnd still runs after a cancel, so this flag tells it to leave offset
                // and selected alone.
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled) {
                    return;
                }
                // Puts offset back inside the list, which draws the same rows: 12 with five items
                // becomes 2.
                int index = Math.floorMod(end, items.size());
                offset = index;
                invalidate();
                if (index != selected) {
                    selected = index;
                    if (listener != null) {
                        listener.onItemSelected(index);
                    }
                }
            }
        });
        animator.start();
    }
}
