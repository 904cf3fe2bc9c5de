/*
 * A ScrollView whose scrolling can be switched off. When off, it neither intercepts touches bound
 * for its children nor consumes its own, so a child such as a dragged item keeps receiving the
 * whole gesture.
 */
package com.pelratra.studio.gifmaker.imagemanager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class GifScrollView extends ScrollView
{
    private boolean scrollable = true;

    public GifScrollView(Context context)
    {
        super(context);
    }

    public GifScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public GifScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        if (scrollable)
        {
            return super.onInterceptTouchEvent(ev);
        }
        else
        {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        if (scrollable)
        {
            return super.onTouchEvent(ev);
        }
        else
        {
            return false;
        }
    }

    /**
     * Takes effect from the next touch event the view receives.
     */
    public void setScrollable(boolean scrollable)
    {
        this.scrollable = scrollable;
    }
}
