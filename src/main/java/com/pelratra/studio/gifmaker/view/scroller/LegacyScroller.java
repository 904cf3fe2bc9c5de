/*
 * Backs FlingScroller with the plain Scroller, which has no overscroll, so fling drops overX and
 * overY and stops within the min and max bounds. The other calls delegate unchanged:
 * computeScrollOffset returns true while a fling is still running and updates the position that
 * getCurrX and getCurrY read.
 */
package com.pelratra.studio.gifmaker.view.scroller;

import android.content.Context;
import android.widget.Scroller;

public class LegacyScroller extends FlingScroller {

    private final Scroller scroller;

    public LegacyScroller(Context context) {
        scroller = new Scroller(context);
    }

    @Override
    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY,
                      int maxY, int overX, int overY) {
        scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
    }

    @Override
    public void forceFinished(boolean finished) {
        scroller.forceFinished(finished);
    }

    @Override
    public boolean computeScrollOffset() {
        return scroller.computeScrollOffset();
    }

    @Override
    public boolean isFinished() {
        return scroller.isFinished();
    }

    @Override
    public int getCurrX() {
        return scroller.getCurrX();
    }

    @Override
    public int getCurrY() {
        return scroller.getCurrY();
    }
}
