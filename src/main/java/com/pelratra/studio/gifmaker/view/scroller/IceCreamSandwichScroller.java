/*
 * Same OverScroller behaviour as GingerbreadScroller; its computeScrollOffset override delegates
 * to the shared scroller just as the parent does.
 */
package com.pelratra.studio.gifmaker.view.scroller;

import android.annotation.TargetApi;
import android.content.Context;

@TargetApi(14)
public class IceCreamSandwichScroller extends GingerbreadScroller {

    public IceCreamSandwichScroller(Context context) {
        super(context);
    }

    @Override
    public boolean computeScrollOffset() {
        return scroller.computeScrollOffset();
    }

}
