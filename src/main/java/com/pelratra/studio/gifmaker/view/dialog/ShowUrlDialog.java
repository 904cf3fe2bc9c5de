/*
 * A full-screen sliding dialog that shows a label and an uploaded address as a tappable link, with
 * buttons to copy the address or to pass a share choice to a DialogResultListener. showWithUrl
 * stores the address and listener, builds the link text and shows the window; onShow then slides
 * the content in from below. The copy button keeps the dialog open, while every other tap, the
 * back key and dismiss slide the content out. The animation's end callback then closes the window
 * through dismissNow. The link text and the clipboard copy both read the stored address.
 */
package com.pelratra.studio.gifmaker.view.dialog;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.util.AdManager;
import com.pelratra.studio.gifmaker.view.CustomTextView;
import com.pelratra.studio.gifmaker.view.DialogHelper.DialogResultListener;

/**
 * This Dialog will be shown for showing and sharing an uploaded url
 */
public class ShowUrlDialog extends Dialog implements DialogInterface.OnShowListener,
        View.OnClickListener,
        DialogInterface.OnDismissListener
{

    /**
     * Current view of the dialog
     */
    private View contentView;

    private Context context;

    /**
     * The listener to receive the result of this dialog
     */
    private DialogResultListener listener;

    private CustomTextView labelView;
    private CustomTextView urlView;

    /**
     * Address from the last showWithUrl call; the copy button puts exactly this string on the
     * clipboard.
     */
    private String url;

    /**
     * Ads View Layout
     */
    private RelativeLayout adsLayout;

    public ShowUrlDialog(Context context) {
        super(context);
        this.context = context;

        setupViews();
    }

    private void setupViews() {
        // Inflat the view from xml
        contentView = LayoutInflater.from(context).inflate(R.layout.custom_dialog_show_url_upload, null);

        // Prepare the window
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ColorDrawable dialogColor = new ColorDrawable(Color.BLACK);
        dialogColor.setAlpha(25);
        this.getWindow().setBackgroundDrawable(dialogColor);
        this.setContentView(contentView);
        // hide the dialog for animation
        contentView.setVisibility(View.GONE);
        // Root taps fall to the default case in onClick, which only slides the dialog out.
        contentView.setOnClickListener(this);

        // Text Views
        labelView = (CustomTextView) contentView.findViewById(R.id.label_show_url_dialog);
        urlView = (CustomTextView) contentView.findViewById(R.id.dialog_show_url_link);
        // get button and set the listenter
        contentView.findViewById(R.id.btn_share_facebook).setOnClickListener(this);
        contentView.findViewById(R.id.btn_share_twitter).setOnClickListener(this);
        contentView.findViewById(R.id.btn_copy_url).setOnClickListener(this);

        urlView.setClickable(true);

        // add the listener
        setOnShowListener(this);
        setOnDismissListener(this);

        // make the dialog fill the screen
        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);

        adsLayout = (RelativeLayout) contentView.findViewById(R.id.content_native_ads_show_dialog);
        AdManager.getInstance().showBanner(adsLayout);
    }

    /**
     * Dismiss the dialog without animation
     */
    public void dismissNow() {
        super.dismiss();
    }

    public void showWithUrl(String label, String url, DialogResultListener listener) {
        this.listener = listener;

        this.url = url;

        // Html.fromHtml turns this anchor into a link span whose text is the address padded by one
        // space on each side, and LinkMovementMethod lets a tap on it open the address.
        String anchor = "<a href='" + this.url + "'> " + this.url + " </a>";
        urlView.setMovementMethod(LinkMovementMethod.getInstance());
        urlView.setText(Html.fromHtml(anchor));

        // A null label leaves the label view's current text unchanged.
        if (label != null)
            labelView.setText(label);

        // With ads disabled, the banner layout is hidden before the window is shown.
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
        // Offsets are fractions of the view's height: sliding in runs from 1.0 to 0.0, sliding out
        // from 0.0 to 1.0, each over 250 ms.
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
                // The direction stored by the latest animateSlide call decides whether the window
                // closes here.
                boolean isIn = (Boolean) contentView.getTag();
                if (!isIn) {
                    // Goes straight to Dialog.dismiss; the overridden dismiss would only restart
                    // the slide-out.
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
        // Every dismiss request becomes the slide-out; the real close happens when the slide-out
        // ends.
        animateSlide(false);
    }

    @Override
    public void onBackPressed() {
        animateSlide(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Copy is the one button that leaves the dialog open: it puts the stored address on
            // the clipboard and shows a long toast.
            case R.id.btn_copy_url:
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(url);
                Toast.makeText(context, contentView.getResources().getString(R.string.copy_success), Toast.LENGTH_LONG).show();
                break;
            case R.id.btn_share_facebook:
                // Facebook sends 4 and Twitter sends 5, the same codes ShareUploadDialog uses for
                // these buttons, after the slide-out has started.
                animateSlide(false);
                if (listener != null)
                    listener.onResult(4);
                break;
            case R.id.btn_share_twitter:
                animateSlide(false);
                if (listener != null)
                    listener.onResult(5);
                break;
            // Any other click, including a tap on the root, only slides the dialog out.
            default:
                animateSlide(false);
                break;

        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // The content was left GONE in setupViews, so it first appears through this slide-in.
        animateSlide(true);
    }
}
