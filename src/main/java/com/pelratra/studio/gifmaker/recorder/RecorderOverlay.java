/*
 * Floating overlay view for a system window: createLayoutParams gives the window parameters and
 * create inflates the view. The cancel button fades the view out and reports onDismissed. The
 * start button reveals the countdown text in a circle from the button centre, hides the buttons,
 * shows 3, 2, 1 half a second apart, then fades the text out and reports onRecordingStarted.
 */
package com.pelratra.studio.gifmaker.recorder;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelratra.studio.gifmaker.R;

public class RecorderOverlay extends FrameLayout implements View.OnClickListener {

    /**
     * Set to true in the only constructor, so startRecording always runs the countdown branch.
     */
    private final boolean showCountdown;
    private final OverlayCallback callback;

    View buttons;
    TextView countdownText;
    View cancelButton;
    View startButton;

    private RecorderOverlay(Context context, OverlayCallback callback) {
        super(context);
        this.callback = callback;
        showCountdown = true;
        inflate(context, R.layout.overlay_recoder_vew, this);
        bindViews();
    }

    /**
     * Width comes from a dimension resource and height wraps content, centred. Not focusable, so
     * key input stays with the app beneath, and not touch modal, so touches outside the overlay
     * reach the windows behind it.
     */
    public static WindowManager.LayoutParams createLayoutParams(Context context){
        final int width = context.getResources().getDimensionPixelSize(R.dimen.overlay_recorder_width);
        int flags =   WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, WindowManager.LayoutParams.WRAP_CONTENT,
                getFloatingWindowType(), flags, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.CENTER;
        return params;
    }

    public static RecorderOverlay create(Context context, OverlayCallback callback){
        return new RecorderOverlay(context, callback);
    }

    /**
     * Each step waits 500 ms, shows steps[index], then schedules the next one. With three steps
     * the text shows 3 at 500 ms, 2 at 1000 ms and 1 at 1500 ms, and the 500 ms fade ends near
     * 2000 ms.
     */
    private void showCountdownStep(final String[] steps, final int index) {
        RecorderOverlay.this.postDelayed(new Runnable() {
            @Override
            public void run() {
                countdownText.setText(steps[index]);
                if (index < steps.length - 1) {
                    showCountdownStep(steps, index + 1);
                } else {
                    fadeOutCountdown();
                }
            }
        }, 500);
    }

    private void bindViews(){
        buttons = findViewById(R.id.record_overlay_buttons);
        cancelButton = findViewById(R.id.record_overlay_cancel);
        cancelButton.setOnClickListener(this);
        startButton = findViewById(R.id.record_overlay_start);
        startButton.setOnClickListener(this);
        countdownText = (TextView) findViewById(R.id.record_overlay_recording);
    }

    /**
     * The text is hidden once its fade ends, before the callback is told that recording has
     * started.
     */
    private void onCountdownFinished(){
        countdownText.setVisibility(INVISIBLE);
        callback.onRecordingStarted();
    }

    private void startCountdown (){
        showCountdownStep(new String[] { "3", "2", "1" }, 0);
    }

    private void fadeOutCountdown(){
        countdownText.animate().alpha(0).setDuration(500).withEndAction(new Runnable() {
            @Override
            public void run() {
                onCountdownFinished();
            }
        });
    }

    /**
     * API 26 and later use TYPE_APPLICATION_OVERLAY for floating windows; older versions use
     * TYPE_SYSTEM_ALERT.
     */
    public static int getFloatingWindowType() {
        int type;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        return type;
    }

    /**
     * Fades out over 300 ms and then reports onDismissed; the view itself is not removed here.
     */
    void dismiss(){
        animate().alpha(0).setDuration(300).setInterpolator(new AccelerateInterpolator()).withEndAction(new Runnable() {
            @Override
            public void run() {
                callback.onDismissed();
            }
        });
    }

    void startRecording() {
        countdownText.setVisibility(VISIBLE);
        // Centre of the start button, from its getX and getY, which are relative to its parent;
        // the circle grows from radius 0 to half the overlay width.
        final int x = (int) (startButton.getX() + startButton.getWidth() / 2);
        final int y = (int) (startButton.getY() + startButton.getHeight() / 2);
        Animator reveal = ViewAnimationUtils.createCircularReveal(countdownText, x, y, 0, getWidth() / 2f);
        reveal.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The buttons stay visible under the growing circle and are removed from layout
                // only when the reveal ends.
                buttons.setVisibility(GONE);
            }
        });
        reveal.start();
        // The countdown starts 500 ms after the tap, independent of the reveal's duration, so
        // onRecordingStarted fires about 2500 ms after the tap.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (showCountdown) {
                    startCountdown();
                } else {
                    fadeOutCountdown();
                }
            }
        }, 500);
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // Every inset pass resets the height from resources and also reports onLayoutChanged.
        // The insets are consumed, so children do not receive them.
        getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.overlay_recorder_height);
        callback.onLayoutChanged();
        return insets.consumeSystemWindowInsets();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts fully transparent and fades in over 300 ms each time the view is attached.
        setAlpha(0);
        animate().alpha(1).setDuration(300).setInterpolator(new DecelerateInterpolator());
    }

    @Override
    public void onClick(View v) {
        // Clicks from any view other than the two buttons are ignored.
        switch (v.getId()){
            case R.id.record_overlay_cancel:
                dismiss();
                break;
            case R.id.record_overlay_start:
                startRecording();
                break;
        }
    }

    /**
     * Implemented by the owner of the overlay. onDismissed comes after the cancel fade,
     * onRecordingStarted after the countdown fade, and onLayoutChanged on every inset pass.
     */
    public interface OverlayCallback {

        void onDismissed ();

        void onRecordingStarted();

        void onLayoutChanged();

    }

}
