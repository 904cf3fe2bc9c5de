/*
 * Stand-in for android-gif-drawable's pl.droidsonroids.gif.GifDrawable (the library's decoder is a
 * native library for Android devices that cannot load on a desktop JVM). Decoding is handed on to
 * Glide's gifdecoder (StandardGifDecoder), which gives each frame fully composited.
 */
package pl.droidsonroids.gif;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.GifHeader;
import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * An animated GIF drawable. It draws the current frame; while playing it moves on to the next
 * frame after each frame's delay (scheduleSelf/invalidateSelf), looping. Like the real library it
 * plays from creation; stop() or pause() halts it and start() resumes.
 */
public class GifDrawable extends Drawable implements Animatable {

    /**
     * Delay used for frames whose GIF delay is 0.
     */
    private static final int DEFAULT_FRAME_DURATION_MS = 100;

    private final GifHeader header;
    private final StandardGifDecoder decoder;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private Bitmap currentFrame;
    private int currentIndex = -1;
    private boolean running = true;
    private boolean frameScheduled;
    private boolean recycled;

    private final Runnable nextFrameTask = new Runnable() {
        @Override
        public void run() {
            synchronized (GifDrawable.this) {
                frameScheduled = false;
                if (!running || recycled) {
                    return;
                }
                decodeNextFrame();
            }
            invalidateSelf();
            scheduleNextFrame();
        }
    };

    /**
     * @throws IOException when the file cannot be read or is not a GIF.
     */
    public GifDrawable(String filePath) throws IOException {
        this(new File(filePath));
    }

    /**
     * @throws IOException when the file cannot be read or is not a GIF.
     */
    public GifDrawable(File file) throws IOException {
        this(readAll(new FileInputStream(file)));
    }

    /**
     * Opens a GIF from the app's assets.
     *
     * @throws IOException when the asset cannot be read or is not a GIF.
     */
    public GifDrawable(AssetManager assets, String assetName) throws IOException {
        this(readAll(assets.open(assetName)));
    }

    private GifDrawable(byte[] data) throws IOException {
        header = new GifHeaderParser().setData(data).parseHeader();
        if (header.getNumFrames() <= 0 || header.getWidth() <= 0 || header.getHeight() <= 0) {
            throw new IOException("Not a GIF, or a GIF without frames (status " + header.getStatus() + ")");
        }
        decoder = new StandardGifDecoder(new FrameBitmapProvider(), header, ByteBuffer.wrap(data));
        decoder.setDefaultBitmapConfig(Bitmap.Config.ARGB_8888);
        seekTo(0);
        if (currentFrame == null) {
            throw new IOException("Cannot decode the first frame (status " + decoder.getStatus() + ")");
        }
    }

    private static byte[] readAll(InputStream input) throws IOException {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        } finally {
            input.close();
        }
    }

    /**
     * Decodes frames until the given one is current. Frames build on the ones before them, so
     * going back starts again from the first frame.
     */
    private void seekTo(int index) {
        if (index < 0 || index >= header.getNumFrames()) {
            throw new IndexOutOfBoundsException("Frame index " + index + " out of 0.." + (header.getNumFrames() - 1));
        }
        if (index < currentIndex) {
            decoder.resetFrameIndex();
            currentIndex = -1;
        }
        while (currentIndex < index) {
            decodeNextFrame();
        }
    }

    /**
     * Moves to the next frame, after the last frame back to the first.
     */
    private void decodeNextFrame() {
        decoder.advance();
        Bitmap frame = decoder.getNextFrame();
        currentIndex = decoder.getCurrentFrameIndex();
        if (frame != null) {
            if (currentFrame != null) {
                currentFrame.recycle();
            }
            currentFrame = frame;
        }
    }

    private void scheduleNextFrame() {
        int delay;
        synchronized (this) {
            if (!running || recycled || getCallback() == null) {
                return;
            }
            frameScheduled = true;
            delay = decoder.getDelay(currentIndex);
        }
        scheduleSelf(nextFrameTask, SystemClock.uptimeMillis() + (delay > 0 ? delay : DEFAULT_FRAME_DURATION_MS));
    }

    public int getNumberOfFrames() {
        return header.getNumFrames();
    }

    /**
     * Delay of a frame in milliseconds.
     */
    public int getFrameDuration(int index) {
        return decoder.getDelay(index);
    }

    /**
     * Makes the given frame the current one and returns a copy of it.
     */
    public synchronized Bitmap seekToFrameAndGet(int index) {
        seekTo(index);
        return currentFrame.copy(currentFrame.getConfig(), false);
    }

    /**
     * Makes the given frame the current one and shows it; playing goes on from there.
     */
    public void seekToFrame(int index) {
        synchronized (this) {
            if (recycled) {
                return;
            }
            seekTo(index);
        }
        invalidateSelf();
    }

    /**
     * As the library's native decoder counts it: the index of the frame to be drawn next, which is
     * the one after the frame shown (0 after the last one), or -1 once recycled.
     */
    public synchronized int getCurrentFrameIndex() {
        return recycled ? -1 : (currentIndex + 1) % header.getNumFrames();
    }

    /**
     * A copy of the frame shown, or null once recycled.
     */
    public synchronized Bitmap getCurrentFrame() {
        if (recycled || currentFrame == null) {
            return null;
        }
        return currentFrame.copy(currentFrame.getConfig(), false);
    }

    @Override
    public void start() {
        synchronized (this) {
            if (recycled) {
                return;
            }
            running = true;
        }
        unscheduleSelf(nextFrameTask);
        scheduleNextFrame();
    }

    @Override
    public void stop() {
        synchronized (this) {
            running = false;
            frameScheduled = false;
        }
        unscheduleSelf(nextFrameTask);
    }

    /**
     * Same as stop(): the current frame stays shown.
     */
    public void pause() {
        stop();
    }

    public synchronized boolean isPlaying() {
        return running;
    }

    @Override
    public synchronized boolean isRunning() {
        return running;
    }

    /**
     * Stops playing and frees the decoder and frame; the drawable draws nothing afterwards.
     */
    public void recycle() {
        stop();
        synchronized (this) {
            if (recycled) {
                return;
            }
            recycled = true;
            decoder.clear();
            if (currentFrame != null) {
                currentFrame.recycle();
                currentFrame = null;
            }
        }
    }

    public synchronized boolean isRecycled() {
        return recycled;
    }

    @Override
    public void draw(Canvas canvas) {
        boolean schedule;
        synchronized (this) {
            if (recycled || currentFrame == null) {
                return;
            }
            canvas.drawBitmap(currentFrame, null, getBounds(), paint);
            schedule = running && !frameScheduled;
        }
        // Playing started before the drawable had a view to schedule through.
        if (schedule) {
            scheduleNextFrame();
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return header.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return header.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Gives the decoder new bitmaps and arrays. Frames handed out are owned by this drawable, so
     * nothing is pooled: released bitmaps are recycled, arrays left to the garbage collector.
     */
    private static class FrameBitmapProvider implements GifDecoder.BitmapProvider {

        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config != null ? config : Bitmap.Config.ARGB_8888);
        }

        @Override
        public void release(Bitmap bitmap) {
            bitmap.recycle();
        }

        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(byte[] bytes) {
            // Not pooled.
        }

        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(int[] array) {
            // Not pooled.
        }
    }
}
