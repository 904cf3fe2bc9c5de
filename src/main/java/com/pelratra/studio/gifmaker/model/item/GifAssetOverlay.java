package com.pelratra.studio.gifmaker.model.item;

import android.content.Context;
import android.graphics.RectF;

import com.pelratra.studio.gifmaker.labeleditor.MaskManager;

/**
 * A GIF sticker from the sticker panel. MaskManager passes its asset path under gif-stickers/ with
 * isAsset true.
 */
public class GifAssetOverlay extends GifOverlay {

    public GifAssetOverlay(Context context, MaskManager maskManager, RectF drawRect, String path,
                           boolean isAsset) {
        super(context, maskManager, drawRect, path, isAsset);
    }
}
