/*
 * Hosts a floating item while it is dragged. pressButton adds the item to this layout and starts a
 * drag, and from then on onInterceptTouchEvent takes every event. Both it and the touch listener
 * keep the item's center under the finger, and the listener reports bounds to onMove. Up or cancel
 * calls release, which removes the item and passes its final bounds to onDrop. The last touch
 * point is shared state, updated by each event, which pressButton uses to place the item.
 */
package com.pelratra.studio.gifmaker.imagemanager;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class GifSelectedImageLayout extends FrameLayout
{
    /**
     * Non-null only between pressButton and release.
     */
    private RemovableImageItem pressedButton = null;

    /**
     * Last touch coordinates in this layout's space, refreshed by each intercepted or handled
     * event.
     */
    private float touchX;
    private float touchY;
    private boolean dragging = false;
    private DropListener dropListener = null;

    public interface DropListener
    {
        public void onDrop(Rect rect, RemovableImageItem removableImageItem);

        public void onMove(Rect rect);
    }

    // Constructors
    public GifSelectedImageLayout(Context context)
    {
        super(context);
        setupTouchListener();
    }

    public GifSelectedImageLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setupTouchListener();
    }

    public GifSelectedImageLayout(Context context, AttributeSet attrs,
                                  int defStyle)
    {
        super(context, attrs, defStyle);
        setupTouchListener();
    }

    /**
     * This method sets up the onTouch listener that drags the pressed button.
     *
     */
    private void setupTouchListener()
    {
        // While dragging, events reach this listener because onInterceptTouchEvent returned true
        // for them.
        this.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent ev)
            {
                // don't handle touches that aren't for us
                if (!dragging)
                {
                    return false;
                }

                touchX = ev.getX();
                touchY = ev.getY();

                boolean handled = false;
                switch (ev.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        // The translation centers the item on the touch: with a width of 100 and a
                        // height of 50, a touch at (300, 200) gives (250, 175). Sizes are ints, so
                        // the halves round down.
                        pressedButton.setTranslationX(touchX
                                - pressedButton.getWidth() / 2);
                        pressedButton.setTranslationY(touchY
                                - pressedButton.getHeight() / 2);

                        // The reported rect is the layout bounds shifted by the same offset, so
                        // bounds (0, 0, 100, 50) at that touch give (250, 175, 350, 225).
                        // dropListener must be non-null here, and only pressButton sets it.
                        dropListener
                                .onMove(new Rect((int) (pressedButton.getLeft()
                                         + touchX - pressedButton.getWidth()
                                        / 2), (int) (pressedButton.getTop()
                                         + touchY - pressedButton.getHeight()
                                        / 2),
                                        (int) (pressedButton.getRight() + touchX
                                                - pressedButton.getWidth() / 2),
                                        (int) (pressedButton.getBottom()
                                                + touchY - pressedButton
                                                .getHeight() / 2)));
                        handled = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // handled stays false for up and cancel, so these events return false
                        // after the drop.
                        release(touchX, touchY);
                        break;
                }
                return handled;
            }
        });
    }

    /**
     * dragging is cleared first so later events pass through to the children again. pressedButton
     * is nulled last, so getPressedButton returns null once onDrop returns. With no pressed item,
     * this only resets the drag state.
     */
    public void release(float touchX, float touchY)
    {
        // hand the dropped button and its final bounds to the drop listener

        dragging = false;

        if (pressedButton != null)
        {
            removeView(pressedButton);

            dropListener.onDrop(
                    new Rect((int) (pressedButton.getLeft() + touchX - pressedButton.getWidth() / 2), (int) (pressedButton.getTop()
                            + touchY - pressedButton.getHeight()
                            / 2),
                            (int) (pressedButton.getRight() + touchX - pressedButton.getWidth() / 2),
                            (int) (pressedButton.getBottom() + touchY - pressedButton.getHeight() / 2)),
                    pressedButton);
        }

        pressedButton = null;
    }

    /**
     * The item must not already have a parent, since it is added as a child here. Its position
     * comes from the touch recorded by the most recent event, not from a parameter.
     */
    public void pressButton(RemovableImageItem pressedButton,
                            DropListener dropListener)
    {
        this.dropListener = dropListener;
        dragging = true;
        this.pressedButton = pressedButton;
        addView(this.pressedButton);

        // Align the center of the button with the location of the touch.
        this.pressedButton.setTranslationX(touchX - this.pressedButton.getWidth() / 2);
        this.pressedButton.setTranslationY(touchY - this.pressedButton.getHeight() / 2);
    }

    public RemovableImageItem getPressedButton()
    {
        return pressedButton;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        touchX = ev.getX();
        touchY = ev.getY();

        // Coordinates are recorded even when not dragging, so a later pressButton call can place
        // the item at the finger.
        if (dragging)
        {
            switch (ev.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    pressedButton.setTranslationX(touchX - pressedButton.getWidth() / 2);
                    pressedButton.setTranslationY(touchY - pressedButton.getHeight() / 2);
                    return true;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    release(touchX, touchY);
                    return true;
            }

            // Any other action is still intercepted while dragging.
            return true;
        }

        return false;
    }
}
