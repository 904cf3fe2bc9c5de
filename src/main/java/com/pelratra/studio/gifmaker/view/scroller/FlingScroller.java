package com.pelratra.studio.gifmaker.view.scroller;

import android.content.Context;
import android.os.Build;

/**
 * A fling scroller for the zoom controller, whichever scroller class the platform level has.
 */
public abstract class FlingScroller {

    /**
     * Below Gingerbread a plain Scroller, below Ice Cream Sandwich an OverScroller, and the
     * Ice Cream Sandwich one from then on.
     */
    public static FlingScroller getScroller(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            return new LegacyScroller(context);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return new GingerbreadScroller(context);
        } else {
            return new IceCreamSandwichScroller(context);
        }
    }

    public abstract boolean computeScrollOffset();

    public abstract void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX,
                               int minY, int maxY, int overX, int overY);

    public abstract void forceFinished(boolean finished);

    public abstract boolean isFinished();

    public abstract int getCurrX();

    public abstract int getCurrY();
}
