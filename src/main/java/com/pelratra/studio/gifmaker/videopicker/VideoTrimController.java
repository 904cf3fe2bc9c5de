/*
 * Ties a video view, a frame strip, a crop view and a TrimSeekBar together for trimming one video.
 * loadVideo reads the size and duration through MediaMetadataRetriever, finishing the activity on
 * failure, and then waits for the first layout of the video view. setupPlayer then sizes the video
 * to fit, starts the strip, starts muted playback, builds the seek bar and starts a thread that
 * polls the player every 50 ms and passes the position to the seek bar. The seek bar calls back
 * through seekListener to pause, seek and restart the player, and release stops the thread and
 * frees the frames.
 */
package com.pelratra.studio.gifmaker.videopicker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.util.Logger;
import com.pelratra.studio.gifmaker.view.MyVideoView;
import com.pelratra.studio.gifmaker.view.crop.CropVideoView;

public class VideoTrimController implements View.OnClickListener, View.OnTouchListener {
    private Context context;
    private MyVideoView videoView;
    private PreviewFrame previewFrame;
    private CropVideoView cropView;
    private String videoPath;
    private TrimSeekBar seekBar;
    /**
     * The video size comes from a decoded frame, the view size from videoView once it is laid out,
     * and the duration in milliseconds from metadata.
     */
    private int videoWidth, videoHeight, viewWidth, viewHeight, videoDuration;

    private ImageView playButton;

    /**
     * Keeps the polling thread running; release clears it so the loop ends.
     */
    private boolean playing;
    private Thread progressThread;

    public VideoTrimController(Context context, MyVideoView videoView,
            PreviewFrame previewFrame, CropVideoView cropView) {
        this.context = context;
        this.videoView = videoView;
        this.previewFrame = previewFrame;
        this.cropView = cropView;
    }
    
