/*
 * Holds one animation frame: the path of its cached pixel file, its thumbnail bitmap and its
 * delay.
 */
package com.pelratra.studio.gifmaker.frame;

import android.graphics.Bitmap;

import java.io.File;

public class Frame {
    public String path;
    public Bitmap bitmap;
    public int delay;

    public Frame(String path, int delay, Bitmap bitmap) {
        this.path = path;
        this.delay = delay;
        this.bitmap = bitmap;
    }

    /**
     * Recycles the thumbnail and deletes the cache file; both fields end null, so a repeat call
     * does nothing.
     */
    public void discard() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
        if (path != null) {
            File f = new File(path);
            f.delete();
        }
        path = null;
    }
}
