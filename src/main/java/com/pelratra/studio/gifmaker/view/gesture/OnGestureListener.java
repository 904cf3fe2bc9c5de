/*
 * Callbacks a gesture detector sends: drag deltas, a scale factor with its focus point, and a
 * fling's start point with its velocities.
 */
package com.pelratra.studio.gifmaker.view.gesture;

public interface OnGestureListener {
    void onDrag(final float dx, final float dy);

    void onScale(final float scaleFactor, final float x, final float y);

    void onFling(final float startX, final float startY, final float velocityX, final float velocityY);
}
