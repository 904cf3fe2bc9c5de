package com.pelratra.studio.gifmaker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.pelratra.studio.gifmaker.util.Logger;

/**
 * This class help user can give a video view a fixed size
 *
 */
public class MyVideoView extends VideoView {

    /**
     * Zero in either dimension means no fixed size, and onMeasure falls back to normal measuring.
     */
    private int height = 0;
    private int width = 0;

    /**
     * Constructor
     * @param context
     */
    public MyVideoView(Context context) {
        super(context);
    }

    /**
     * Constructor
     * @param context context
     * @param attrs attributes
     */
    public MyVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructor
     * @param context context
     * @param attrs attributes
     * @param defStyle style
     */
    public MyVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Set new size for this video
     * @param width new width of this video view
     * @param height new height of this video view
     */
    public void setDimensions(int width, int height) {
        this.height = height;
        this.width = width;
        Logger.logVerboseTagged("dev.tag", "setDimensions " + width + ", " + height);
        // Sets the surface buffer size. requestLayout then runs onMeasure again with the new
        // values.
        this.getHolder().setFixedSize(this.width, this.height);
        requestLayout();
        invalidate();
    }

    /**
     * Use the fixed size if one was set, otherwise measure normally
     * @param widthMeasureSpec width measure spec
     * @param heightMeasureSpec height measure spec
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both must be non-zero. The fixed size is used as is, and the parent's measure specs are
        // ignored.
        if (height != 0 && width != 0) {
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
