/*
 * Turns a single-pointer touch stream into drag and fling callbacks on an OnGestureListener. A
 * drag starts only after the finger travels touchSlop from the down point; after that, each move
 * reports its delta and advances lastX and lastY. On up, the VelocityTracker filled during the
 * drag gives the fling speed. getActiveX, getActiveY and the package-private lastX and lastY let a
 * subclass choose which pointer is tracked and reset the origin.
 */
package com.pelratra.studio.gifmaker.view.gesture;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import com.pelratra.studio.gifmaker.util.Logger;

public class CupcakeGestureDetector implements GestureDetector2 {

    /**
     * Origin of the next delta; package-private so MultiPointerGestureDetector can move it when
     * the tracked pointer changes.
     */
    float lastX;
    float lastY;
    final float touchSlop;
    final float minFlingVelocity;
    protected OnGestureListener listener;
    private boolean dragging;
    private VelocityTracker velocityTracker;

    public CupcakeGestureDetector(Context context) {
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        touchSlop = configuration.getScaledTouchSlop();
    }

    /**
     * Subclasses override this to read a chosen pointer; here it is always the first.
     */
    float getActiveX(MotionEvent ev) {
        return ev.getX();
    }

    float getActiveY(MotionEvent ev) {
        return ev.getY();
    }

    @Override
    public boolean isDragging() {
        return dragging;
    }

    @Override
    public void setListener(OnGestureListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isScaling() {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A fresh tracker for each gesture, recycled on up or cancel.
                velocityTracker = VelocityTracker.obtain();
                if (null != velocityTracker) {
                    velocityTracker.addMovement(ev);
                } else {
                    Logger.logWarningTagged("CupcakeGestureDetector", "Velocity tracker is null");
                }

                lastX = getActiveX(ev);
                lastY = getActiveY(ev);
                dragging = false;
                break;

            case MotionEvent.ACTION_MOVE:
                final float x = getActiveX(ev);
                final float y = getActiveY(ev);
                final float dx = x - lastX;
                final float dy = y - lastY;

                if (!dragging) {
                    // Use Pythagoras to see if drag length is larger than touch slop
                    dragging = Math.sqrt((dx * dx) + (dy * dy)) >= touchSlop;
                }

                // With touchSlop 16, a move of (10, 12) measures 15.6 and is not yet a drag; at
                // (12, 12) it measures 17.0, and the first onDrag gets the whole 12, 12, slop
                // included.
                if (dragging) {
                    // The listener must be set before moves arrive; GestureDetectorFactory sets it
                    // at creation.
                    listener.onDrag(dx, dy);
                    lastX = x;
                    lastY = y;

                    if (null != velocityTracker) {
                        velocityTracker.addMovement(ev);
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                // Recycle Velocity Tracker
                if (null != velocityTracker) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (dragging && null != velocityTracker) {
                    lastX = getActiveX(ev);
                    lastY = getActiveY(ev);

                    // Compute velocity in pixels per second
                    velocityTracker.addMovement(ev);
                    velocityTracker.computeCurrentVelocity(1000);

                    final float vX = velocityTracker.getXVelocity();
                    final float vY = velocityTracker.getYVelocity();

                    // If the velocity is at least minVelocity, perform a fling
                    if (Math.max(Math.abs(vX), Math.abs(vY)) >= minFlingVelocity) {
                        // The start point is the up position, and both velocities are passed
                        // negated.
                        listener.onFling(lastX, lastY, -vX, -vY);
                    }
                }

                // Recycle Velocity Tracker
                if (null != velocityTracker) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
            default:
                break;
        }

        return true;
    }
}
