/*
 * A title-less, full-screen dialog with a progress bar, a count label, a percentage label, a
 * message and a banner. setMax and setProgress update the bar and then post a message to a
 * Handler, which reads the bar's current values back and rewrites both labels. A pending update is
 * never queued twice, so a burst of calls produces one redraw showing the latest values.
 * setMessageText and setIndeterminate act on their views directly, without the handler.
 */
package com.pelratra.studio.gifmaker.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.util.AdManager;

import java.text.NumberFormat;

/**
 * This class is to build Progress Dialog with a progress bar, a count, a percentage and a message
 */
public class ProgressDialog2 extends Dialog {
    private Context context;

    private ProgressBar progressBar;

    private TextView countView;
    private TextView percentView;

    private TextView messageView;

    /**
     * Redraws the count and percentage labels. It is created without a Looper argument, so it runs
     * on the looper of the thread that constructs the dialog.
     */
    private Handler updateHandler;

    private String progressFormat;

    private NumberFormat percentFormat;

    public ProgressDialog2(Context context) {
        super(context);
        this.context = context;

        setupViews();
    }

    private void setupViews() {
        View mainView = LayoutInflater.from(context).inflate(R.layout.custom_progress_dialog, null);

        progressBar = (ProgressBar) mainView.findViewById(R.id.custom_progress_dialog_progress_bar);
        countView = (TextView) mainView.findViewById(R.id.custom_progress_dialog_progress_percent);
        percentView = (TextView) mainView.findViewById(R.id.custom_progress_dialog_progress_number);
        messageView = (TextView) mainView.findViewById(R.id.custom_progress_dialog_progress_message);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ColorDrawable dialogColor = new ColorDrawable(Color.BLACK);
        // Alpha 0 makes the window background fully transparent, so only the inflated layout is
        // drawn.
        dialogColor.setAlpha(0);
        this.getWindow().setBackgroundDrawable(dialogColor);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(mainView);

        // Ads Layout
        RelativeLayout adsLayout = (RelativeLayout) mainView.findViewById(R.id.progress_ads_layout);
        AdManager.getInstance().showBanner(adsLayout);

        createHandler();

        setupFormats();
    }

    private void setupFormats() {
        // %1d and %2d are widths 1 and 2, not argument positions: progress 3 of 12 prints 3/12,
        // while 3 of 5 prints 3/ 5 with a padding space.
        progressFormat = "%1d/%2d";
        percentFormat = NumberFormat.getPercentInstance();
        // No decimals are shown: in an English locale, 0.256 formats as 26%.
        percentFormat.setMaximumFractionDigits(0);
    }

    private void createHandler() {
        updateHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // Update numbers
                int progress = progressBar.getProgress();
                // The values come from the bar itself, not from the message, so a coalesced update
                // still shows the newest numbers.
                int max = progressBar.getMax();

                if (progressFormat != null) {
                    // The count goes into the _percent id, the percentage into _number.
                    countView.setText(String.format(progressFormat, progress, max));
                } else {
                    countView.setText("");
                }

                if (percentFormat != null) {
                    // Fraction of max reached: progress 3 with max 12 gives 0.25, shown in bold as
                    // 25%.
                    double p = (double) progress / (double) max;
                    SpannableString percentText = new SpannableString(percentFormat.format(p));
                    percentText.setSpan(new StyleSpan(Typeface.BOLD), 0, percentText.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    percentView.setText(percentText);
                } else {
                    percentView.setText("");
                }
            }
        };
    }

    /**
     * This method should be called after any update to running
     * views (progress and percent view)
     */
    private void requestUpdate() {
        // Sends only when no message with code 0 is already waiting, so repeated calls made before
        // the handler runs collapse into one redraw.
        if (updateHandler != null && !updateHandler.hasMessages(0)) {
            updateHandler.sendEmptyMessage(0);
        }
    }

    public void setProgress(int progress) {
        if (progressBar != null) {
            progressBar.setProgress(progress);
            requestUpdate();
        }
    }

    public void setMessageText(CharSequence message) {
        if (messageView != null) {
            messageView.setText(message);
        }
    }

    public void setIndeterminate(boolean indeterminate) {
        if (progressBar != null) {
            progressBar.setIndeterminate(indeterminate);
        }
    }

    public void setMax(int max) {
        if(progressBar != null) {
            // Max also goes through requestUpdate, because both labels depend on it even when
            // progress is unchanged.
            progressBar.setMax(max);
            requestUpdate();
        }
    }
}
