package com.pelratra.studio.gifmaker.recorder;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.pelratra.studio.gifmaker.activities.MainActivity;
import com.pelratra.studio.gifmaker.util.AppUtils;
import com.pelratra.studio.gifmaker.util.Logger;

import java.io.File;
import java.io.IOException;

/**
 * One screen recording for RecorderService. start() shows RecorderOverlay. After its countdown
 * the screen is mirrored through a VirtualDisplay into a MediaRecorder, which writes an H.264 mp4
 * into AppUtils.getVideoFolder(). stop() finishes the file and opens it in MainActivity. All
 * calls and callbacks run on the main thread.
 */
public class ScreenRecorder {

    private static final int FRAME_RATE = 30;
    private static final int BIT_RATE = 8 * 1000 * 1000;

    private final Context context;
    private final RecordingCallback callback;
    private final int resultCode;
    private final Intent data;
    private final WindowManager windowManager;

    private RecorderOverlay overlay;
    private MediaProjection projection;
    private VirtualDisplay virtualDisplay;
    private MediaRecorder recorder;
    private String outputPath;
    private boolean recording;

    /**
     * @param resultCode the result of the screen capture request
     * @param data       the data of that result, from which the MediaProjection is made
     */
    public ScreenRecorder(Context context, RecordingCallback callback, int resultCode, Intent data) {
        this.context = context;
        this.callback = callback;
        this.resultCode = resultCode;
        this.data = data;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Shows the overlay with its cancel and start buttons.
     */
    public void start() {
        overlay = RecorderOverlay.create(context, overlayCallback);
        windowManager.addView(overlay, RecorderOverlay.createLayoutParams(context));
    }

    /**
     * Finishes the file, frees the recorder and the projection, hands the file to MainActivity and
     * reports onRecordingStopped.
     */
    public void stop() {
        String path = recording ? outputPath : null;
        if (recording) {
            recording = false;
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // MediaRecorder throws when no frame was recorded; the file is not usable.
                Logger.logVerboseWithThrowable("screen recording is empty", e);
                new File(path).delete();
                path = null;
            }
        }
        release();
        if (path != null) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("screen_recorder_url", path);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        }
        callback.onRecordingStopped();
    }

    /**
     * Removes the overlay and frees the recorder, the display and the projection. Safe to call
     * again after stop.
     */
    public void release() {
        removeOverlay();
        if (recorder != null) {
            if (recording) {
                try {
                    recorder.stop();
                } catch (RuntimeException e) {
                    // Nothing recorded; the file is dropped below.
                }
                recording = false;
            }
            recorder.release();
            recorder = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (projection != null) {
            projection.stop();
            projection = null;
        }
    }

    private void removeOverlay() {
        if (overlay != null) {
            windowManager.removeView(overlay);
            overlay = null;
        }
    }

    /**
     * Runs when the countdown ends. The service goes to the foreground (onDismissed) before the
     * projection is taken, as Android 10 and later require.
     */
    private void startRecording() {
        removeOverlay();
        callback.onDismissed();

        MediaProjectionManager manager =
                (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        projection = manager.getMediaProjection(resultCode, data);
        if (projection == null) {
            // The capture was not granted: there is nothing to record.
            Logger.logVerbose("No media projection for result " + resultCode);
            release();
            callback.onRecordingStopped();
            return;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        // H.264 needs even sizes.
        int width = metrics.widthPixels / 2 * 2;
        int height = metrics.heightPixels / 2 * 2;

        outputPath = AppUtils.getVideoFolder() + File.separator + "screen_"
                + AppUtils.getTimestampName() + ".mp4";
        recorder = new MediaRecorder();
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setVideoSize(width, height);
        recorder.setVideoFrameRate(FRAME_RATE);
        recorder.setVideoEncodingBitRate(BIT_RATE);
        recorder.setOutputFile(outputPath);
        try {
            recorder.prepare();
        } catch (IOException e) {
            Logger.logVerboseWithThrowable("screen recorder cannot write " + outputPath, e);
            release();
            callback.onRecordingStopped();
            return;
        }

        virtualDisplay = projection.createVirtualDisplay("screen-recorder", width, height,
                metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                recorder.getSurface(), null, null);
        recorder.start();
        recording = true;
        callback.onRecordingStarted();
    }

    private final RecorderOverlay.OverlayCallback overlayCallback = new RecorderOverlay.OverlayCallback() {
        @Override
        public void onDismissed() {
            // Cancelled before recording: the overlay goes and the service ends.
            removeOverlay();
            callback.onRecordingStopped();
        }

        @Override
        public void onRecordingStarted() {
            startRecording();
        }

        @Override
        public void onLayoutChanged() {
            // The overlay sends this on every insets pass, after it has set its height: it is a
            // layout pass, so the window takes the new height. Nothing is stopped.
            if (overlay != null) {
                windowManager.updateViewLayout(overlay, overlay.getLayoutParams());
            }
        }
    };

    /**
     * What the recording tells its service.
     */
    public interface RecordingCallback {
        /**
         * The recorder has started writing the file.
         */
        void onRecordingStarted();

        /**
         * The overlay is gone and recording begins: the service shows its stop notification.
         */
        void onDismissed();

        /**
         * The recording is over, or was cancelled or could not start: the service may end.
         */
        void onRecordingStopped();
    }
}
