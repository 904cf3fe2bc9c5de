package com.pelratra.studio.gifmaker.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.util.AdManager;
import com.pelratra.studio.gifmaker.view.DialogHelper.DialogResultListener;

/**
 * This Dialog will be shown for choosing upload options
 * 1. Share on Facebook
 * 2. Share on Twitter
 * 3. Share on Instagram
 * 4. Share on Google Plus
 * 5. Share on WhatsApp
 * 6. Upload to Giphy
 * 7. Upload to Imgur
 * 8. Share as video
 * 9. More options
 */
public class ShareUploadDialog extends Dialog implements DialogInterface.OnShowListener, View.OnClickListener {

    /**
     * Current view of the dialog
     */
    private View contentView;

    private Context context;

    /**
     * The listener to receive the result of this dialog
     */
    private DialogResultListener listener;

    /**
     * Ads View Layout
     */
    private RelativeLayout adsLayout;

    public ShareUploadDialog(Context context) {
        super(context);
        this.context = context;

        setupViews();
    }

    private void setupViews() {
        // Inflat the view from xml
        contentView = LayoutInflater.from(context).inflate(R.layout.custom_dialog_share_upload, null);

        // Prepare the window
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ColorDrawable dialogColor = new ColorDrawable(Color.BLACK);
        // An alpha of 25 out of 255 gives a black tint of about 10% behind the content.
        dialogColor.setAlpha(25);
        this.getWindow().setBackgroundDrawable(dialogColor);
        // The title feature is requested before the content is set, because requesting features
        // after content is added throws.
        this.setContentView(contentView);

        // hide the dialog for animation
        contentView.setVisibility(View.GONE);
        // Taps on the background reach onClick with no matching case, so they only slide the
        // dialog out.
        contentView.setOnClickListener(this);

        // get button and set the listenter
        contentView.findViewById(R.id.btn_share_facebook).setOnClickListener(this);
        contentView.findViewById(R.id.btn_share_twitter).setOnClickListener(this);
        contentView.findViewById(R.id.btn_share_instagram).setOnClickListener(this);
        contentView.findViewById(R.id.btn_share_google_plus).setOnClickListener(this);
        contentView.findViewById(R.id.btn_upload_giphy).setOnClickListener(this);
        contentView.findViewById(R.id.btn_upload_imgur).setOnClickListener(this);
        contentView.findViewById(R.id.btn_share_whatsapp).setOnClickListener(this);
        contentView.findViewById(R.id.btn_share_to_video).setOnClickListener(this);
        contentView.findViewById(R.id.btn_share_more_option).setOnClickListener(this);

        // add the listener
        setOnShowListener(this);

        // make the dialog fill the screen
        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);

        adsLayout = (RelativeLayout) contentView.findViewById(R.id.content_native_ads_share_dialog);
        // A banner is requested on every construction. showWithListener hides the layout if ads
        // are disabled.
        AdManager.getInstance().showBanner(adsLayout);

    }

    /**
     * Dismiss the dialog without animation
     */
    public void dismissNow() {
        super.dismiss();
    }

    /**
     * The listener is replaced on every call. Showing fires onShow, which starts the slide-in.
     */
    public void showWithListener(DialogResultListener listener) {
        this.listener = listener;

        if (!AdManager.getInstance().adsEnabled) {
            if (adsLayout != null)
                adsLayout.setVisibility(View.GONE);
        }

        // show the dialog and start the animation
        super.show();
    }

    /**
     * Slides the content vertically by its full height over 250 ms. The direction is kept in the
     * view tag for the end callback.
     */
    public void animateSlide(boolean isIn) {
        // Store the state
        contentView.setTag(isIn);

        // Clear the old animation
        contentView.clearAnimation();
        contentView.setVisibility(View.VISIBLE);

        // Init the animation
        Animation anim = null;
        float fromYDelta = isIn ? 1.0f : 0.0f;
        float toYDelta = isIn ? 0.0f : 1.0f;
        anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, fromYDelta,
                Animation.RELATIVE_TO_SELF, toYDelta);
        // set the animation properties
        anim.setDuration(250);
        anim.setInterpolator(new LinearInterpolator());
        // Add listener to hand the event when off
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Reads the latest tag, not this call's argument, so a slide-out cut short by a
                // newer slide-in does not close the dialog.
                boolean isIn = (Boolean) contentView.getTag();
                if (!isIn) {
                    // dismissNow skips the overridden dismiss, which would otherwise start another
                    // slide.
                    dismissNow();
                    contentView.setVisibility(View.GONE);
                }
            }
        });
        // Start the animation
        contentView.startAnimation(anim);
    }

    @Override
    public void dismiss() {
        // Any dismiss call is delayed by the 250 ms slide. Use dismissNow to close at once.
        animateSlide(false);
    }

    @Override
    public void onBackPressed() {
        animateSlide(false);
    }

    @Override
    public void onClick(View v) {
        // Every tap starts the slide-out before the listener runs, so the listener is called while
        // the dialog is still visible.
        animateSlide(false);

        // the chosen option is passed to the listener as an action code
        switch (v.getId()) {
            // Each option maps to a fixed action code. Facebook and Twitter send 4 and 5, the same
            // codes ShowUrlDialog sends for them.
            case R.id.btn_share_facebook:
                if (listener != null)
                    listener.onResult(4);
                break;
            case R.id.btn_share_twitter:
                if (listener != null)
                    listener.onResult(5);
                break;
            case R.id.btn_upload_giphy:
                if (listener != null)
                    listener.onResult(6);
                break;
            case R.id.btn_upload_imgur:
                if (listener != null)
                    listener.onResult(7);
                break;
            case R.id.btn_share_instagram:
                if (listener != null)
                    listener.onResult(9);
                break;
            case R.id.btn_share_google_plus:
                if (listener != null)
                    listener.onResult(10);
                break;
            case R.id.btn_share_whatsapp:
                if (listener != null)
                    listener.onResult(11);
                break;
            case R.id.btn_share_to_video:
                if (listener != null)
                    listener.onResult(12);
                break;
            case R.id.btn_share_more_option:
                if (listener != null)
                    listener.onResult(8);
                break;
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        animateSlide(true);
    }
}
