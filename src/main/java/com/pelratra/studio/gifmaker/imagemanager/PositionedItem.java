/*
 * Contract for items that hold left and right neighbor links and two rectangles: a current
 * position and a pending move position, which applyMovePosition commits.
 */
package com.pelratra.studio.gifmaker.imagemanager;

import android.graphics.Rect;

public interface PositionedItem
{
    public void applyMovePosition();

    public boolean isAnimating();

    public void snapToLeftButton();

    public void snapToRightButton();

    public Rect getCurrentPosition();

    public PositionedItem getLeftButton();

    public PositionedItem getRightButton();

    public void setCurrentFirstPosition(Rect rect);

    public void setCurrentPosition(Rect rect);

    public void setLeftButton(PositionedItem leftButton);

    public void setMovePosition(Rect rect);

    public void setRightButton(PositionedItem rightButton);
}
