/*
 * Interface that the detectors built by GestureDetectorFactory implement: feed events, query drag
 * and scale state, and attach a listener.
 */
package com.pelratra.studio.gifmaker.view.gesture;

import android.view.MotionEvent;

public interface GestureDetector2 {

    boolean onTouchEvent(MotionEvent ev);

    boolean isScaling();

    void setListener(OnGestureListener listener);

    boolean isDragging();
}
