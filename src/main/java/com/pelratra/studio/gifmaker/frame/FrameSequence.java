/*
 * Keeps an editable list of animation frames whose full pixels live in cache files under
 * AppUtils.dataFolder, with only small thumbnails held in memory. Adding a frame normalises the
 * bitmap, writes its pixels through Engine.write to a file named by index, size and transparency
 * flag, and reports the new count to the listener. Reading a frame goes back through
 * Engine.cropFlipRotate, which fills a shared pixel buffer with the crop, mirror, rotation and
 * transparency mask applied. The sequence size must be set, by the first added frame or setSize,
 * before previews or scaled frames are built. The pixel buffer and preview bitmap are reused
 * across calls, so each returned array or bitmap is overwritten by the next read.
 */
package com.pelratra.studio.gifmaker.frame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.pelratra.studio.gifmaker.activities.GifActivity;
import com.pelratra.studio.gifmaker.encoder.Engine;
import com.pelratra.studio.gifmaker.util.AppUtils;
import com.pelratra.studio.gifmaker.util.Logger;

import java.io.File;
import java.util.ArrayList;

public class FrameSequence {
    /**
     * With index 7 this yields gif007, to which writeFrameFile appends width, height and the
     * transparency flag.
     */
    public static String fileNamePattern = "gif%03d"; // format to build file name for frames
    /**
     * hasAnyTransparent depends on frame names ending in this separator followed by "true".
     */
    public static String separator = "--"; // separator to build file name
    private int width;
    private int height;
    private Rect cropRect;
    /**
     * Mirrors and rotation take effect only while cropRect is non-null; mirror values of 1 and
     * rotation 0 count as no change.
     */
    private int mirrorX;
    private int mirrorY;
    private int rotation;

    /**
     * Set only by setTransparencyMask when the mask holds a zero entry; it decides whether
     * cropFlipRotate applies the mask.
     */
    private boolean hasTransparency = false;
    /**
     * Source position for moveFrame, set beforehand through setMoveIndex.
     */
    private int moveIndex;
    private int currentIndex;
    private int[] transparencyMask;
    /**
     * Output of getFramePixels and getFramePreview, sized to the crop or to the full frame.
     */
    private int[] pixelBuffer;

    /**
     * -1 means each frame keeps its own delay; adding any frame resets it to -1.
     */
    private int fixedDelay = 0;
    /**
     * Pre-incremented, so the first file gets index 1; clear does not reset it, so later names do
     * not repeat earlier ones.
     */
    private int fileIndex;
    private boolean sizeSet = false;
    /**
     * Set by fitToLimit when the source exceeds AppUtils.maxSize; addResizedFrame then scales each
     * frame.
     */
    private boolean needsResize = false;
    private ArrayList<Frame> frames = new ArrayList<Frame>();
    private Bitmap previewBitmap;
    private Bitmap outputBitmap;
    private GifActivity.EditListener listener;
    private int thumbSize;

    /**
     * Create a new frame sequence and empty the cache folder.
     */
    public FrameSequence(GifActivity.EditListener listener) {
        fixedDelay = -1;
        fileIndex = 0;
        // Deletes every file already in the data folder, so a new sequence starts with no frame
        // files.
        prepareCacheDir();

        sizeSet = false;
        needsResize = false;

        // maxSize less 300, capped at 100: maxSize 320 gives 20, maxSize 1000 gives 100.
        thumbSize = AppUtils.maxSize - 300;
        if (thumbSize > 100) thumbSize = 100;

        this.listener = listener;
    }

