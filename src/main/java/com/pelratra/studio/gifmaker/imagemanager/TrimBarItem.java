/*
 * A positioned item that carries a left bar view. It follows the same neighbor and position
 * contract as the removable item. Here, though, applyMovePosition jumps straight to the target
 * with no animation, so isAnimating is always false. setCurrentFirstPosition also stretches the
 * left bar to the rect's height. The bar's background can switch between solid black and a cursor
 * drawable.
 */
package com.pelratra.studio.gifmaker.imagemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelratra.studio.gifmaker.R;

public class TrimBarItem extends ImageItemBase implements PositionedItem
{
    private PositionedItem leftButton = null;
    private PositionedItem rightButton = null;

    private Rect currentPosition = null;
    private Rect movePosition = null;

    /**
     * Looked up in setThumbnail, so the bar methods need the thumbnail set first.
     */
    private LinearLayout leftBar = null;

    public TrimBarItem(Context context)
    {
        super(context);
    }

    @Override
    public void clear()
    {
        currentPosition = null;
        movePosition = null;

        leftButton = null;
        rightButton = null;

        super.clear();
    }

    @Override
    public void setThumbnail(Bitmap thumbnail)
    {

        super.setThumbnail(thumbnail);

        currentPosition = new Rect();
        movePosition = new Rect();

        leftBar = (LinearLayout)findViewById(R.id.left_bar);


    }

    /**
     * Unlike the removable item's copyState, this uses setCurrentFirstPosition, so the left bar
     * height follows the copied rect too.
     */
    public void copyState(PositionedItem positionedItem)
    {
        this.setLeftButton(positionedItem.getLeftButton());
        this.setRightButton(positionedItem.getRightButton());

        this.setCurrentFirstPosition(positionedItem.getCurrentPosition());
    }

    public void setLeftBarBlack()
    {
        // Opaque black in ARGB form.
        leftBar.setBackgroundColor(0xFF000000);
    }

    @Override
    public void applyMovePosition()
    {
        // The bounds and the current position change at once: a target of (120, 0, 220, 50) moves
        // the view there within this call.
        this.setLeft(movePosition.left);
        this.setTop(movePosition.top);
        this.setRight(movePosition.right);
        this.setBottom(movePosition.bottom);

        currentPosition.set(movePosition);
    }

    @Override
    public boolean isAnimating()
    {
        return false;
    }

    @Override
    public void snapToLeftButton()
    {
        if (leftButton != null)
        {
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
        // Resets changed frames to the recorded position, the same way the removable item does.
        if (changed)
        {
            this.setLeft(currentPosition.left);
            this.setTop(currentPosition.top);
            this.setRight(currentPosition.right);
            this.setBottom(currentPosition.bottom);

        }

        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void setCurrentFirstPosition(Rect position)
    {
        currentPosition.set(position.left, position.top, position.right,
                position.bottom);
        // The left bar's params are cast to RelativeLayout params, so its parent must be a
        // RelativeLayout. Only the height follows the rect.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) leftBar.getLayoutParams();
        params.height = position.height();
        leftBar.setLayoutParams(params);
    }

    @Override
    public void setCurrentPosition(Rect position)
    {
        // Unlike setCurrentFirstPosition, this leaves the left bar's height unchanged.
        currentPosition.set(position.left, position.top, position.right, position.bottom);
    }

    public void showLeftBarCursor(int left){
        // Replaces the bar's background with the cursor drawable, and setLeftBarBlack switches it
        // back to a solid color.
        leftBar.setBackgroundResource(R.drawable.image_thumbnail_cursor);
    }

    @Override
    public void setLeftButton(PositionedItem leftButton)
    {
        this.leftButton = leftButton;
    }

    @Override
    public void setMovePosition(Rect position)
    {
        movePosition.set(position.left, position.top, position.right,
                position.bottom);
    }

    @Override
    public void setRightButton(PositionedItem rightButton)
    {
        this.rightButton = rightButton;
    }

}
