package com.pelratra.studio.gifmaker.model.item;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.pelratra.studio.gifmaker.labeleditor.EditItem;
import com.pelratra.studio.gifmaker.labeleditor.MaskManager;
import com.pelratra.studio.gifmaker.util.AppUtils;
import com.pelratra.studio.gifmaker.util.Logger;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Base of the animated overlays. Its own frames step with the GIF's frame index: at GIF frame i it
 * shows its frame i modulo its frame count, so the preview and the saved GIF agree. The first frame
 * is kept as the overlay's bitmap (its size and thumbnail); the frame drawn is decoded when the
 * step changes.
 */
public class GifOverlay extends EditItem {

    private GifDrawable gifDrawable;
    private int frameCount;
    private Bitmap frameBitmap;
    private int shownFrame = -1;

    /**
     * @param path  the GIF, an asset path when isAsset is true and a file path otherwise
     */
    public GifOverlay(Context context, MaskManager maskManager, RectF drawRect, String path,
                      boolean isAsset) {
        super(context, maskManager, drawRect);
        try {
            gifDrawable = isAsset ? new GifDrawable(context.getAssets(), path) : new GifDrawable(path);
            frameCount = gifDrawable.getNumberOfFrames();
            Bitmap first = frameCount > 0 ? gifDrawable.seekToFrameAndGet(0) : null;
            if (first != null) {
                setBitmap(first.copy(Bitmap.Config.ARGB_8888, false));
                frameBitmap = first;
                shownFrame = 0;
            }
        } catch (IOException e) {
            Logger.logVerbose("cannot decode " + path + ": " + e);
        }
        if (bitmap == null && gifDrawable != null) {
            gifDrawable.recycle();
            gifDrawable = null;
        }
    }

    /**
     * False when the GIF could not be read or has no frame.
     */
    public boolean hasGif() {
        return bitmap != null;
    }

    @Override
    protected Bitmap getFrameBitmap() {
        if (gifDrawable == null || frameCount <= 0) {
            return bitmap;
        }
        int frame = getAnimationIndex() % frameCount;
        if (frame != shownFrame || frameBitmap == null) {
            // Each call gives a new copy. The one it replaces is not recycled: the saved GIF is
            // drawn off the main thread, so the preview may still be drawing it.
            Bitmap next = gifDrawable.seekToFrameAndGet(frame);
            if (next != null) {
                frameBitmap = next;
                shownFrame = frame;
            }
        }
        return frameBitmap;
    }

    @Override
    public void release() {
        frameBitmap = AppUtils.recycleBitmap(frameBitmap);
        if (gifDrawable != null) {
            gifDrawable.recycle();
            gifDrawable = null;
        }
        super.release();
    }
}
