/*
 * A thumbnail item with a remove icon that slides to new slots. Callers set a move position, often
 * by snapping to a neighbor's current position. applyMovePosition then animates the view there
 * over 150 ms and records the rect as the current position when the animation ends. onLayout pins
 * the view to the current position, so layout passes don't undo a move.
 */
package com.pelratra.studio.gifmaker.imagemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.pelratra.studio.gifmaker.R;

import java.util.ArrayList;

public class RemovableImageItem extends ImageItemBase implements PositionedItem
{
    public interface RemoveListener
    {
        public void onRemove(RemovableImageItem item);
    }

    private PositionedItem leftButton = null;
    private PositionedItem rightButton = null;
    private Animation moveAnimation = null;
    private boolean animating = false;

    private Rect currentPosition = null;
    private Rect movePosition = null;

    private ImageView removeButton = null;
    private boolean removed = false;
    /**
     * Set through setButtonChangeCallback; a tap on the remove icon does nothing while it is null.
     */
    RemoveListener removeListener;

    public RemovableImageItem(Context context)
    {
        super(context);
    }

    @Override
    public void clear()
    {
        super.clear();
        currentPosition = null;
        movePosition = null;

        leftButton = null;
        rightButton = null;
    }

    @Override
    public void setThumbnail(Bitmap thumbnail)
    {
        super.setThumbnail(thumbnail);

        removeButton = (ImageView) findViewById(R.id.image_item_remove);
        removeButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                if (removeListener != null)
                {
                    removeListener.onRemove(RemovableImageItem.this);
                }
            }
        });

        currentPosition = new Rect();
        movePosition = new Rect();

    }

    public void handleTouch(View v, MotionEvent motionEvent)
    {
        switch (motionEvent.getAction())
        {
            case MotionEvent.ACTION_UP:
                break;
        }
    }

    @Override
    public void attachTouchListener(
            ButtonTouchListener.TouchCallback callback,
            ArrayList<PositionedItem> others)
    {
        super.attachTouchListener(callback, others);
    }

    /**
     * Shares the neighbor references and copies the position into this item's own rect, without
     * resizing the view.
     */
    public void copyState(PositionedItem positionedItem)
    {
        this.setLeftButton(positionedItem.getLeftButton());
        this.setRightButton(positionedItem.getRightButton());
        this.setCurrentPosition(positionedItem.getCurrentPosition());
    }

    @Override
    public void applyMovePosition()
    {
        // Set before the animation starts, so isAnimating reports true at once.
        animating = true;

        // The offset is relative to the current position: moving from left 0 to left 120 with
        // equal tops gives a translation of (120, 0).
        float translateX = movePosition.left - currentPosition.left;
        float translateY = movePosition.top - currentPosition.top;

        moveAnimation = new TranslateAnimation(0, translateX, 0, translateY);
        moveAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Record the changes
                if (movePosition != null && currentPosition != null)
                {
                    setLeft(movePosition.left);
                    setTop(movePosition.top);
                    setRight(movePosition.right);
                    setBottom(movePosition.bottom);

                    currentPosition.set(movePosition);
                }

                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation arg0)
            {
            }

            @Override
            public void onAnimationStart(Animation arg0)
            {
                animating = true;
            }
        });

        moveAnimation.setFillEnabled(true);
        moveAnimation.setDuration(150);
        startAnimation(moveAnimation);
    }

    @Override
    public boolean isAnimating()
    {
        return animating;
    }

    @Override
    public void snapToLeftButton()
    {
        if (leftButton != null)
        {
            // Only the target rect changes, and nothing moves until applyMovePosition runs. With
            // no left neighbor, the previous target is kept.
            movePosition.set(leftButton.getCurrentPosition());
        }
    }

    @Override
    public void snapToRightButton()
    {
        if (rightButton != null)
        {
            movePosition.set(rightButton.getCurrentPosition());
        }
    }

    @Override
    public Rect getCurrentPosition()
    {
        // Returns a copy, so callers cannot change this item's position through the returned rect.
        return new Rect(currentPosition);
    }

    @Override
    public PositionedItem getLeftButton()
    {
        return leftButton;
    }

    @Override
    public PositionedItem getRightButton()
    {
        return rightButton;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Resets the bounds to the recorded position whenever the frame changes, overriding what
        // the parent computed.
        if (changed)
        {
            this.setLeft(currentPosition.left);
            this.setTop(currentPosition.top);
            this.setRight(currentPosition.right);
            this.setBottom(currentPosition.bottom);
        }

        super.onLayout(changed, l, t, r, b);
    }

    public void setButtonChangeCallback(RemoveListener listener)
    {
        removeListener = listener;
    }

    @Override
    public void setCurrentFirstPosition(Rect position)
    {
        // Also resizes the view to the rect, so the item must be in a FrameLayout.
        currentPosition.set(position.left, position.top, position.right,
                position.bottom);
        setSize(position.width(), position.height());
    }

    @Override
    public void setCurrentPosition(Rect position){
        // Unlike setCurrentFirstPosition, this does not resize the view.
        currentPosition.set(position.left, position.top, position.right, position.bottom);
    }

    @Override
    public void setLeftButton(PositionedItem leftButton)
    {
        this.leftButton = leftButton;
    }

    @Override
    public void setMovePosition(Rect position)
    {
        movePosition.set(position.left, position.top, position.right, position.bottom);
    }

    @Override
    public void setRightButton(PositionedItem rightButton)
    {
        this.rightButton = rightButton;
    }
}
