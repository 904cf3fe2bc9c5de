package com.pelratra.studio.gifmaker.model.item;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.RectF;

import com.pelratra.studio.gifmaker.labeleditor.EditItem;
import com.pelratra.studio.gifmaker.labeleditor.MaskManager;

/**
 * A static sticker: the raw resource whose name the sticker panel gave, found the way
 * view.sticker.StickerAdapter shows it.
 */
public class StickerOverlay extends EditItem {

    public StickerOverlay(Context context, String name, RectF drawRect, MaskManager maskManager) {
        super(context, maskManager, drawRect);
        int resId = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        if (resId != 0) {
            setBitmap(BitmapFactory.decodeResource(context.getResources(), resId));
        }
    }

    /**
     * False when no raw resource has that name or it could not be decoded.
     */
    public boolean hasSticker() {
        return bitmap != null;
    }
}
