/*
 * Lays out one content view filling the padded area and a spinner circle above it, and turns a
 * vertical drag from an edge of the content into a pull. onInterceptTouchEvent takes over once
 * startDragIfPulled sees the finger pass the slop towards an edge the content can't scroll past;
 * onTouchEvent then turns the distance into mPull, moves the circle and grows the arc. After a
 * release past mTrigger it stays refreshing, and both touch callbacks return false until
 * setRefreshing(false).
 */
package com.veldavio.common.widgets.refresh.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.widget.CircularProgressDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.veldavio.family.R;

/**
 * Pull to refresh from the top and, when the layout's direction allows it, from the bottom.
 * Pulling down while the content is at its top, or up while it is at its end, drags a spinner
 * in; letting go past the trigger distance keeps it spinning and calls
 * OnRefreshListener.onRefresh with TOP or BOTTOM. setRefreshing(false) hides it again.
 * The direction comes from the layout attribute direction (top, bottom or both; top if unset).
 */
public class SwipyRefreshLayout extends ViewGroup {

    public interface OnRefreshListener {
        void onRefresh(SwipyRefreshLayoutDirection direction);
    }

    /**
     * Half the finger's travel becomes pull, so reaching the trigger takes twice its distance of
     * finger movement.
     */
    private static final float DRAG_RATE = 0.5f;

    private final SwipyRefreshLayoutDirection mDirection;
    private final ImageView mCircle;
    private final CircularProgressDrawable mProgress;
    private final int mTouchSlop;
    private final int mCircleSize;
    /**
     * Pull at which a release refreshes; the pull is capped at twice this.
     */
    private final int mTrigger;
    /**
     * The first child that is not the circle, looked up once by target() and kept.
     */
    private View mTarget;
    private OnRefreshListener mListener;
    private boolean mRefreshing;
    private boolean mDragging;
    /**
     * Where the pull is measured from: the down point, then moved to where the drag started so the
     * slop is not counted.
     */
    private float mDownY;
    private float mPull;
    /** The side being pulled: TOP or BOTTOM. */
    private SwipyRefreshLayoutDirection mPulling = SwipyRefreshLayoutDirection.TOP;

