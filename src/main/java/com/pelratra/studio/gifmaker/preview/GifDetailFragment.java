package com.pelratra.studio.gifmaker.preview;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.gif.model.GifItem;
import com.pelratra.studio.gifmaker.util.AppUtils;
import com.pelratra.studio.gifmaker.util.EventBus;
import com.pelratra.studio.gifmaker.util.GlideProvider;
import com.pelratra.studio.gifmaker.util.Logger;
import com.pelratra.studio.gifmaker.view.CustomTextView;
import com.pelratra.studio.gifmaker.view.zoom.GifController;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * One pager page for a single GifItem. It shows a still image until the GIF file is local, then
 * the animation with play and seek controls. bind() must run before onCreateView, or no view is
 * created.
 */
public class GifDetailFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, GifController.GifControllerListener {
    private Context context;// used for dialogs, toasts and loading

    //Init view component
    private View playButton;//button for call play gif
    private View playControlLayout; //layout contain all controller of player
    private SeekBar seekBar; //seekbar to control position of gif
    private CustomTextView positionText, frameCountText;//CustomTextView for show position  of n frame of gif and numbers
    private Animation clockwiseAnimation, zoomOutAnimation, zoomInAnimation; // Animation for buttonPlay and controller

    private GifImageView gifView; //view for gif
    private GifController gifController; // controller for gif view
    private GifDrawable gifDrawable; //contain information of gif
    private Handler handler; // handler for message
    private ProgressDialog progressDialog; // Dialog for ProgressBar

    private GifItem gifItem;//model of Gif
    private String savedPath; // contain path of saved image  from gif
    private Thread downloadThread; //download thread for gif file

    private boolean loadFailed = false; // flag if failed we not load url

    private EventBus.EventListener frameListener = new EventBus.EventListener() {
        @Override
        public void onEvent(int eventId, HashMap<Integer, Integer> values) {
            // Capture current frame only on the visible page.
            if (eventId == 4121 && getUserVisibleHint()) {
                startSaveFrame();
            }
        }
    };

    //load gif from local path
    private void loadGif() {
        try {
            gifDrawable = new GifDrawable(gifItem.filePath);
            gifDrawable.stop();
        } catch (IOException e) {
            e.printStackTrace();
            // With loadFailed set, onCreateView shows the warning image instead of the still
            // image.
            loadFailed = true;
        }
    }

    //create Handler for messages from download and save threads.
    private void initHandler() {
        // A Handler built without a Looper uses the Looper of the thread calling bind(). The
        // download and save threads post their UI work through it.
        handler = new Handler() {
            /*
            * handle message when:
            * click on play Button.
            * download to local directory finish.
            * saving screen shot.
            * display result of saved screen shot.
            * */
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Posted only after DownloadTask has set gifItem.filePath, which loadGif()
                    // reads.
                    case 402: // download finished
                        //decode gif.
                        if (gifView != null) {
                            hidePlayButton();
                            loadGif();
                            if (gifDrawable != null) {
                                gifView.setImageDrawable(gifDrawable);
                                // enable scale of gif view
                                gifController.setZoomable(true);
                                //fit image to full screen
                                gifController.update();
                                //start gif
                                gifDrawable.start();
                            }
                        }
                        break;
                    case 403: // play button clicked
                        //start loading animation.
                        playButton.findViewById(R.id.bound_button_gif).startAnimation(clockwiseAnimation);
                        //start download.
                        startDownload();
                        break;

                    case 404: // saving frame
                        //display saving dialog, one for captures that overlap. SaveFrameTask
                        // clears savedPath itself before it saves.
                        if (progressDialog != null && progressDialog.isShowing()) break;
                        progressDialog = new ProgressDialog(context);
                        progressDialog.setIndeterminate(true);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setMessage(context.getString(R.string.saving));
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        break;

                    case 405: // saving frame finished
                        //finish process and show result
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        //show saved path if success.
                        String messageSaveFrame =  savedPath != null ? context.getResources().getString(R.string.save_success) + " : " + AppUtils.getFileName(savedPath) : context.getResources()
                                .getString(R.string.decode_fail);
                        Toast.makeText(context, messageSaveFrame, Toast.LENGTH_LONG).show();
                        break;
                    case 406: // download failed
                        playButton.findViewById(R.id.bound_button_gif).clearAnimation();
                        Toast.makeText(context, context.getString(R.string.decode_fail), Toast.LENGTH_LONG).show();
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        };
    }

