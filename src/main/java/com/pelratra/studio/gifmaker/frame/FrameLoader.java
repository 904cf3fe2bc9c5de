/*
 * Loads animation frames in the background for the GIF editor from a GIF file, a video clip range,
 * a list of image files, or one sticker image. Callers first call a load setter or loadSticker,
 * which only store the inputs and a mode code, then set the listeners and call start, which picks
 * an AsyncTask by that code. Each task sets loading and calls onStart on the main thread, hands
 * frames to onFrameLoaded from the background thread with a delay and a percent, and ends with
 * onFinished or onBitmapLoaded back on the main thread. The tasks read and write the outer fields
 * directly, including cancelled, loading and the measured maxWidth and maxHeight.
 */
package com.pelratra.studio.gifmaker.frame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.pelratra.studio.gifmaker.process.EncodeProgressListener;
import com.pelratra.studio.gifmaker.process.FrameExtractor;
import com.pelratra.studio.gifmaker.imagepicker.model.ImageItem;
import com.pelratra.studio.gifmaker.util.AppUtils;
import com.pelratra.studio.gifmaker.util.GlideProvider;
import com.pelratra.studio.gifmaker.util.Logger;

import pl.droidsonroids.gif.GifDrawable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

public class FrameLoader {

    private Context context;
    private String gifPath;
    private ArrayList<ImageItem> images;
    private int startTime;
    private int endTime;
    private Rect cropRect;

    // listener
    private BitmapListener bitmapListener;
    private ProgressListener progressListener;

    private int mode;
    private boolean cancelled;
    private boolean loading;

    // for measuring
    private int maxWidth;
    private int maxHeight;

    private long startMillis;


    public FrameLoader(Context context) {
        this.context = context;
    }

    /**
     * A mode code not listed here starts no task and leaves loading unchanged; codes 251 and 255
     * both decode a GIF.
     */
    public void start() {
        // pick the task by the mode code given to the setters
        if (mode == 251 || mode == 255) {
            new GifDecodeTask().execute();
        }
        else if (mode == 252) {
            new MeasureAndLoadTask().execute();
        }
        else if (mode == 250) {
            new DecodeFramesTask().execute();
        }
        else if (mode == 254) {
            new ScaleAllFramesTask().execute();
        }
        else if (mode == 1104) {
            new SingleBitmapLoadTask().execute();
        }
    }

    /**
     * startTime and endTime are read by DecodeFramesTask.prepare and passed to FrameExtractor;
     * cropRect is applied by cropAndScale to every extracted frame.
     */
    public void loadVideoRange(int mode, int startTime, int endTime, Rect cropRect, String path) {
        this.mode = mode;
        this.startTime = startTime;
        this.endTime = endTime;
        this.cropRect = cropRect;
        this.gifPath = path;
    }

    public void loadFile(int mode, String path) {
        this.mode = mode;
        this.gifPath = path;
    }

    /**
     * Same stored state as loadFile; which task runs depends only on the mode value passed.
     */
    public void loadAppendFile(int mode, String gifPath) {
        this.mode = mode;
        this.gifPath = gifPath;
    }

    public void loadImages(int mode, ArrayList<ImageItem> images) {
        this.mode = mode;
        this.images = images;
    }

