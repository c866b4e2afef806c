/*
 * Adds touch zoom, pan and rotation to an ImageView through one extra matrix, mZoom, which onDraw
 * applies over the image matrix. Each touch goes to a scale detector, a two-finger angle tracker
 * and a gesture detector; each changes mZoom, and zoom and pan call fixBounds to pull the image
 * back into place. imageRect maps the drawable through both matrices, and getInfo, animaTo,
 * fixBounds and canScrollHorizontally build on it. While an animaTo animation runs, touches are
 * swallowed.
 */
package com.veldavio.common.widgets.photoview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that, once enabled, zooms with two fingers or a double tap, pans when zoomed and
 * rotates with a two-finger twist. The zoom is a matrix drawn over the ImageView's own scale
 * type. A single tap goes to the OnClickListener; a ViewPager around it pages while the image
 * has no hidden part on that side. Disabled, it is a plain ImageView.
 */
public class PhotoView extends ImageView implements OnRotateListener {

    /**
     * Upper clamp for zoom; the lower clamp of 0.5 is in zoom, and a release below 1 resets.
     */
    private static final float MAX_SCALE = 3f;
    private static final float DOUBLE_TAP_SCALE = 2f;
    private static final int ANIMA_DURATION = 300;

    private final Matrix mZoom = new Matrix();
    private final GestureDetector mGestures;
    private final ScaleGestureDetector mScaler;
    private boolean mEnabled;
    /**
     * Scale set by zoom; animaTo and onRotate change mZoom without updating it.
     */
    private float mScale = 1f;
    /**
     * Finger angle in degrees at the previous two-finger move; NaN when there is none, so the
     * first move of a twist only records the angle.
     */
    private float mLastAngle = Float.NaN;
    /**
     * Non-null only while animaTo runs; onTouchEvent ignores gestures during that time.
     */
    private ValueAnimator mAnimator;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double tap toggles: a zoomed image returns to plain, otherwise it zooms to 2x
                // around the tap.
                if (mScale > 1f) {
                    reset();
                } else {
                    zoom(DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Panning works only when zoomed in; at scale 1 or below the drag is consumed and
                // does nothing.
                if (mScale > 1f) {
                    mZoom.postTranslate(-distanceX, -distanceY);
                    fixBounds();
                }
                return true;
            }
        });
        mScaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The detector reports the change since its last event, so it multiplies onto
                // mScale; zoom clamps the result.
                zoom(mScale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void enable() {
        mEnabled = true;
    }

    public void disenable() {
        mEnabled = false;
    }

    /** The current place of the image on screen. */
    public Info getInfo() {
        int[] location = new int[2];
        getLocationOnScreen(location);
        RectF img = imageRect();
        // Moves the view-local rect to screen coordinates, so a PhotoView at another place can
        // animate to it.
        img.offset(location[0], location[1]);
        return new Info(img);
    }

    /**
     * Moves and scales the image to the place in info, then runs callback on the main thread.
     * Without an info (or an image) it only runs the callback.
     */
    public void animaTo(Info info, final Runnable callback) {
        RectF from = imageRect();
        // An empty rect has no size to map from or to; the callback still runs, posted so it comes
        // after this call returns.
        if (info == null || from.isEmpty() || info.mImgRect.isEmpty()) {
            post(callback);
            return;
        }
        int[] location = new int[2];
        getLocationOnScreen(location);
        RectF to = new RectF(info.mImgRect);
        to.offset(-location[0], -location[1]);
        Matrix step = new Matrix();
        // step maps the current image rect onto the target, and appending it to mZoom gives the
        // end matrix: from 0,0-100,100 to 50,50-250,250 gives scale 2 and a shift of 50.
        step.setRectToRect(from, to, Matrix.ScaleToFit.FILL);
        final float[] start = new float[9];
        final float[] end = new float[9];
        mZoom.getValues(start);
        Matrix target = new Matrix(mZoom);
        target.postConcat(step);
        target.getValues(end);
        cancelAnimation();
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(ANIMA_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = animation.getAnimatedFraction();
                float[] values = new float[9];
                for (int i = 0; i < 9; i++) {
                    values[i] = start[i] + (end[i] - start[i]) * t;
                }
                mZoom.setValues(values);
                invalidate();
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Cleared before the callback so touches, or another animaTo started by the
                // callback, are no longer blocked.
                mAnimator = null;
                callback.run();
            }
        });
        mAnimator.start();
    }

    /** Back to the plain image: no zoom, pan or rotation. */
    public void reset() {
        cancelAnimation();
        mZoom.reset();
        mScale = 1f;
        invalidate();
    }

    @Override
    public void onRotate(float deltaAngle, float focusX, float focusY) {
        mZoom.postRotate(deltaAngle, focusX, focusY);
        invalidate();
    }

    private void cancelAnimation() {
        if (mAnimator != null) {
            ValueAnimator animator = mAnimator;
            mAnimator = null;
            // Listeners come off before cancelling, because cancel would otherwise call
            // onAnimationEnd and run the callback.
            animator.removeAllListeners();
            animator.cancel();
        }
    }

    private void zoom(float scale, float focusX, float focusY) {
        // Clamps to 0.5..3, then posts only the ratio to the current scale: going from 2 to 3
        // posts a factor of 1.5 around the focus.
        scale = Math.max(0.5f, Math.min(scale, MAX_SCALE));
        float factor = scale / mScale;
        mScale = scale;
        mZoom.postScale(factor, factor, focusX, focusY);
        fixBounds();
    }

    /** The image's bounds in this view, zoom included. */
    private RectF imageRect() {
        Drawable d = getDrawable();
        RectF r;
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            // Without a drawable size, the content area (view minus padding) is used as the image.
            r = new RectF(0, 0, getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        } else {
            r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            getImageMatrix().mapRect(r);
        }
        // The image matrix works inside the padding, while mZoom applies to the whole canvas in
        // onDraw, so the rect moves to view coordinates first.
        r.offset(getPaddingLeft(), getPaddingTop());
        mZoom.mapRect(r);
        return r;
    }

    /** Centres the image where it is smaller than the view, and leaves no gap at an edge where it is larger. */
    private void fixBounds() {
        RectF r = imageRect();
        mZoom.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
        invalidate();
    }

    /**
     * Offset for one axis. If the image fits it is centred: start 10, end 60, size 100 gives (100
     * - 50) / 2 - 10 = 15. If larger, a gap at the start pulls it back to 0, a gap at the end
     * pushes it out to size, otherwise 0.
     */
    private static float shift(float start, float end, int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        return end < size ? size - end : 0;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (!mEnabled || mScale <= 1f) {
            return false;
        }
        RectF r = imageRect();
        // A pixel of leeway keeps float rounding at an edge from stopping a surrounding ViewPager
        // from paging.
        return direction > 0 ? r.right > getWidth() + 1 : r.left < -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mEnabled) {
            return super.onTouchEvent(event);
        }
        if (mAnimator != null) {
            return true;
        }
        // Each detector sees every event, so one pinch can zoom and rotate at once.
        mScaler.onTouchEvent(event);
        rotate(event);
        mGestures.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Zoom below 1 lasts only while fingers are down; on release the image goes back to
            // plain.
            if (mScale < 1f) {
                reset();
            }
        }
        return true;
    }

    /** Turns a change in the angle between two fingers into onRotate. */
    private void rotate(MotionEvent event) {
        // Any other event, including a finger going up or down, forgets the last angle, so a new
        // twist starts without a jump.
        if (event.getPointerCount() != 2 || event.getActionMasked() != MotionEvent.ACTION_MOVE) {
            mLastAngle = Float.NaN;
            return;
        }
        float angle = (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
        if (!Float.isNaN(mLastAngle)) {
            float delta = angle - mLastAngle;
            // Wraps across the ±180° seam of atan2: 170 to -170 gives -340, which becomes 20.
            if (delta > 180) {
                delta -= 360;
            } else if (delta < -180) {
                delta += 360;
            }
            onRotate(delta, (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
        }
        mLastAngle = angle;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mZoom.isIdentity()) {
            super.onDraw(canvas);
            return;
        }
        int save = canvas.save();
        canvas.concat(mZoom);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