    public SwipyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwipyRefreshLayout);
        mDirection = SwipyRefreshLayoutDirection.getFromInt(a.getInt(R.styleable.SwipyRefreshLayout_direction, 0));
        a.recycle();
        float density = getResources().getDisplayMetrics().density;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mCircleSize = (int) (40 * density);
        mTrigger = (int) (64 * density);
        mProgress = new CircularProgressDrawable(context);
        mProgress.setStyle(CircularProgressDrawable.DEFAULT);
        GradientDrawable circleBackground = new GradientDrawable();
        circleBackground.setShape(GradientDrawable.OVAL);
        circleBackground.setColor(Color.WHITE);
        // Stroke one dp wide, truncated to whole pixels.
        circleBackground.setStroke((int) density, 0xffcccccc);
        mCircle = new ImageView(context);
        mCircle.setBackground(circleBackground);
        mCircle.setImageDrawable(mProgress);
        mCircle.setVisibility(GONE);
        addView(mCircle);
        // Without this, getChildDrawingOrder is not called, and the circle, added first, would be
        // drawn under the content.
        setChildrenDrawingOrderEnabled(true);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    public void setColorSchemeColors(int... colors) {
        mProgress.setColorSchemeColors(colors);
    }

    /** Shows or hides the spinner; never calls the listener. */
    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
        if (refreshing) {
            // Puts the circle at the trigger distance from mPulling's side, which is TOP unless
            // the last pull was from the bottom.
            moveCircle(mTrigger);
            mProgress.start();
        } else {
            mProgress.stop();
            mCircle.setVisibility(GONE);
        }
    }

    private View target() {
        // Looked up lazily because children from a layout file are added after the constructor,
        // which has already added the circle.
        if (mTarget == null) {
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) != mCircle) {
                    mTarget = getChildAt(i);
                    break;
                }
            }
        }
        return mTarget;
    }

    private boolean allows(SwipyRefreshLayoutDirection direction) {
        return mDirection == SwipyRefreshLayoutDirection.BOTH || mDirection == direction;
    }

    /** Starts a drag once the finger has moved past the slop towards a side that can refresh. */
    private void startDragIfPulled(float y) {
        float dy = y - mDownY;
        View target = target();
        // canScrollVertically(-1) false means the content is at its top, so moving down more than
        // the slop there starts a TOP pull.
        if (dy > mTouchSlop && allows(SwipyRefreshLayoutDirection.TOP) && !target.canScrollVertically(-1)) {
            mPulling = SwipyRefreshLayoutDirection.TOP;
        } else if (dy < -mTouchSlop && allows(SwipyRefreshLayoutDirection.BOTTOM) && !target.canScrollVertically(1)) {
            mPulling = SwipyRefreshLayoutDirection.BOTTOM;
        } else {
            return;
        }
        mDragging = true;
        // Restarting from here makes mPull begin at 0 instead of jumping by the slop.
        mDownY = y;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || mRefreshing || target() == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) {
                    startDragIfPulled(ev.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
            default:
                break;
        }
        // Returning true once dragging takes the rest of the gesture from the content, which gets
        // a cancel; later events come to onTouchEvent.
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || mRefreshing || target() == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when no child took the down; returning true keeps the gesture coming
                // here.
                mDownY = ev.getY();
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) {
                    startDragIfPulled(ev.getY());
                }
                if (mDragging) {
                    // Flips the sign for a bottom pull, so mPull grows as the finger moves away
                    // from the edge.
                    float dy = (ev.getY() - mDownY) * (mPulling == SwipyRefreshLayoutDirection.TOP ? 1 : -1);
                    // Example: 200 px of finger travel with mTrigger 128 gives 100 px of pull;
                    // moving back past the start clamps to 0.
                    mPull = Math.min(Math.max(dy * DRAG_RATE, 0), mTrigger * 2);
                    moveCircle(mPull);
                    // The arc grows to 0.8 of a turn at the trigger: a pull of 100 gives 100 / 128
                    // * 0.8 = 0.625.
                    mProgress.setStartEndTrim(0f, Math.min(0.8f, mPull / mTrigger * 0.8f));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancel never refreshes, even past the trigger.
                boolean pulledFar = mDragging && mPull >= mTrigger && ev.getActionMasked() == MotionEvent.ACTION_UP;
                mDragging = false;
                mPull = 0;
                if (pulledFar) {
                    setRefreshing(true);
                    if (mListener != null) {
                        mListener.onRefresh(mPulling);
                    }
                } else {
                    mCircle.setVisibility(GONE);
                }
                return true;
            default:
                return true;
        }
    }

    /** Places the spinner pull pixels in from the pulled side. */
    private void moveCircle(float pull) {
        mCircle.setVisibility(VISIBLE);
        // Layout puts the circle at y 0, so the translation is its whole position: TOP enters from
        // above with its bottom edge at pull, BOTTOM sits with its top edge pull above the bottom.
        float y = mPulling == SwipyRefreshLayoutDirection.TOP ? pull - mCircleSize : getHeight() - pull;
        mCircle.setTranslationY(y);
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // A list asks this as soon as it scrolls; the pull is still checked against its edges.
        if (!(target() instanceof AbsListView)) {
            super.requestDisallowInterceptTouchEvent(disallowIntercept);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the size the parent gives, then measures both children exactly: the content to the
        // padded area, the circle to mCircleSize square.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        View target = target();
        if (target != null) {
            target.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));
        }
        int circleSpec = MeasureSpec.makeMeasureSpec(mCircleSize, MeasureSpec.EXACTLY);
        mCircle.measure(circleSpec, circleSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View target = target();
        if (target != null) {
            target.layout(getPaddingLeft(), getPaddingTop(), r - l - getPaddingRight(), b - t - getPaddingBottom());
        }
        int left = (r - l - mCircleSize) / 2;
        mCircle.layout(left, 0, left + mCircleSize, mCircleSize);
    }

    /** The spinner, added first, is drawn last, over the content. */
    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // Example with the circle at index 0 and three children: drawing order 1, 2, then 0.
        int circle = indexOfChild(mCircle);
        if (i == childCount - 1) {
            return circle;
        }
        return i >= circle ? i + 1 : i;
    }
}
