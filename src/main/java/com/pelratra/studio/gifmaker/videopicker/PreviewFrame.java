/*
 * Draws a horizontal strip of video thumbnails inside an ImageView, with frames scaled to the
 * view's height laid side by side across its width. setSource stores the video and clears the
 * setup gate. prepareFrames then runs either on that call or on a later layout once the view has a
 * size, works out how many frames fit and starts a FrameLoader. The loader extracts frames on a
 * background thread, scales them and appends them to the shared frames list under this view's
 * lock, and each stored frame triggers a redraw. releaseFrames cancels the loader and recycles the
 * list, and stopLoading and resumeLoading pause the loader and later continue it from
 * loadedFrames.
 */
package com.pelratra.studio.gifmaker.videopicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.pelratra.studio.gifmaker.process.FrameExtractor;
import com.pelratra.studio.gifmaker.util.Logger;

import java.util.ArrayList;

public class PreviewFrame extends ImageView {
    private Context context;

    public PreviewFrame(Context context) {
        super(context);
        this.context = context;
    }

    public PreviewFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public PreviewFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    private FrameLoader frameLoader;

    /**
     * Thumbnails in load order. This is null until a source is laid out, and null again after
     * releaseFrames; the loader adds to it only while holding this view's monitor.
     */
    private ArrayList<Bitmap> frames;
    private String videoPath;
    private int viewWidth;
    private int viewHeight;
    private int videoWidth;
    private int videoHeight;
    private int frameCount;
    /**
     * Horizontal spacing in pixels between frames, equal to the width a frame has once scaled to
     * the view height.
     */
    private int frameStep;
    /**
     * Index of the next frame to extract; the loader advances it before each extraction.
     */
    private int loadedFrames;

    /**
     * Runs on every layout pass. The setupDone gate means the work happens once per setSource
     * call. While the view still has zero size it returns before setting the gate, so the next
     * layout retries.
     */
    private void prepareFrames() {
        if (this.setupDone) return;

        // A loader still running for an earlier source stops, and its frames are recycled.
        releaseFrames();
        ((View) this.getParent()).setVisibility(View.VISIBLE);
        this.viewWidth = this.getWidth();
        this.viewHeight = this.getHeight();
        this.frameCount = -1;
        this.loadedFrames = 0;
        
        // Not measured yet
        if (this.viewWidth == 0 || this.viewHeight == 0) {
            return;
        }

        this.computeFrameCount();

        if (this.frameCount != -1) {
            this.frames = new ArrayList<Bitmap>();
            this.frameLoader = new FrameLoader();
            this.frameLoader.execute(new String[] {
                    videoPath
            });
        }
        this.setupDone = true;
    }
    
    private void computeFrameCount() {
        this.frameStep = this.scaleWidth(videoWidth, videoHeight);
        // Example: a 1080x120 view and a 1920x1080 video give frameStep 1920*120/1080 = 213 after
        // integer division, and frameCount (int)(1080/213 + 1) = 6. The sixth frame starts at
        // 1065, so it is clipped at the right edge.
        this.frameCount = (int) ((float) this.viewWidth / this.frameStep + 1);
        Logger.logVerboseTagged("dev.trace",
                "mNumberFrame = " + this.frameCount + ", " + this.viewWidth + ", " + this.viewHeight
                        + ", " + this.frameStep);
    }

    public int scaleWidth(int videoWidth, int videoHeight) {
        // Integer arithmetic multiplies before it divides, so the fraction is not lost early.
        return videoWidth * this.viewHeight / videoHeight;
    }