    // Use to init animations of play button.
    private void initAnimations() {
        //clockwise to control downloading mode.
        clockwiseAnimation = AnimationUtils.loadAnimation(context, R.anim.clockwise);
        //use zoom out to hide button
        zoomOutAnimation = AnimationUtils.loadAnimation(context, R.anim.zoomout);
        //add Listener for animation
        zoomOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
                //do noting.
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
                //do noting.
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                //set visible of button to gone
                setControlsVisibility(View.GONE);
                //start gif
                if (gifDrawable != null) {
                    gifDrawable.start();
                }
            }
        });
        //use zoom in to show play button.
        zoomInAnimation = AnimationUtils.loadAnimation(context, R.anim.zoomin);
    }

    //show play button
    private void showPlayButton() {
        playButton.findViewById(R.id.bound_button_gif).clearAnimation();
        playButton.startAnimation(zoomInAnimation);
        setControlsVisibility(View.VISIBLE);
    }

    // hide play button
    private void hidePlayButton() {
        playButton.findViewById(R.id.bound_button_gif).clearAnimation();
        playButton.startAnimation(zoomOutAnimation);

    }

    //use for download gif
    private void startDownload() {
        // A download still running goes on, so only one download thread runs at a time.
        if (downloadThread != null && downloadThread.isAlive()) return;
        //Create thread to download gif
        DownloadTask task = new DownloadTask();
        downloadThread = new Thread(task);
        downloadThread.start();
    }

    private void cancelDownload() {
        // cancel download
        if (downloadThread == null)
            return;
        if (downloadThread.isAlive()) {
            // Send interrupt signal to stop current thread. DownloadTask notices it at its next
            // 1024-byte read; the caller does not wait for that.
            downloadThread.interrupt();
        }
    }

    // start  make screen shot of current frame from gif
    private void startSaveFrame() {
        //create screenshot thread
        SaveFrameTask task = new SaveFrameTask();
        // Each capture runs on its own thread. The non-cancelable dialog stays up until 405 is
        // handled.
        Thread thread = new Thread(task);
        thread.start();
    }


    // pause gif and show play button
    public void pausePlayback() {
        if (gifDrawable != null && gifDrawable.isPlaying()) {
            gifDrawable.pause();
            showPlayButton();
        }
    }

    //set visibility of play view( play button and play control layout).
    public void setControlsVisibility(int value) {
        if (playButton != null) {
            playButton.setVisibility(value);
        }
        // The position shown is one behind the current frame index, with 0 wrapping to frames - 1.
        // With 10 frames, index 3 shows 2 and index 0 shows 9. The seek bar range is 0 to frames - 1.
        if (value == View.VISIBLE) {
            if (gifDrawable != null) {
                int currentIndex =  gifDrawable.getCurrentFrameIndex();
                if ( currentIndex ==0 ){
                    currentIndex = gifDrawable.getNumberOfFrames() -1;
                } else{
                    currentIndex -=1;
                }
                positionText.setText(currentIndex + "");
                frameCountText.setText((gifDrawable.getNumberOfFrames() -1) + "");
                seekBar.setMax(gifDrawable.getNumberOfFrames() - 1);
                seekBar.setProgress(currentIndex);
                playControlLayout.setVisibility(value);
            }
        } else {
            playControlLayout.setVisibility(value);
        }
        // Only the visible page reports, so the bus gets the visibility of the page on screen.
        if (getUserVisibleHint()) {
            EventBus.getInstance().notifyPlayControlsVisibility(playControlLayout.getVisibility());
        }
    }

    //bind gif model and context to this page
    public void bind(Context context, GifItem item) {
        this.gifItem = item;
        this.context = context;
        // Reset so a page that is bound again retries loading.
        loadFailed = false;
        //load gif when if have value of file path.
        if (item.filePath != null) {
            loadGif();
        }
        //start handle message & animation.
        initHandler();
        initAnimations();

    }

    //use for define action of gifView when it is touch
    @Override
    public void onViewTap(View view, float x, float y) {
        //pause gif
        pausePlayback();
    }

    @Override
    public void onViewReset() {
        // Do nothing.
    }

    //define action for click on play button
    @Override
    public void onClick(View view) {
        /*
        * handle click button.
        * if button visible:
        * start gif if it is loaded,
        * else start download.
        * */
        if (view.getVisibility() == View.VISIBLE) {
            if (gifDrawable != null) {
                gifDrawable.start();
                hidePlayButton();
            } else {
                // Sent as 403 so the spinner animation and the download start from the handler's
                // thread.
                Message msg = handler.obtainMessage();
                msg.what = 403;
                msg.sendToTarget();
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Do nothing if gifModel is null.
        if (gifItem == null) {
            return null;
        }

        // Add listen to eventBus:
        // Listen action capture frame.
        EventBus.getInstance().addListener(frameListener);
        //inflate view of detail view
        View view = inflater.inflate(R.layout.main_detail_gif_item, container, false);
        //init gif view
        gifView = (GifImageView) view.findViewById(R.id.main_gif_preview);
        gifController = new GifController(gifView);
        gifController.setZoomable(false);
        gifController.setGifControllerListener(this);
        // init button of play view
        playButton = view.findViewById(R.id.button_play_gif);
        playButton.setOnClickListener(this);

        //init controller of play view
        playControlLayout = view.findViewById(R.id.play_control_layout);
        //init seek bar controller
        seekBar = (SeekBar) view.findViewById(R.id.seek_bar_play_control);
        seekBar.setOnSeekBarChangeListener(this);
        //init current position
        positionText = (CustomTextView) view.findViewById(R.id.tv_play_position);
        //init number of frame in gif
        frameCountText = (CustomTextView) view.findViewById(R.id.tv_number_frame);


        // A GIF downloaded before an earlier view was destroyed is decoded again from its file.
        if (gifDrawable == null && !loadFailed && gifItem.filePath != null) {
            loadGif();
        }
        //Show still image when gif is not loaded yet
        if (!loadFailed) {
            if (gifDrawable == null) {
                // use glide for loading still image and display default image while it is loading.
                GlideProvider.getGlideRequests(context).asBitmap()
                        .load(gifItem.stillUrl)
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE)
                        .skipMemoryCache(true)
                        .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                        .placeholder(R.drawable.image_placeholder)
                        .dontAnimate()
                        .into(gifView);
                // The still image keeps the play button and controls shown until a download
                // completes.
                setControlsVisibility(View.VISIBLE);
            } else {
                //load gif from local directory.
                gifView.setImageDrawable(gifDrawable);
                //enable scale of gif view
                gifController.setZoomable(true);
                //fit image center of view
                gifController.update();
                //start gif
                gifView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (gifDrawable != null && !gifDrawable.isRecycled() && gifDrawable.getCallback() != null) {
                            gifDrawable.start();
                        }
                    }
                }, 250);

                setControlsVisibility(View.GONE);
            }
        } else {
            //display image and clear all state.
            gifController.cleanup();
            gifView.setBackgroundResource(R.drawable.image_placeholder);
            gifView.setImageResource(R.drawable.ic_warning);
            // We center the warning image
            gifView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            //hide controller
            setControlsVisibility(View.GONE);
        }

        // Notify new delay
        if (getUserVisibleHint()) {
            EventBus.getInstance().notifyPlayControlsVisibility(playControlLayout.getVisibility());
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Remove listener
        EventBus.getInstance().removeListener(frameListener);

        // Stop download
        cancelDownload();

        // Recycle current gif
        if (gifDrawable != null) {
            gifDrawable.recycle();
        } else if (gifController != null) {
            gifController.cleanup();
        }
        AppUtils.releaseImageView(gifView);
        // Nulled so later callbacks and clicks see no drawable.
        gifDrawable = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing shows the play button, so returning to the page needs a tap to resume.
        pausePlayback();
    }



    //define action when run seekbar
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        /*
        * when progress change
        * set text position = current progress.
        * change position if gifDrawable != null
        * */
        if(fromUser){
            positionText.setText(progress + "");
            if(gifDrawable!=null) {
                gifDrawable.seekToFrame(progress);
            }
        }
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
   //notify when changing between view of view pager
    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        Logger.logVerbose("setMenuVisibility  = " + visible);
        // Runs as pages change, and the newly visible page reports its control visibility.
        // playControlLayout is null before onCreateView.
        if (visible && playControlLayout != null) {
            EventBus.getInstance().notifyPlayControlsVisibility(playControlLayout.getVisibility());
        }
    }

    //Thread download gif from url to local file.
    class DownloadTask implements Runnable {
        /**
         * Streams fixedWidthUrl into the file at AppUtils.getGifPath(gifId), then posts 402. Any
         * exception is logged and posts 406.
         */
        public void run() {
            try {
                // Try to catch url we will download.
                URL url = new URL(gifItem.fixedWidthUrl);

                // Open connection and write the gif to a local file.
                url.openConnection().connect();
                InputStream inputStream = new BufferedInputStream(url.openStream());
                File gifFile = new File(AppUtils.getGifPath(gifItem.gifId));
                OutputStream outputStream = new FileOutputStream(gifFile);
                int read = 0;
                byte[] bytes = new byte[1024];
                while ((read = inputStream.read(bytes)) != -1) {
                    // If current download was cancelled, we stop immediately.
                    if (Thread.interrupted()) {
                        // Clear data.
                        outputStream.flush();
                        outputStream.close();
                        inputStream.close();
                        gifFile.delete();
                        return;
                    }
                    outputStream.write(bytes, 0, read);
                }

                // Clear data.
                outputStream.flush();
                outputStream.close();
                inputStream.close();

                // Set file path to object.
                gifItem.filePath = gifFile.getAbsolutePath();
                Message msg = handler.obtainMessage();
                msg.what = 402;
                msg.sendToTarget();

            } catch (Exception e) {
                Logger.logError("Error: ", e.getMessage());
                handler.sendEmptyMessage(406);
            }
        }
    }


    //Thread saving current frame as PNG.
    class SaveFrameTask implements Runnable {
        @Override
        public void run() {
            // show saving dialog
            {
                Message msg = handler.obtainMessage();
                msg.what = 404;
                msg.sendToTarget();
            }

            // Save frame to PNG
            savedPath = null;
            // Skipped when there is no drawable or it is recycled. 405 is still posted so the dialog
            // closes.
            if (gifDrawable != null && !gifDrawable.isRecycled()) {
                //create path and  name for image.
                String name = "capture_gif_" + AppUtils.getTimestampName() + ".png";
                File pngFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
                //open stream to write bitmap from gifDrawable
                FileOutputStream fileOutputStream = null;
                try {
                    fileOutputStream = new FileOutputStream(pngFile);
                    // The quality value 100 has no effect for PNG, which is lossless.
                    gifDrawable.getCurrentFrame().compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                    AppUtils.skipNextMediaChange = true;
                    AppUtils.addPngToGallery(context, context.getContentResolver(), pngFile.getAbsolutePath(), AppUtils.getFileName(pngFile.getAbsolutePath()),
                            "Pixel Forge");
                    // Set saved path.
                    savedPath = pngFile.getAbsolutePath();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // show result.
            {
                Message msg = handler.obtainMessage();
                msg.what = 405;
                msg.sendToTarget();
            }
        }
    }
}