    /**
     * Scale the bitmap down to fit the thumbnail size.
     *
     * @return the thumbnail bitmap
     */
    private Bitmap createThumbnail(Bitmap bitmap) {
        Matrix matrix = new Matrix();

        float sw = (float) thumbSize / bitmap.getWidth();
        float sh = (float) thumbSize / bitmap.getHeight();

        // Uses the smaller factor so the longer side becomes thumbSize: 400x200 with thumbSize 100
        // gives sw 0.25 and sh 0.5, so both axes scale by 0.25 to 100x50.
        if (sw > sh) {
            matrix.setScale(sh, sh);
        } else {
            matrix.setScale(sw, sw);
        }

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Write the pixels of the bitmap to a cache file whose name holds index, size and transparency.
     *
     * @return the file path, or null if writing failed
     */
    private String writeFrameFile(int index, Bitmap bitmap, boolean hasTransparentPixel) {
        // For index 3 of an opaque 320x240 bitmap the path ends in gif003--320--240--false; on a
        // failed write the frame gets a null path.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        String path = AppUtils.dataFolder + File.separator
                + String.format(fileNamePattern, index)
                + separator + width + separator + height + separator + Boolean.toString(hasTransparentPixel);

        Logger.logVerboseTagged("frame.log", "writeBitmap " + path);

        if (Engine.write(path, pixels.length, pixels)) {
            return path;
        }
        return null;
    }

    /**
     * Reverse operation of writeFrameFile, applying crop, mirror and rotation.
     */
    private void loadPixels(String path, int[] pixels) {
        // A null path leaves pixels untouched; the array must hold cropRect size when cropped,
        // otherwise the full width times height.
        if (path == null) return;

        int outWidth;
        int outHeight;
        int outRotate;
        int outMirrorX;
        int outMirrorY;

        int left, top, right, bottom;

        if (cropRect != null) {
            outWidth = width;
            outHeight = height;
            outRotate = rotation;
            outMirrorX = mirrorX;
            outMirrorY = mirrorY;
            left = cropRect.left;
            top = cropRect.top;
            right = cropRect.right;
            bottom = cropRect.bottom;
        } else {
            outWidth = width;
            outHeight = height;
            outRotate = 0;
            outMirrorX = 1;
            outMirrorY = 1;
            left = 0;
            top = 0;
            right = width;
            bottom = height;
        }

        // Mirror Y is passed before mirror X to match the engine's argument order; the mask is
        // applied only when hasTransparency is set.
        Engine.cropFlipRotate(path, outWidth, outHeight, outRotate, outMirrorY, outMirrorX,
                left, top, right, bottom, pixels, transparencyMask, hasTransparency);
    }

    /**
     * Adds a frame to the animation.
     *
     * @param bm    Bitmap resource for the frame.
     * @param delay Delay for the frame.
     */
    public Frame addFrame(Bitmap bm, int delay) {
        // The copy fixes the pixel format to ARGB_8888 and leaves the caller's bitmap alone; only
        // the copy is recycled below.
        bm = bm.copy(Bitmap.Config.ARGB_8888, true);

        // The first frame fixes the sequence size and allocates a transparency mask of that size.
        if (!sizeSet) {
            setSize(bm.getWidth(), bm.getHeight());
        }

        String file = writeFrameFile(++fileIndex, bm, AppUtils.hasTransparentCorner(bm));
        Bitmap filePreview = createThumbnail(bm);

        Frame frame = new Frame(file, delay, filePreview);
        bm.recycle();
        frames.add(frame);
        fixedDelay = -1;
        notifyFrameCount(frames.size());
        return frame;
    }

    private void notifyFrameCount(int count) {
        if (listener != null) {
            listener.onFrameCountChanged(count);
        }
    }

    /**
     * Create a matrix with necessary translation and scale (fit the image to size)
     *
     * @param source
     * @return the fitting matrix
     */
    private Matrix fitMatrix(Bitmap source) {
        Matrix matrix = new Matrix();

        int sw = source.getWidth();
        int sh = source.getHeight();
        int dw = width;
        int dh = height;

        // The smaller ratio fits the whole source: a 100x100 source in a 200x100 sequence gets
        // ratio 1 and is shifted by (50, 0); integer division truncates odd offsets.
        float ratio = Math.min((float) dw / sw, (float) dh / sh);

        matrix.postScale(ratio, ratio);

        int scaledWidth = Math.round(sw * ratio);
        int scaledHeight = Math.round(sh * ratio);

        // center the scaled image
        matrix.postTranslate((dw - scaledWidth) / 2, (dh - scaledHeight) / 2);
        return matrix;
    }

    /**
     * Adds a frame scaled to fit the sequence size over the background color.
     *
     * @param bm
     * @param delay
     * @return the new frame
     */
    public Frame addScaledFrame(Bitmap bm, int delay) {
        // Needs width and height already set; the background fill gives uncovered borders the
        // background colour, and the caller keeps ownership of bm.
        Bitmap outBm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        outBm.setHasAlpha(true);
        Matrix matrix = fitMatrix(bm);
        Canvas canvas = new Canvas(outBm);
        canvas.drawColor(AppUtils.backgroundColor);
        canvas.drawBitmap(bm, matrix, new Paint());

        // Any non-identity fit over a transparent background marks the frame transparent, even
        // when the image covers the whole area.
        boolean hasTransparentPixel = AppUtils.hasTransparentCorner(outBm) ||
                (!matrix.isIdentity() && AppUtils.backgroundColor == Color.TRANSPARENT);
        String file = writeFrameFile(++fileIndex, outBm, hasTransparentPixel);
        Bitmap filePreview = createThumbnail(outBm);

        Frame frame = new Frame(file, delay, filePreview);
        outBm.recycle(); // keep only the persistent object

        frames.add(frame);
        fixedDelay = -1;
        notifyFrameCount(frames.size());
        return frame;
    }

    /**
     * Set the delay time between each frame, or undefined (-1).
     *
     * @param ms Delay time
     */
    public void setFixedDelay(int ms) {
        fixedDelay = ms;
    }

    public void fitToLimit(int w, int h) {
        // Within the limit nothing changes; 2000x1000 with maxSize 800 gives ratio 2, width 800
        // and height 400.
        if (w > AppUtils.maxSize || h > AppUtils.maxSize) {
            float ratio = (float) w / h;
            if (w > h) {
                width = AppUtils.maxSize;
                height = (int) (width / ratio);
            } else {
                height = AppUtils.maxSize;
                width = (int) (height * ratio);
            }
            needsResize = true;
        }

        Logger.logVerboseTagged("frame.log", "setReSize = "
                + w + ", " + h + "; " + width + ", " + height);
    }

    /**
     * @param index the index of the target frame
     * @return the delay time
     */
    public int getDelay(int index) {
        if (frames == null ||
                index >= frames.size() || index < 0) return 0;
        // A fixed delay overrides every frame's own delay; an invalid index gives 0.
        return fixedDelay == -1 ? frames.get(index).delay : fixedDelay;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void addResizedFrame(Bitmap src, int delay) {
        if (needsResize) {
            // addFrame copies the scaled bitmap, so it can be recycled here; src itself is never
            // recycled.
            Bitmap scaled = Bitmap.createScaledBitmap(src, width, height, true);
            addFrame(scaled, delay);
            scaled.recycle();
        } else {
            addFrame(src, delay);
        }
    }

    public int[] getFramePixels(int index) {
        if (frames == null ||
                index >= frames.size() || index < 0) return null;
        // The returned array is the shared buffer and is overwritten by the next getFramePixels or
        // getFramePreview call.
        currentIndex = index;
        allocateBuffer();
        loadPixels(frames.get(index).path, pixelBuffer);
        return pixelBuffer;
    }

    public Bitmap getFramePreview(int index) {
        if (frames == null ||
                index >= frames.size() || index < 0) return null;

        if (previewBitmap == null) {
            // Created at full size; setCropAdjustment replaces it with one of the crop size.
            previewBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            previewBitmap.setHasAlpha(true);
        }

        // A frame with no file keeps whatever the preview bitmap last held.
        if (frames.get(index).path != null) {
            currentIndex = index;

            allocateBuffer();
            loadPixels(frames.get(index).path, pixelBuffer);

            if (cropRect != null) {
                // With a crop the buffer rows are cropRect.width() long, so that is the stride.
                previewBitmap.setPixels(pixelBuffer, 0,
                        cropRect.width(), 0, 0,
                        cropRect.width(), cropRect.height()
                );
            } else {
                previewBitmap.setPixels(pixelBuffer, 0,
                        width, 0, 0,
                        width, height);
            }
        }

        return previewBitmap;
    }

    /**
     * Render the current frame without crop, mirror or rotation.
     */
    public Bitmap renderPreview(boolean applyMask) {
        // An out-of-range index falls back to 0, so at least one frame must exist.
        if (currentIndex >= frames.size() || currentIndex < 0) {
            currentIndex = 0;
        }

        if (outputBitmap == null) {
            outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        // A fresh full-size buffer every call, with no crop, mirror or rotation. The transparency
        // mask applies only when applyMask is true.
        int[] pixels = new int[width * height];

        Engine.cropFlipRotate(frames.get(currentIndex).path, width, height, 0, 1, 1,
                0, 0, width, height, pixels, transparencyMask, applyMask && hasTransparency);

        outputBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return outputBitmap;
    }

    public void allocateBuffer() {
        // Allocates only when null; setCropAdjustment nulls or resizes the buffer, which keeps its
        // size in step with the crop.
        if (pixelBuffer == null) {
            int width, height;

            if (cropRect != null) {
                width = cropRect.width();
                height = cropRect.height();
            } else {
                width = this.width;
                height = this.height;
            }

            pixelBuffer = new int[width * height];
        }
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;

        // The new mask is all zeros, yet hasTransparency stays false until setTransparencyMask
        // runs.
        transparencyMask = new int[width * height];
        sizeSet = true;
    }

    public int getWidth() {
        if (cropRect != null) {
            return cropRect.width();
        } else {
            return width;
        }
    }

    public int getHeight() {
        if (cropRect != null) {
            return cropRect.height();
        } else {
            return height;
        }
    }

    public Bitmap getFrameImage(int index) {
        if (frames == null ||
                index >= frames.size() || index < 0) return null;
        return frames.get(index).bitmap;
    }

    public void setCropAdjustment(Rect cropRect, int mirrorX, int mirrorY, int rotation) {
        Logger.logVerbose("setAdjustment " + cropRect
                + ", " + mirrorX + ", " + mirrorY + ", " + rotation);

        // prevent useless calculation
        if (cropRect == null
                || (cropRect.left == 0
                && cropRect.right == width
                && cropRect.top == 0
                && cropRect.bottom == height
                && mirrorX == 1
                && mirrorY == 1
                && rotation == 0)) {

            this.cropRect = null;
            pixelBuffer = null; // other methods rely on this
            previewBitmap = null;
            return;
        }

        if (this.cropRect == null) {
            // Copies the rect so later changes to the caller's rect do not reach this sequence.
            this.cropRect = new Rect(cropRect);
        } else {
            this.cropRect.set(cropRect); // duplicate it
        }

        this.mirrorX = mirrorX;
        this.mirrorY = mirrorY;
        this.rotation = rotation;

        // The buffer and preview are reallocated to the crop size on every real adjustment.
        pixelBuffer = new int[this.cropRect.width() * this.cropRect.height()];

        previewBitmap = Bitmap.createBitmap(this.cropRect.width(),
                this.cropRect.height(), Bitmap.Config.ARGB_8888);
    }

    /**
     * The array is kept as given, not copied; zero entries mean transparent, and the mask must be
     * non-null.
     */
    public void setTransparencyMask(int[] mask) {
        hasTransparency = false;
        transparencyMask = mask;

        for (int i = 0; i < mask.length; i++) {
            if (mask[i] == 0) {
                hasTransparency = true;
                break;
            }
        }
    }

    public boolean hasAnyTransparent() {
        if (hasTransparency) return true;

        // Falls back to the names written by writeFrameFile, whose last part is the per-frame
        // transparency flag.
        if (frames == null) return false; // unable to get transparent frames info

        // otherwise check the file names of the frames
        for (Frame frame : frames) {
            if (frame.path != null && frame.path.endsWith(separator + "true")) return true;
        }

        return false;
    }

    public void clear() {
        if (frames != null) {
            // Thumbnails are recycled here; the frame files go when prepareCacheDir empties the
            // folder below.
            for (Frame frame : frames) {
                if (frame != null
                        && frame.bitmap != null
                        && !frame.bitmap.isRecycled()) {
                    frame.bitmap.recycle();
                    frame.bitmap = null;
                }
            }

            frames.clear();
        }

        // Size, crop and fileIndex are left unchanged, so the next frame keeps the same
        // dimensions.
        prepareCacheDir();

        if (previewBitmap != null && !previewBitmap.isRecycled()) {
            previewBitmap.recycle();
        }
        // Nulled so that a later preview or render allocates new ones.
        previewBitmap = null;

        if (outputBitmap != null && !outputBitmap.isRecycled()) {
            outputBitmap.recycle();
        }
        outputBitmap = null;
    }

    private void prepareCacheDir() {
        File dir = new File(AppUtils.dataFolder);
        // Deletes the direct entries of the folder; when it is missing, mkdir creates only its
        // last level.
        if (dir.exists() && dir.isDirectory()) {
            String[] files = dir.list();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    File file = new File(dir, files[i]);
                    file.delete();
                }
            }
        } else {
            dir.mkdir();
        }
    }

    public int getFrameCount() {
        return frames == null ? 0 : frames.size();
    }

    public void setMoveIndex(int index) {
        moveIndex = index;
    }

    public void moveFrame(int index) {
        // The insert index refers to the list after removal: A B C with moveIndex 0 and index 2
        // gives B C A; the count is unchanged, so no notification.
        Frame frame = frames.remove(moveIndex);
        frames.add(index, frame);
    }

    public void removeFrame(int index) {
        if (frames == null ||
                index >= frames.size() || index < 0) return;

        Frame removed = frames.remove(index);

        // Deletes the frame's cache file and recycles its thumbnail before the listener hears the
        // new count.
        removed.discard();

        notifyFrameCount(frames.size());
    }
}
