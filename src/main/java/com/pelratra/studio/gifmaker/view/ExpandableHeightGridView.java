package com.pelratra.studio.gifmaker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that is as tall as all its rows. It sits in a vertical list inside a ScrollView, which
 * does the scrolling, so the grid itself never scrolls.
 */
public class ExpandableHeightGridView extends GridView {

    /**
     * Constructor
     * @param context context
     * @param attrs attributes
     */
    public ExpandableHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Inside a ScrollView the height comes unspecified, for which GridView measures one row
        // only. The largest AT_MOST size makes it measure every row instead.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