    /**
     * ScaleAllFramesTask fits each image inside maxWidth by maxHeight; MeasureAndLoadTask instead
     * resets and recomputes these two fields.
     */
    public void loadScaledImages(int mode, ArrayList<ImageItem> images, int maxWidth, int maxHeight) {
        this.mode = mode;
        this.images = images;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    public void setBitmapListener(BitmapListener callback) {
        this.bitmapListener = callback;
    }

    public void setProgressListener(ProgressListener callback) {
        this.progressListener = callback;
    }

    /**
     * The sticker task reads only the first image and reports through bitmapListener, but
     * progressListener must also be set, because onPreExecute calls onStart.
     */
    public void loadSticker(ArrayList<ImageItem> images) {
        this.mode = 1104;
        this.images = images;
    }

    public boolean isLoading() {
        return loading;
    }

    class GifDecodeTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Frames are read in order by seeking the GifDrawable, and each bitmap goes straight to
         * onFrameLoaded with its frame duration. Progress is i over the frame count in float, e.g.
         * frame 3 of 10 reports 30, so the last frame reports below 100 and onFinished marks the
         * end. An IOException yields false.
         */
        protected Boolean decodeGif(Void... voids) {
            try {
                GifDrawable gifDrawable = new GifDrawable(gifPath);
                float count = gifDrawable.getNumberOfFrames();
                for (int i = 0; i < count; i ++) {
                    Bitmap bitmap = gifDrawable.seekToFrameAndGet(i);
                    int delay = gifDrawable.getFrameDuration(i);
                    if (!cancelled)
                        progressListener.onFrameLoaded(bitmap, delay, (int) ((i / count) * 100f));
                }
                gifDrawable.recycle();
                return true;
            }
            catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * Runs on the main thread through onPostExecute; loading is cleared even when cancelled,
         * so isLoading turns false once the task ends.
         */
        protected void deliverResult(Boolean success) {
            super.onPostExecute(success);
            if (!cancelled)
                progressListener.onFinished(success);
            loading = false;
        }


        @Override
        protected Boolean doInBackground(Void... voids) {
            return decodeGif(voids);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            deliverResult(success);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading = true;
            progressListener.onStart();
        }
    }

    class DecodeFramesTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * total is set by prepare on the main thread before the background work starts; counter
         * then carries both extraction and loading progress.
         */
        private int counter;
        private int total;

        /**
         * The float cast keeps small ratios from truncating to 0 before scaling, e.g. 15 of 60
         * gives 25.
         */
        private int percentOf(int count) {
            return (int) (((float) count / total) * 100f);
        }

        private void prepare() {
            counter = 0;
            // Frame budget is the clip span divided by AppUtils.frameIntervalMs, capped at
            // AppUtils.maxFrames, then doubled below. For example a span of 3000 with a divisor of
            // 100 gives 30, or 60 after doubling.
            total = (endTime - startTime) / AppUtils.frameIntervalMs;
            if (total > AppUtils.maxFrames) total = AppUtils.maxFrames;
            // twice
            total = total * 2;
        } // end prepare()

        /**
         * Works in two phases under a screen wake lock: FrameExtractor writes the clip's frames as
         * image files and reports through encoderProgress, then each file is decoded, cropped and
         * scaled, and passed on with the one delay the extractor wrote into delay[0].
         */
        protected Boolean decodeFrames(Void... voids) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "GIF_LOCK");

            // keep the device awake
            wakeLock.acquire();

            startMillis = System.currentTimeMillis();

            // One-element array used as an out parameter, so the extractor can return a single
            // delay that every frame of the clip receives.
            int[] delay = new int[1];

            EncodeProgressListener encoderProgress = new EncodeProgressListener() {
                @Override
                public void onProgress(int progress) {
                    // Each nonzero extractor report replaces counter, and each loaded frame later
                    // adds one, so both phases count toward the doubled total from prepare.
                    if (progress == 0) return;
                    counter = progress;
                    if (!cancelled) {
                        progressListener.onFrameLoaded(null, 0, percentOf(counter));
                    }
                }
            }; // end encoderProgress

            // extract the frames as image files
            ArrayList<String> frames =
                    FrameExtractor.extractFrames(context, gifPath,
                            startTime, endTime, delay, encoderProgress);

