package com.pelratra.studio.gifmaker.model.item;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.pelratra.studio.gifmaker.labeleditor.EditItem;
import com.pelratra.studio.gifmaker.labeleditor.MaskManager;

/**
 * A picked image. The overlay owns the bitmap from here on and recycles it on release.
 */
public class BitmapOverlay extends EditItem {

    public BitmapOverlay(Context context, MaskManager maskManager, RectF drawRect, Bitmap image) {
        super(context, maskManager, drawRect);
        setBitmap(image);
    }
}
