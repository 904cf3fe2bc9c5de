package com.pelratra.studio.gifmaker.encoder;

import android.graphics.Bitmap;

import java.io.FileNotFoundException;

public class GifEncoder {
    public static native void init(Object context);

    /**
     * Zero means no encoder is open. Every public method except close checks this, so calls made
     * before open or after close do nothing.
     */
    private long handle = 0;

    static {
        System.loadLibrary("kayak");
    }

    /**
     * Finish writing an animated GIF file and close the file.
     */
    public void close() {
        // The handle is passed even when it is 0. Resetting it makes later setters and addFrame
        // calls return without touching native code.
        nativeClose(handle);
        handle = 0;
    }

    /**
     * Set repeat count for GIF.
     *
     * @param n Repeat count.
     */
    public void setRepeat(int n) {
        if (0 != handle) {
            nativeSetRepeat(handle, n);
        }
    }

    /**
     * Open an animated GIF file.
     *
     * @param context Object handed to the native encoder.
     * @param width  Width of frame.
     * @param height Height of frame.
     * @param path   Name of the new file.
     * @throws FileNotFoundException if the native encoder could not be opened.
     */
    public void open(Object context, int width, int height, String path) throws FileNotFoundException {
        // Opening again finishes the current file first, so the previous native handle is released
        // and not lost.
        if (0 != handle) {
            close();
        }
        // The native side returns 0 on failure. The handle then stays 0, so later calls are
        // skipped until a successful open.
        handle = nativeInit(context,width, height, path);
        if (0 == handle) {
            throw new FileNotFoundException();
        }
    }

    private native long nativeInit(Object context,int width, int height, String path);

    /**
     * Add image to animated GIF.
     *
     * @param bmp   A Bitmap object
     * @param delay Delay time of this frame.
     */
    public boolean addFrame(Bitmap bmp, int delay) {
        if (0 == handle) {
            return false;
        }
        // One ARGB int per pixel, row by row with a stride of the bitmap width. For example, a 4x3
        // bitmap gives 12 ints.
        int[] data = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(data, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        return nativeAddFrame(handle, data, delay);
    }

    /**
     * @param data  Pixels of a image.
     * @param delay Delay time of this frame.
     */
    public boolean addFrame(int[] data, int delay) {
        if (0 == handle) {
            return false;
        }
        return nativeAddFrame(handle, data, delay);
    }

    private native boolean nativeAddFrame(long handle, int[] data, int delay);

    /**
     * Set the quality (optional).
     *
     * @param quality Quality value passed to the native encoder.
     */
    public void setQuality(int quality) {
        if (0 != handle) {
            nativeSetQuality(handle, quality);
        }
    }

    public void setTransparent(int color) {
        if (0 != handle) {
            nativeSetTransparent(handle, color);
        }
    }

    private native void nativeSetTransparent(long handle, int color);

    private native void nativeSetRepeat(long handle, int n);

    private native void nativeSetQuality(long handle, int quality);

    private native void nativeClose(long handle);
}
