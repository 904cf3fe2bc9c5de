package com.pelratra.studio.gifmaker.view.zoom;

import android.view.MotionEvent;

/**
 * Small MotionEvent helpers for the touch detectors.
 */
public class MotionEventHelper {

    /**
     * The pointer index packed into a pointer-down or pointer-up action.
     */
    public static int getPointerIndex(int action) {
        return (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    }
}
