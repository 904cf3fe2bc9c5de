/*
 * An ImageView whose image is overlaid with stickers drawn by an attached MaskManager. After
 * normal drawing and layout, it passes the canvas and its new bounds to the manager, and hands
 * each touch event to it. With no manager set, it draws only the image and reports touches as
 * unhandled.
 */
package com.pelratra.studio.gifmaker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.pelratra.studio.gifmaker.labeleditor.MaskManager;

public class WatermarkContentView extends ImageView {

    public MaskManager maskManager;

    public WatermarkContentView(Context context) {
        super(context);
    }

    public WatermarkContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WatermarkContentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WatermarkContentView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The image is drawn first, so the stickers land on top of it.
        super.onDraw(canvas);

        if (maskManager != null) {
            maskManager.drawStickers(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (maskManager != null) {
            maskManager.setParentRect(changed, left, top, right, bottom);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (maskManager != null) {
            return maskManager.onTouchEvent(event);
        }

        // Returning false without a manager lets touches fall through to parent views.
        return false;
    }

    public void setMaskManager(MaskManager maskManager) {
        this.maskManager = maskManager;
    }

}
