package com.pelratra.studio.gifmaker.model.item;

import android.content.Context;
import android.graphics.RectF;

import com.pelratra.studio.gifmaker.labeleditor.MaskManager;

/**
 * A GIF file the user picked. MaskManager passes its file path with isAsset false.
 */
public class GifFileOverlay extends GifOverlay {

    public GifFileOverlay(Context context, MaskManager maskManager, RectF drawRect, String path,
                          boolean isAsset) {
        super(context, maskManager, drawRect, path, isAsset);
    }
}
