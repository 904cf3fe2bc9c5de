/*
 * A full-screen sliding dialog with one text field, used to enter either a GIF or video link or a
 * promotion code; it hands the entered text to a TwitterShareListener through onShare. Each of the
 * two show methods sets up the field, the hint and the support link, stores the listener and shows
 * the window. onShow then slides the content in from below. Closing, whether by button, backdrop
 * tap, back key or dismiss, slides the content down, and the animation's end callback closes the
 * window through dismissNow, reading the slide direction from the content's tag.
 */
package com.pelratra.studio.gifmaker.view.dialog;

import android.app.AlertDialog;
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
import com.pelratra.studio.gifmaker.view.CustomEditText;
import com.pelratra.studio.gifmaker.view.CustomTextView;
import com.pelratra.studio.gifmaker.view.DialogHelper.TwitterShareListener;

/**
 * This dialog will be called to the user input the link
 */
public class InputLinkDialog extends Dialog implements DialogInterface.OnShowListener, View.OnClickListener {

    /**
     * Site names shown as plain list items by the support link. The list has no item listener, so
     * tapping an entry only closes that list.
     */
    public static final CharSequence[] supportSites = {"facebook.com", "vimeo.com", "twitter.com", "flickr.com",
            "liveleak.com", "daclips.in", "movpod.in", "break.com", "vbox7.com"};

    /**
     * Current view of the dialog
     */
    private View contentView;

    private Context context;

    /**
     * The listener to receive the result of this dialog
     */
    private TwitterShareListener listener;

    private CustomEditText linkInput;

    private View supportLink;

    /**
     * Ads View Layout
     */
    private RelativeLayout adsLayout;

    public InputLinkDialog(Context context) {
        super(context);
        this.context = context;

        // All views and listeners are set up here, so either show method can be called right after
        // construction.
        setupViews();
    }

    private void setupViews() {
        // Inflat the view from xml
        contentView = LayoutInflater.from(context).inflate(R.layout.custom_dialog_input_gif_link, null);

        // Prepare the window
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ColorDrawable dialogColor = new ColorDrawable(Color.BLACK);
        dialogColor.setAlpha(25);
        this.getWindow().setBackgroundDrawable(dialogColor);
        this.setContentView(contentView);

        // hide the dialog for animation
        contentView.setVisibility(View.GONE);
        // Taps on the root match no case in onClick, so they only slide the dialog out.
        contentView.setOnClickListener(this);

        // get button and set the listenter
        contentView.findViewById(R.id.btn_get_link).setOnClickListener(this);

        linkInput = (CustomEditText) contentView.findViewById(R.id.dialog_enter_link_input);
        supportLink = contentView.findViewById(R.id.dialog_enter_link_support_link);
        // The support link is wired in every mode; the show methods decide whether it is visible.
        supportLink.setOnClickListener(this);

        // add the listener
        setOnShowListener(this);

        // make the dialog fill the screen
        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);

        adsLayout = (RelativeLayout) contentView.findViewById(R.id.content_native_ads_input_dialog);
        // The banner is requested at construction. showForPromoCode always hides it, while
        // showForLink hides it only when ads are disabled.
        AdManager.getInstance().showBanner(adsLayout);

    }

    /**
     * Dismiss the dialog without animation
     */
    public void dismissNow() {
        super.dismiss();
    }

    /**
     * Promotion code mode hides the ads and the support link and replaces the title and hint with
     * fixed English text before showing.
     */
    public void showForPromoCode(TwitterShareListener listener) {
        if (adsLayout != null)
            adsLayout.setVisibility(View.GONE);

        this.listener = listener;

        // Kept GONE, so the site list cannot be opened while a code is being entered.
        supportLink.setVisibility(View.GONE);

        CustomTextView titleView = (CustomTextView) contentView.findViewById(R.id.label_input_link_dialog);
        titleView.setText("Enter promotion code");
        linkInput.setHint("promotion code");

        // show the dialog and start the animation
        super.show();
    }

    /**
     * isVideoLink decides the hint and whether the support link is shown. The input is cleared on
     * every call, so an earlier entry is never sent again.
     */
    public void showForLink(TwitterShareListener listener, boolean isVideoLink) {
        this.listener = listener;

        linkInput.setText("");
        if (isVideoLink) {
            supportLink.setVisibility(View.VISIBLE);
            linkInput.setHint(contentView.getResources().getString(R.string.input_link));
        } else {
            supportLink.setVisibility(View.GONE);
            linkInput.setHint(contentView.getResources().getString(R.string.giphy_or_gif_link));
        }

        if (!AdManager.getInstance().adsEnabled) {
            if (adsLayout != null)
                adsLayout.setVisibility(View.GONE);
        }

        // show the dialog and start the animation
        super.show();
    }

    public void animateSlide(boolean isIn) {
        // Store the state
        contentView.setTag(isIn);

        // Clear the old animation
        contentView.clearAnimation();
        contentView.setVisibility(View.VISIBLE);

        // Init the animation
        Animation anim = null;
        // Offsets are in units of the view's own height: sliding in runs from 1.0 to 0.0, and
        // sliding out from 0.0 to 1.0, each taking 250 ms.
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
                // Reads the direction last stored by animateSlide, so only a finished slide-out
                // closes the window.
                boolean isIn = (Boolean) contentView.getTag();
                if (!isIn) {
                    // Calls Dialog.dismiss; the overridden dismiss would only start another
                    // slide-out.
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
        // Turns every dismiss request into the slide-out; the window actually closes when the
        // slide-out ends.
        animateSlide(false);
    }

    @Override
    public void onBackPressed() {
        animateSlide(false);
    }

    @Override
    public void onClick(View v) {
        // The support link is the only target that leaves the dialog open, so its site list opens
        // on top of it.
        if (v.getId() != R.id.dialog_enter_link_support_link) {
            animateSlide(false);
        }

        switch (v.getId()) {
            case R.id.btn_get_link:
                if (listener != null) {
                    // Passes the field's text as typed, with no trimming or check, so an empty
                    // field gives an empty string; by this point the dialog is already sliding
                    // out.
                    listener.onShare(linkInput.getText().toString());
                }
                break;
            case R.id.dialog_enter_link_support_link:
                new AlertDialog.Builder(context)
                        .setTitle(contentView.getResources().getString(R.string.support_link))
                        .setItems(supportSites, null)
                        .create()
                        .show();
                break;
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // The content was left GONE in setupViews, so it first appears through this slide-in.
        animateSlide(true);
    }
}
