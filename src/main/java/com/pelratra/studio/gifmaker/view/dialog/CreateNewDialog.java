/*
 * A full-screen sliding menu that lets the user pick a source for a new GIF and reports the choice
 * to a DialogResultListener as an integer code. The constructor inflates the layout, wires the
 * buttons and loads a banner. showWithListener stores the listener and shows the window, and
 * onShow then slides the content up from below. Every exit path (button tap, backdrop tap, back
 * key, dismiss) first slides the content down, and only the animation's end callback really closes
 * the window through dismissNow. The content's tag carries the last requested slide direction from
 * animateSlide to that callback.
 */
package com.pelratra.studio.gifmaker.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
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
import com.pelratra.studio.gifmaker.util.AppUtils;
import com.pelratra.studio.gifmaker.view.DialogHelper.DialogResultListener;

/**
 * This Dialog will be shown for choosing the source to make a new GIF
 * 1. Camera
 * 2. Recorder
 * 3. Video on device
 * 4. Multiple images
 * 5. GIF link
 * 6. Video link
 */
public class CreateNewDialog extends Dialog implements DialogInterface.OnShowListener, View.OnClickListener {
    /**
     * Preference key that the install button sets to 10 through AppUtils.saveIntPref.
     */
    final public String countKey = "count_collage";
    final public String dateKey = "date_collage";
    /**
     * Package whose launch intent getCollageIntent looks up; it is also appended to the store page
     * address when that package has no launch intent.
     */
    final public String collagePackage = "com.pelratra.studio.collage";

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

    /**
     * setupViews runs in the constructor, so every view and listener exists before any show method
     * is called.
     */
    public CreateNewDialog(Context context) {
        super(context);
        this.context = context;

        setupViews();
    }

    private void setupViews() {
        // Inflat the view from xml
        contentView = LayoutInflater.from(context).inflate(R.layout.custom_dialog_create_new, null);

        // Prepare the window
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Hides the status bar while the dialog is up.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ColorDrawable dialogColor = new ColorDrawable(Color.BLACK);
        // Alpha 25 of 255 gives the window a faint black tint, about 10 percent opaque.
        dialogColor.setAlpha(25);
        this.getWindow().setBackgroundDrawable(dialogColor);
        // Content is set only after requestWindowFeature, since Android throws if a window feature
        // is requested after content has been added.
        this.setContentView(contentView);

        // hide the dialog for animation
        contentView.setVisibility(View.GONE);
        // Taps on the root itself match no case in onClick, so they only slide the dialog out.
        contentView.setOnClickListener(this);

        // Without a camera, the button and its spacer are both hidden and the button gets no
        // listener, so code 256 can only be sent on devices that report a camera.
        if (AppUtils.hasCamera(getContext())) {
            contentView.findViewById(R.id.btn_create_new_from_camera).setOnClickListener(this);
        } else {
            contentView.findViewById(R.id.btn_create_new_from_camera).setVisibility(View.GONE);
            contentView.findViewById(R.id.view_padding_camera_button).setVisibility(View.GONE);
        }

        // The recorder option exists only on Lollipop and above; on older versions it is hidden
        // with its spacer, so 257 is never sent there.
        if (AppUtils.isLollipopOrAbove()) {
            contentView.findViewById(R.id.btn_create_new_from_recorder).setOnClickListener(this);
        } else {
            contentView.findViewById(R.id.btn_create_new_from_recorder).setVisibility(View.GONE);
            contentView.findViewById(R.id.view_padding_recorder_button).setVisibility(View.GONE);
        }

        contentView.findViewById(R.id.btn_create_new_from_device_video).setOnClickListener(this);
        contentView.findViewById(R.id.btn_create_new_from_multi_image).setOnClickListener(this);
        contentView.findViewById(R.id.btn_create_new_from_gif_link).setOnClickListener(this);
        contentView.findViewById(R.id.btn_create_new_from_link_video).setOnClickListener(this);
        // add the listener
        setOnShowListener(this);

        // make the dialog fill the screen
        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);

