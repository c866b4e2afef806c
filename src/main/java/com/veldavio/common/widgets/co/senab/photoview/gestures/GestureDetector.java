/*
 * Contract for a detector that consumes motion events, reports scaling, and notifies a gesture
 * listener.
 */
package com.veldavio.common.widgets.co.senab.photoview.gestures;

import android.view.MotionEvent;

public interface GestureDetector {

	boolean onTouchEvent(MotionEvent ev);

	boolean isScaling();

	void setOnGestureListener(OnGestureListener listener);

}