    private void loadVideoInfo() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bmp = null;
        try {
            retriever.setDataSource(this.videoPath);

            // The time argument is in microseconds, so this takes the frame closest to 1 ms.
            bmp = retriever.getFrameAtTime(1000, MediaMetadataRetriever.OPTION_CLOSEST);

            // A null frame makes these calls throw NullPointerException, a RuntimeException, which
            // leads to the unsupported-video path below.
            this.videoWidth = bmp.getWidth();
            this.videoHeight = bmp.getHeight();

            String timeStr = retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A missing duration makes parseInt throw NumberFormatException, an
            // IllegalArgumentException, which the first catch handles.
            this.videoDuration = Integer.parseInt(timeStr);
            Logger.logVerboseTagged("dev.trace",
                    "mTimeVideo " + this.videoDuration + ", "
                            + this.videoWidth + ", " + this.videoHeight);
            if (this.videoHeight == 0 || this.videoWidth == 0) {
                // finish() does not return early; loadVideo sees the activity finishing and
                // registers no layout listener.
                this.showUnsupportedAndFinish();
            }
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            this.showUnsupportedAndFinish();
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            this.showUnsupportedAndFinish();
        } finally {
            // The frame was needed only for its size.
            if (bmp != null) {
                bmp.recycle();
            }
            try {
                retriever.release();
            } catch (Exception ex) {}
        }
    }
    
    private void showUnsupportedAndFinish() {
        Toast.makeText(this.context, this.context.getString(R.string.not_support_this_video),
                Toast.LENGTH_LONG).show();
        ((Activity) context).finish();
    }

    private void setupPlayer() {
        // Read here because setupPlayer runs from the first global layout, when the view already
        // has its size.
        this.viewWidth = this.videoView.getWidth();
        this.viewHeight = this.videoView.getHeight();

        this.layoutVideoView();

        this.previewFrame.setSource(this.videoPath, this.videoWidth, this.videoHeight);
        
        this.videoView.setVideoPath(this.videoPath);
        this.videoView.setOnTouchListener(this);

        this.playButton = (ImageView) ((Activity)this.context).findViewById(R.id.btn_play);
        this.playButton.setOnClickListener(this);

        this.videoView.start();
        this.playButton.setImageDrawable(this.context.getResources().getDrawable(
                R.drawable.ic_btn_pause));

        // Built after layout so that it can find its views in the activity.
        this.seekBar = new TrimSeekBar(this.context, this.videoDuration);
        this.seekBar.setListener(this.seekListener);

        this.playing = true;
        // A thread is made only when none is held; release sets the reference to null.
        if (this.progressThread == null) {
            this.progressThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    // The loop ends after the current 50 ms sleep once playing is false.
                    while (VideoTrimController.this.playing) {
                        try {
                            Thread.sleep(50);
                            if (VideoTrimController.this.videoView != null
                                    && VideoTrimController.this.videoView.isPlaying()) {
                                int current = VideoTrimController.this.videoView
                                        .getCurrentPosition();
                                // Runs off the UI thread; setPlayPosition posts the dot move to
                                // the UI thread and may seek and restart the player from here.
                                VideoTrimController.this.seekBar.setPlayPosition(current);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
        }
        this.progressThread.start();
    }

    private void layoutVideoView() {
        float videoRatio = (float) this.videoWidth / this.videoHeight;

        int width = 0, height = 0;

        // Fits the video inside the view and keeps its aspect ratio. Example: a 1080x1200 view and
        // a 1920x1080 video give ratios 0.5625 and 1.11, so the width is used and the result is
        // 1080x607.
        if ((float) this.viewWidth / this.videoWidth > (float) this.viewHeight / this.videoHeight) {
            height = this.viewHeight;
            width = (int) (height * videoRatio);
        } else {
            width = this.viewWidth;
            height = (int) (width * ((float) this.videoHeight / this.videoWidth));
        }

        this.videoView.setDimensions(width, height);
        this.videoView
                .setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // The preview plays muted.
                        mp.setVolume(0, 0);
                    }
                });

        // The crop view receives the shown size, the view size and the source size.
        this.cropView.setup(width, height, this.viewWidth, this.viewHeight,
                this.videoWidth, this.videoHeight);
    }

    private TrimSeekBar.Listener seekListener = new TrimSeekBar.Listener() {

        @Override
        public void onStartPlayback() {
            VideoTrimController.this.videoView.start();
        }

        @Override
        public void onSeekRequested(int position) {
            VideoTrimController.this.videoView.seekTo(position);
        }

        @Override
        public void onPlayingChanged(boolean playing) {
            VideoTrimController.this.setPlaying(playing);

            // A touch on a seek bar marker pauses playback through here and shows the play button
            // again.
            VideoTrimController.this.playButton.setVisibility(View.VISIBLE);
        }
    };

    public void seekToPlayPosition() {
        if (this.seekBar != null && this.videoView != null) {
            int playTime = this.seekBar.getPlayTime();
            this.videoView.seekTo(playTime);
        }
    }

    public void loadVideo(String videoPath) {
        this.videoPath = videoPath;
        this.loadVideoInfo();
        // A failed load has already called finish, so no player is set up.
        if (((Activity) this.context).isFinishing()) return;
        videoView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // Removed at once so that setup runs only on the first layout.
                        videoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        VideoTrimController.this.setupPlayer();
                    }
                });
    }

    public void setLeftTime(int time) {
        this.seekBar.setLeftTime(time);
    }

    public int getLeftTime() {
        // Clamped so that the reported range stays between 0 and the duration.
        return Math.max(this.seekBar.getLeftTime(), 0);
    }

    public void setRightTime(int time) {
        this.seekBar.setRightTime(time);
    }

    public int getRightTime() {
        return Math.min(this.seekBar.getRightTime(), this.videoDuration);
    }

    public int getDuration() {
        return this.videoDuration;
    }

    public void stopFrameLoading() {
        this.previewFrame.stopLoading();
    }
    
    public void resumeFrameLoading() {
        this.previewFrame.resumeLoading();
    }
    
    /**
     * Stops the poll loop and recycles the strip's frames; dropping the thread reference means a
     * later setupPlayer makes a new thread.
     */
    public void release() {
        this.playing = false;
        this.progressThread = null;

        previewFrame.releaseFrames();

        videoView.destroyDrawingCache();
    }

    public void setPlaying(boolean play) {
        // Does nothing until setupPlayer has found the play button.
        if (this.videoView != null && this.playButton != null) {
            Drawable playDrawable;
            if (play == false) {
                this.videoView.pause();
                playDrawable = this.context.getResources().getDrawable(R.drawable.ic_btn_play);
            } else {
                this.videoView.start();
                playDrawable = this.context.getResources().getDrawable(R.drawable.ic_btn_pause);
            }

            this.playButton.setImageDrawable(playDrawable);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == this.playButton.getId()) {
            // Toggles from the player's actual state, not from the playing field, which only
            // governs the poll thread.
            this.setPlaying(!this.videoView.isPlaying());
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A tap on the video toggles the play button's visibility. The method always returns
        // false, so the touch is not consumed.
        if (v.getId() == this.videoView.getId()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (this.playButton.getVisibility() == View.VISIBLE) {
                    this.playButton.setVisibility(View.INVISIBLE);
                    return false;
                } else {
                    this.playButton.setVisibility(View.VISIBLE);
                }
            }
        }
        return false;
    }
}