        adsLayout = (RelativeLayout) contentView.findViewById(R.id.content_native_ads_create_new_dialog);
        // The banner is requested once, at construction; showWithListener may later hide this
        // layout.
        AdManager.getInstance().showBanner(adsLayout);
    }

    private void refreshAds() {
        AdManager.getInstance().showBanner(adsLayout);
    }

    /**
     * Returns the collage package's launch intent with CATEGORY_LAUNCHER added, or a VIEW intent
     * for its store page when the package manager has no launch intent; the result is never null.
     */
    public Intent getCollageIntent() {
        final PackageManager pm = context.getPackageManager();
        Intent intent = null;
        try {
            intent = pm.getLaunchIntentForPackage(collagePackage);
            if (intent == null) {
                // A null launch intent is turned into NameNotFoundException, so every lookup that
                // yields no intent reaches the single fallback in the catch.
                throw new PackageManager.NameNotFoundException();
            }
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        } catch (PackageManager.NameNotFoundException ignored) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + collagePackage));
        }

        return intent;
    }

    public void showWithListener(DialogResultListener listener) {
        this.listener = listener;

        // With ads disabled, the banner layout is hidden before the window shows, so it never
        // appears during the slide-in.
        if (!AdManager.getInstance().adsEnabled) {
            if (adsLayout != null) {
                adsLayout.setVisibility(View.GONE);
            }
        }

        super.show();
    }

    public void animateSlide(boolean isIn) {
        // Store the state
        contentView.setTag(isIn);

        // Clear the old animation
        contentView.clearAnimation();
        // The view is made visible for both directions: it starts GONE, and during a slide-out it
        // must still be seen while it moves.
        contentView.setVisibility(View.VISIBLE);

        // Init the animation
        Animation anim = null;
        // Y offsets are fractions of the view's own height. Sliding in goes from 1.0 (one full
        // height below) to 0.0, and sliding out goes the reverse, each over 250 ms at constant
        // speed.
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
                // The tag, not the captured isIn, decides the outcome, so the callback follows the
                // most recent call to animateSlide.
                boolean isIn = (Boolean) contentView.getTag();
                if (!isIn) {
                    // dismissNow calls Dialog.dismiss directly; calling the overridden dismiss
                    // here would start another slide-out instead of closing.
                    dismissNow();
                    contentView.setVisibility(View.GONE);
                }
            }
        });
        // Start the animation
        contentView.startAnimation(anim);
    }

    /**
     * Dismiss the dialog without animation
     */
    public void dismissNow() {
        super.dismiss();
    }

    @Override
    public void dismiss() {
        // Any dismiss request becomes an animated slide-out; the window closes when the slide-out
        // ends.
        animateSlide(false);
    }

    @Override
    public void onBackPressed() {
        // The back key goes through the same slide-out instead of closing at once.
        animateSlide(false);
    }

    @Override
    public void onClick(View v) {
        // The slide-out starts before the listener runs, so the listener is called while the
        // dialog is still on screen; the dialog closes 250 ms later.
        animateSlide(false);

        // the chosen source is passed to the listener as an action code
        switch (v.getId()) {
            // Codes by button: camera 256, recorder 257, multiple images 252, GIF link 255, device
            // video 250, video link 253. With no listener set, a tap only closes the dialog.
            case R.id.btn_create_new_from_camera:
                if (listener != null)
                    listener.onResult(256);
                break;
            case R.id.btn_create_new_from_recorder:
                if (listener != null)
                    listener.onResult(257);
                break;
            case R.id.btn_create_new_from_multi_image:
                if (listener != null)
                    listener.onResult(252);
                break;
            case R.id.btn_create_new_from_gif_link:
                if (listener != null)
                    listener.onResult(255);
                break;
            case R.id.btn_create_new_from_device_video:
                if (listener != null)
                    listener.onResult(250);
                break;
            case R.id.btn_create_new_from_link_video:
                if (listener != null)
                    listener.onResult(253);
                break;
            case R.id.btn_install:
                // Writes 10 under countKey, then starts the collage intent. The cast needs context
                // to be an Activity; otherwise it throws ClassCastException.
                AppUtils.saveIntPref(context, countKey, 10);
                ((Activity) context).startActivity(getCollageIntent());
                // The banner is loaded again after the other app has been started.
                refreshAds();
                break;
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Runs once the window is shown, so the content slides in from below instead of appearing
        // at its final spot.
        animateSlide(true);
    }
}