    public Bitmap scaleBitmap(Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int newHeight = this.viewHeight;

        // Keeps the aspect ratio: with viewHeight 120, a 1920x1080 frame becomes 213x120.
        int newWidth = w * newHeight / h;
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bmp, newWidth, newHeight, false);
        // createScaledBitmap can hand back the same object when no scaling is needed, so the
        // source is recycled only when a new bitmap was made.
        if (!bmp.equals(scaledBitmap) && !bmp.isRecycled()) {
            bmp.recycle();
        }
        return scaledBitmap;
    }

    /**
     * Only sets a flag; the loader stops at the top of its next iteration, and a frame already
     * being extracted is still stored.
     */
    public void stopLoading() {
        if (this.frameLoader != null && this.frameLoader.running) {
            this.frameLoader.setCancelled(true);
        }
    }
    
    /**
     * Starts a fresh task, because an AsyncTask cannot be executed twice. It resumes at
     * loadedFrames, which holds the index of the next frame to load.
     */
    public void resumeLoading() {
        if (this.frameLoader != null && !this.frameLoader.running 
                && this.loadedFrames < this.frameCount) {
                // The new loader captures the current frames list, so resumed frames are appended
                // after the ones already drawn.
                this.frameLoader = new FrameLoader();
                this.frameLoader.execute(new String[] {
                        this.videoPath
                });
        }
    }
    
    /**
     * Starts true so that layout passes before any setSource do nothing.
     */
    private boolean setupDone = true;
    public void setSource(String videoPath, int videoWidth, int videoHeight) {
        this.videoPath = videoPath;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.setupDone = false;
        // Loads at once if the view already has a size; otherwise the next onLayout does it.
        prepareFrames();
    }

    /**
     * Uses the same monitor the loader holds when it adds a frame, so adding and recycling cannot
     * interleave.
     */
    public synchronized void releaseFrames() {
        if (this.frameLoader != null && this.frameLoader.running) {
            this.frameLoader.setCancelled(true);
        }
        if (this.frames != null) {
            for (int i = 0; i < this.frames.size(); i++) {
                this.frames.get(i).recycle();
            }
            this.frames.clear();
            this.frames = null;
        }
        System.gc();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.frames == null) return;
        if (this.frameStep != 0 && this.frames.size() > 0) {
            int xt = 0;
            int index = 0;
            // Frame i is drawn at x = i * frameStep; slots whose frame has not loaded yet show the
            // first frame instead.
            while (xt < this.viewWidth) {
                Bitmap bmp = index < this.frames.size() ? this.frames.get(index)
                        : this.frames.get(0);

                if (bmp != null && !bmp.isRecycled()) canvas.drawBitmap(bmp, xt, 0f, null);
                index++;
                xt += this.frameStep;
            }
        }
    }

    /**
     * Extracts frames one by one off the UI thread and asks for a redraw after each one it tries.
     */
    class FrameLoader extends AsyncTask<String, Void, Void> {

        /**
         * Set on the UI thread in onPreExecute and cleared in onPostExecute; stopLoading,
         * resumeLoading and releaseFrames read it to tell whether a loader is active.
         */
        public boolean running;
        private boolean cancelled;
        // The list of the source this loader was started for.
        private final ArrayList<Bitmap> strip = frames;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.running = true;
        }

        @Override
        protected Void doInBackground(String... params) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // A failure while opening the source, parsing the duration or extracting ends this
            // run; frames already stored stay, and the retriever is still released.
            try {
                retriever.setDataSource(params[0]);
                String time = retriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                long duration = Long.parseLong(time);
                // With a duration of 12000 and six frames, interval is 2000, and frames are
                // requested at 0, 2000 and so on up to 10000.
                long interval = duration / PreviewFrame.this.frameCount;
                for (int i = loadedFrames; i < PreviewFrame.this.frameCount; i++) {
                    if (cancelled) break;
                    // Advanced before extraction, so a frame that comes back null is skipped on
                    // resume rather than retried.
                    loadedFrames = i + 1;
                    Bitmap frame = FrameExtractor.extractFrame(context, params[0], i
                            * interval,
                            null);
                    if (frame == null) continue;
                    frame = scaleBitmap(frame);
                    // Once releaseFrames has run during loading (frames null, or a new source's
                    // list), the frame is recycled instead.
                    synchronized (PreviewFrame.this) {
                        if (strip != null && PreviewFrame.this.frames == strip) {
                            strip.add(frame);
                        } else {
                            frame.recycle();
                        }
                    }
                    publishProgress(new Void[0]);
                }
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (Exception ex) {
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            PreviewFrame.this.invalidate();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            this.running = false;
        }

        public void setCancelled(boolean b) {
            this.cancelled = b;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Layout is where the view first gets the width and height that prepareFrames needs.
        this.prepareFrames();
    }
}
