/*
 * Drives press, click and long-press handling for a group of item views. Each touch first goes to
 * a gesture detector, which reports long presses for the view last touched. It then goes to the
 * callback's onTouch and through a small press state machine. A down press marks the view pressed
 * and disables every other view in the shared list. An up or cancel enables them again, so only
 * one item in the group reacts at a time.
 */
package com.pelratra.studio.gifmaker.imagemanager;

import android.app.Activity;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import java.util.ArrayList;

public class ButtonTouchListener implements View.OnTouchListener
{
    /**
     * Stays null until the posted runnable runs on the UI thread, and onTouch skips gesture
     * detection until then.
     */
    private GestureDetector gestureDetector = null;
    private boolean upHandled = false;
    private ArrayList views = null;
    private TouchCallback callback = null;
    private TouchBlocker blocker = null;

    public interface TouchCallback
    {
        public void onClick(View view);
        public void onTouch(View view, MotionEvent motionEvent);
        public void onLongPress(View view);
    }

    public interface TouchBlocker
    {
        public boolean isBlocked();
    }

    /**
     * The context must be an Activity, since it is cast to one to post the detector's creation,
     * and each element of views must be a View.
     */
    public ButtonTouchListener(Context context, ArrayList views, TouchCallback callback)
    {
        this.views = views;
        this.callback = callback;

        ((Activity)context).runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
                {
                    @Override
                    public void onLongPress(MotionEvent e)
                    {
                        // currentView is the view from the latest onTouch call, set just before
                        // the event is fed to the detector.
                        callback.onLongPress(currentView);
                    }
                });
            }
        });
    }

    private void disableOthers(View excludedView)
    {
        if (views != null)
        {
            View view;
            for (int i=0; i<views.size(); i++)
            {
                view = (View)views.get(i);
                if (view != excludedView)
                    view.setEnabled(false);
            }
        }
    }

    private void enableOthers(View excludedView)
    {
        if (views != null)
        {
            View view;
            for (int i=0; i<views.size(); i++)
            {
                view = (View)views.get(i);
                if (view != excludedView)
                    view.setEnabled(true);
            }
        }
    }

    /**
     * Bounds are inclusive and in the view's own coordinates: with a width of 100, an x of 0 or
     * 100 counts as inside, while -1 or 101 does not.
     */
    public boolean isInside(View v, MotionEvent event)
    {
        int viewWidth = v.getWidth();
        int viewHeight = v.getHeight();
        int x = (int)event.getX();
        int y = (int)event.getY();

        return x >=0 && x <= viewWidth && y >=0 && y <= viewHeight;
    }

    private View currentView = null;
    public boolean onTouch(View v, MotionEvent event)
    {
        if (blocker!= null && blocker.isBlocked())
            return true;

        if (gestureDetector != null) {
            currentView = v;
            gestureDetector.onTouchEvent(event);
        }

        if (callback != null)
            callback.onTouch(v, event);

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                v.setPressed(true);
                v.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
                disableOthers(v);
                break;

            case MotionEvent.ACTION_UP:
                // A click fires only if the finger was still inside at release, since ACTION_MOVE
                // clears the pressed state once the finger leaves the view.
                if (v.isPressed() && !upHandled)
                {
                    upHandled = true;

                    if (event.getAction() != MotionEvent.ACTION_CANCEL)
                        v.playSoundEffect(SoundEffectConstants.CLICK);

                    v.setPressed(false);

                    if (callback != null)
                        callback.onClick(v);

                    upHandled = false;
                }
            // Reached by fall-through from ACTION_UP as well, so the other views are re-enabled
            // after a click or after a release outside.
            case MotionEvent.ACTION_CANCEL:
                enableOthers(v);

                break;

            case MotionEvent.ACTION_MOVE:
                if (isInside(v, event))
                    v.setPressed(true);
                else
                    v.setPressed(false);
                break;
        }

        // Every event is consumed, including those ignored while blocked, so the view's own click
        // handling never sees them.
        return true;
    }
}
