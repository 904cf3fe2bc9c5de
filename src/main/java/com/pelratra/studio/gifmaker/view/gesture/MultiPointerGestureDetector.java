/*
 * Extends the single-pointer detector to follow one chosen pointer during multi-touch. Each event
 * first updates activePointerId, switching to another finger when the tracked one lifts, then
 * resolves that id to an index for getActiveX and getActiveY before the base drag and fling logic
 * runs.
 */
package com.pelratra.studio.gifmaker.view.gesture;

import android.annotation.TargetApi;
import android.content.Context;
import android.view.MotionEvent;

import com.pelratra.studio.gifmaker.view.zoom.MotionEventHelper;

@TargetApi(5)
public class MultiPointerGestureDetector extends CupcakeGestureDetector {

    /**
     * -1 means no pointer is tracked.
     */
    private int activePointerId = -1;
    private int activePointerIndex = 0;

    public MultiPointerGestureDetector(Context context) {
        super(context);
    }

    @Override
    float getActiveX(MotionEvent ev) {
        // If reading by index throws, the event's first pointer is read instead.
        try {
            return ev.getX(activePointerIndex);
        } catch (Exception e) {
            return ev.getX();
        }
    }

    @Override
    float getActiveY(MotionEvent ev) {
        try {
            return ev.getY(activePointerIndex);
        } catch (Exception e) {
            return ev.getY();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = ev.getPointerId(0);
                break;
            case MotionEvent.ACTION_CANCEL:
                activePointerId = -1;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                final int pointerIndex = MotionEventHelper.getPointerIndex(ev.getAction());
                final int pointerId = ev.getPointerId(pointerIndex);
                if (pointerId == activePointerId) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    activePointerId = ev.getPointerId(newPointerIndex);
                    // Resetting lastX and lastY to the new finger keeps the next delta from
                    // jumping by the distance between the fingers.
                    lastX = ev.getX(newPointerIndex);
                    lastY = ev.getY(newPointerIndex);
                }
                break;
            case MotionEvent.ACTION_UP:
                activePointerId = -1;
                break;
            default:
                break;
        }
        // With no tracked id, pointer id 0 is looked up.
        activePointerIndex = ev.findPointerIndex(activePointerId != -1 ? activePointerId : 0);
        try {
            // An IllegalArgumentException from the base handling is swallowed, and the event still
            // counts as handled.
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return true;
        }
    }
}