            Logger.logVerboseTagged("decoder.log", "Time decode = " + (System.currentTimeMillis() - startMillis));
            // A null list means extraction failed: the else branch releases the wake lock and
            // returns false without deleting the temp folder.
            if (frames != null) {
                try {
                    Logger.logVerboseTagged("decoder.log", "delay = " + delay[0]);
                    // load bitmaps to memory
                    Bitmap oriBitmap;
                    Bitmap resultBitmap;
                    for (int i = 0; i < frames.size(); i++) {
                        // Checked per frame so a cancel stops decoding the remaining files; the
                        // finally block still deletes the temp folder and releases the lock.
                        if (cancelled) break;
                        oriBitmap = BitmapFactory.decodeFile(frames.get(i));
                        resultBitmap = cropAndScale(oriBitmap);

                        if (!cancelled) {
                            progressListener.onFrameLoaded(resultBitmap, delay[0], percentOf(++counter));
                        }
                    } // end for
                } // end try {}
                catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    return false;
                }
                catch (RuntimeException e) {
                    e.printStackTrace();
                    return false;
                }
                finally {
                    // delete
                    AppUtils.deleteTempFolder();
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                } // end finally {}
            } // end if (frames != null) {}
            else {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
                return false;
            }
            return true;
        }

        protected void deliverResult(Boolean success) {
            super.onPostExecute(success);
            Logger.logVerboseTagged("decoder.log", "Time decode all = " + (System.currentTimeMillis() - startMillis));
            System.gc();
            if (!cancelled)
                progressListener.onFinished(success);
            loading = false;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return decodeFrames(voids);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            deliverResult(success);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading = true;
            progressListener.onStart();
            // prepare runs after onStart, still on the main thread, before doInBackground reads
            // total.
            prepare();
        }
    }

    /**
     * Cuts cropRect out of the frame, then, if either side is over AppUtils.maxSize, scales so the
     * longer side equals maxSize and the shorter keeps the aspect ratio with integer truncation.
     * With a limit of 800, 2000x1000 becomes 800x400 and 1000x2000 becomes 400x800, and a square
     * becomes maxSize on both sides. cropRect must lie inside the bitmap, or Bitmap.createBitmap
     * throws IllegalArgumentException, which decodeFrames turns into false.
     */
    public Bitmap cropAndScale(Bitmap oriBitmap) {
        // crop
        Bitmap croppedBm = Bitmap.createBitmap(
                oriBitmap,
                cropRect.left,
                cropRect.top,
                cropRect.width(),
                cropRect.height());
        int width = croppedBm.getWidth(),
                height = croppedBm.getHeight();
        // createBitmap can return the source itself when the crop covers all of it, so the
        // original is recycled only when a different object came back; otherwise the returned
        // frame would be freed.
        if (!oriBitmap.equals(croppedBm) && !oriBitmap.isRecycled()) {
            oriBitmap.recycle();
        }
        if (height > AppUtils.maxSize || width > AppUtils.maxSize) {
            int scaleWidth = AppUtils.maxSize, scaleHeight = AppUtils.maxSize;
            if (width < height) {
                scaleWidth = (AppUtils.maxSize * width) / height;
            }
            else if (width > height) {
                scaleHeight = (AppUtils.maxSize * height) / width;
            }
            Bitmap scaledBm = Bitmap.createScaledBitmap(croppedBm, scaleWidth, scaleHeight, true);
            // Same rule as the crop step: a bitmap is recycled only when scaling produced a
            // different object.
            if (!croppedBm.equals(scaledBm) && !croppedBm.isRecycled()) {
                croppedBm.recycle();
            }
            return scaledBm;
        } // end if

        return croppedBm;
    } // end cropAndScale()


    class ScaleAllFramesTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Loads each image path through Glide, fitted inside maxWidth by maxHeight with disk and
         * memory caches bypassed, and passes each frame on with a fixed delay of 100. The blocking
         * get() runs on the background thread. Non-image paths are skipped, and a load that fails
         * is logged and skipped, so the task returns true even when frames are missing.
         */
        protected Boolean scaleAllFrames(Void... voids) {
            if (cancelled) return true;
            Bitmap bitmap;
            ImageItem image;
            for (int i = 0; i < images.size(); i++) {
                if (cancelled) break;
                image = images.get(i);
                if (isImagePath(image.path)) {
                    // load bitmap
                    try {
                        bitmap = GlideProvider
                                .getGlideRequests(context)
                                .asBitmap()
                                .load(new File(image.path))
                                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                                .fitCenter()
                                .submit(maxWidth, maxHeight)
                                .get();
                        if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0 && !cancelled) {
                            // Percent uses the 0-based index before this frame, e.g. image 2 of 4
                            // reports 50.
                            progressListener.onFrameLoaded(bitmap, 100, (int) ((i / (float) images.size()) * 100f));
                        }
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    catch (ExecutionException e) {
                        e.printStackTrace();
                    }
                } // endif isImagePath
            } // end for
            return true;
        } // end scaleAllFrames()

        protected void deliverResult(Boolean success) {
            super.onPostExecute(success);
            if (!cancelled)
                progressListener.onFinished(success);
            loading = false;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return scaleAllFrames(voids);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            deliverResult(success);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading = true;
            progressListener.onStart();
        }
    }

    class SingleBitmapLoadTask extends AsyncTask<Void, Void, Bitmap> {


        /**
         * images must hold at least one item, and only the first is used, fitted within a maxSize
         * square. Null is returned when cancelled, when the path is not an image, or when Glide
         * fails or yields an empty bitmap, and that null is what onBitmapLoaded receives.
         */
        protected Bitmap loadBitmap(Void... voids) {
            if (cancelled) return null;
            ImageItem imageItem = images.get(0);
            Bitmap bitmap = null;
            if (isImagePath(imageItem.path)) {
                // load bitmap
                try {
                    bitmap = GlideProvider
                            .getGlideRequests(context)
                            .asBitmap()
                            .load(new File(imageItem.path))
                            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .fitCenter()
                            .submit(AppUtils.maxSize, AppUtils.maxSize)
                            .get();
                }
                catch (ExecutionException e) {
                    e.printStackTrace();
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
                    // failure
                    return null;
                }
                else {
                    return bitmap;
                }
            } // endif isImagePath
            return null;
        } // end loadBitmap()

        protected void deliverBitmap(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (!cancelled)
                bitmapListener.onBitmapLoaded(bitmap);
            loading = false;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            return loadBitmap(voids);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            deliverBitmap(bitmap);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading = true;
            progressListener.onStart();
        }
    }

    class MeasureAndLoadTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * inJustDecodeBounds fills outWidth and outHeight without allocating pixels; orientation
         * stays 1 when the EXIF read fails.
         */
        private void measure(String path) {
            if (isImagePath(path)) {
                // get size and rotation image from local
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);

                int orientation = 1;
                try {
                    ExifInterface exif = new ExifInterface(path);
                    orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                updateMaxDimensions(options.outWidth, options.outHeight, orientation);
            }
        } // end measure()

        /**
         * The first pass sizes every image so onSizeMeasured can report one bounding size before
         * any frame arrives; the second loads each frame fitted within that size with a fixed
         * delay of 200. A cancel between the passes returns true before onSizeMeasured is called.
         */
        protected Boolean loadFrames(Void... voids) {
            // update dimensions
            for (ImageItem image : images) {
                measure(image.path);
            } // end for

            if (cancelled) return true;

            // callback for view change dimensions (calculated)
            progressListener.onSizeMeasured(maxWidth, maxHeight);

            Bitmap bitmap;
            ImageItem image;
            for (int i = 0; i < images.size(); i ++) {
                if (cancelled) break;
                image = images.get(i);
                if (isImagePath(image.path)) {
                    // load bitmap
                    try {
                        bitmap = GlideProvider
                                .getGlideRequests(context)
                                .asBitmap()
                                .load(new File(image.path))
                                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                                .fitCenter()
                                .submit(maxWidth, maxHeight)
                                .get();
                        if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0 && !cancelled) {
                            progressListener.onFrameLoaded(bitmap, 200, (int) ((i / (float) images.size()) * 100f));
                        }
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    catch (ExecutionException e) {
                        e.printStackTrace();
                    }
                } // endif isImagePath
            } // end for
            return true;
        }

        protected void deliverResult(Boolean success) {
            super.onPostExecute(success);
            if (!cancelled)
                progressListener.onFinished(success);
            loading = false;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return loadFrames(voids);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            deliverResult(success);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading = true;
            // reset dimensions
            maxWidth = 0;
            maxHeight = 0;
            progressListener.onStart();
        }
    }

    /**
     * Compares the text after the last dot, ignoring case, against four image extensions, e.g.
     * photo.JPG passes and clip.mp4 does not; a path with no dot is compared as a whole.
     */
    private boolean isImagePath(String path) {
        if (path != null) {
            String[] parts = path.split("\\.");
            return parts[parts.length - 1].equalsIgnoreCase("jpg")
                    || parts[parts.length - 1].equalsIgnoreCase("png")
                    || parts[parts.length - 1].equalsIgnoreCase("bmp")
                    ||parts[parts.length - 1].equalsIgnoreCase("jpeg");
        }
        return false;
    }


    /**
     * EXIF orientations 6 and 8 are rotations by 90 and 270 degrees, so the stored width and
     * height are swapped to match what is shown. An oversized image is divided by the larger of
     * width over maxSize and height over 1.5 times maxSize, e.g. with a limit of 1000, 3000x2000
     * gives factor 3 and 1000x667. Width and height raise their maxima separately, so the result
     * can combine the widest image with the tallest.
     */
    private void updateMaxDimensions(int width, int height, int orientation) {
        // output = w x h
        boolean isPortrait = (orientation == 6 || orientation == 8);
        if (isPortrait) {
            int t = width;
            width = height;
            height = t;
        }
        if (width > AppUtils.maxSize || height > AppUtils.maxSize) {
            float factor = Math.max(width / (float) AppUtils.maxSize, height / (AppUtils.maxSize * 1.5f));
            width = Math.round(width / factor);
            height = Math.round(height / factor);
        }
        if (width > maxWidth) {
            maxWidth = width;
        }
        if (height > maxHeight) {
            maxHeight = height;
        }
    } // end updateMaxDimensions()

    // define listener
    public interface BitmapListener {
        void onBitmapLoaded(Bitmap bitmap);
    } // end BitmapListener

    /**
     * onSizeMeasured is called only by MeasureAndLoadTask, and onFrameLoaded receives a null frame
     * with delay 0 while DecodeFramesTask is still extracting.
     */
    public interface ProgressListener {
        void onStart();
        void onSizeMeasured(int width, int height);
        void onFrameLoaded(Bitmap frame, int delay, int progress);
        void onFinished(Boolean success);
    } // end ProgressListener
} // end FrameLoader
