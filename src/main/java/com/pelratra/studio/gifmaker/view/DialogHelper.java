/*
 * Builds and shows the app's custom dialogs, each as a plain Dialog with no title and a fully
 * transparent window background, with its layout's views wired to listeners. Results go back
 * through three callback interfaces: DialogResultListener carries a button or time value as an
 * int, SaveOptionListener carries an output size and quality, and TwitterShareListener carries the
 * typed status. Each show method calls show() itself and returns the dialog, so callers can
 * dismiss it later. showExitDialog and rateApp share the "rate_app" preference: once rateApp has
 * run, exit no longer routes through the rate dialog.
 */
package com.pelratra.studio.gifmaker.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.util.AppUtils;

public class DialogHelper {

    /**
     * Shows the save options for a source of width by height and reports the choice through
     * listener.onSave; the listener must be non-null because the save button calls it without a
     * check. The dialog cannot be dismissed by back or outside touch, only by its two buttons.
     */
    public static Dialog showSaveOptionDialog(Context context, final int width, final int height, final SaveOptionListener listener) {
        final Dialog dialog = new Dialog(context);
        // The title feature is requested before setContentView, as Android requires window
        // features to be set before content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        ColorDrawable colorDrawable = new ColorDrawable(Color.BLACK);
        // Alpha 0 makes the window background fully transparent, so only the layout's own
        // background is drawn.
        colorDrawable.setAlpha(0);

        dialog.getWindow().setBackgroundDrawable(colorDrawable);
        dialog.setCancelable(false);

        dialog.setContentView(R.layout.custom_dialog_save_option);

        // Size options
        final CustomTextView sizeDefaultView = (CustomTextView) dialog.findViewById(R.id.size_default_view);
        // The default option always shows the unchanged source size.
        sizeDefaultView.setText(width + "x" + height);

        final View resizeOptionLayout = dialog.findViewById(R.id.re_size_option_layout);
        final CustomTextView resizeTextView = (CustomTextView) dialog.findViewById(R.id.re_size_text_view);
        resizeTextView.setText(width + "x" + height);

        final SeekBar resizeSeekBar = (SeekBar) dialog.findViewById(R.id.seekbar_re_size);
        resizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int finalWidth, finalHeight;

                // The scale is progress plus 10 percent, truncated to int: for a 640x480 source,
                // progress 40 gives 50%, so 320x240, and progress 90 gives 100%, the source size.
                finalWidth = (int) (1f * width * (progress + 10) / 100);
                finalHeight = (int) (1f * height * (progress + 10) / 100);

                resizeTextView.setText(finalWidth + "x" + finalHeight);
            }
        });

        final RadioGroup saveOptionGroup = (RadioGroup) dialog.findViewById(R.id.group_radio_save_option);
        // Toggles which size row is visible: the default option shows the fixed size text, and the
        // resize option shows the seek bar row instead.
        saveOptionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup arg0, int id) {
                switch (id) {
                    case R.id.option_default_size:
                        resizeOptionLayout.setVisibility(View.GONE);
                        sizeDefaultView.setVisibility(View.VISIBLE);
                        break;

                    case R.id.option_re_size:
                        resizeOptionLayout.setVisibility(View.VISIBLE);
                        sizeDefaultView.setVisibility(View.GONE);
                        break;
                }
            }
        });

        // Quality options
        final RadioGroup saveQualityGroup = (RadioGroup) dialog.findViewById(R.id.group_radio_save_quality_option);

        // Save and cancel button
        View saveButton = dialog.findViewById(R.id.btn_save_option_ok);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the listener runs, so the listener may open
                // another dialog without this one on top.
                dialog.dismiss();

                int quality;
                // High quality maps to 5 and low to 15; any other checked id, including none
                // checked, falls back to 10.
                switch (saveQualityGroup.getCheckedRadioButtonId()) {
                    case R.id.option_high_quality:
                        quality = 5;
                        break;

                    case R.id.option_low_quality:
                        quality = 15;
                        break;

                    default:
                        quality = 10;
                        break;
                }

                // A resize at progress 90 is 100% of the source, so it is reported like the
                // default option, with -1 for both dimensions meaning keep the source size.
                if (saveOptionGroup.getCheckedRadioButtonId() == R.id.option_re_size
                        && resizeSeekBar.getProgress() != 90) {
                    // Same formula as the live preview, so the reported size matches the text the
                    // user saw.
                    int finalWidth = (int) (1f * width * (resizeSeekBar.getProgress() + 10) / 100);
                    int finalHeight = (int) (1f * height * (resizeSeekBar.getProgress() + 10) / 100);

                    listener.onSave(finalWidth, finalHeight, quality);

                } else {
                    listener.onSave(-1, -1, quality);
                }
            }
        });

        // Cancel only dismisses; the listener is never called, so callers get no result for a
        // cancelled save.
        View cancelButton = dialog.findViewById(R.id.btn_save_option_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });

        dialog.show();
        return dialog;
    }

    /**
     * Shows a status editor that the back key or an outside touch can cancel, and passes the typed
     * text to listener.onShare when the share button is pressed.
     */
    public static Dialog showTwitterPostDialog(Context context, final TwitterShareListener listener) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        ColorDrawable colorDrawable = new ColorDrawable(Color.BLACK);
        colorDrawable.setAlpha(0);

        dialog.getWindow().setBackgroundDrawable(colorDrawable);
        dialog.setCancelable(true);

        View dialogLayout = LayoutInflater.from(context).inflate(R.layout.custom_dialog_twitter_post, null);
        dialog.setContentView(dialogLayout);

        final EditText statusEditText = (EditText) dialogLayout.findViewById(R.id.edit_text_twitter_status);
        // The 140-character filter and the counter below use the same limit, so the counter never
        // goes below 0.
        statusEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(140)});

        final TextView remainingView = (TextView) dialogLayout.findViewById(R.id.tv_remain_edit_text);
        statusEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recomputes the remaining count from the full text after each change, e.g. 25
                // characters typed shows 115.
                remainingView.setText(140 - s.length() + "");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Close dismisses without calling the listener.
        View closeButton = dialogLayout.findViewById(R.id.btn_custom_dialog_close);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });

        View okButton = dialogLayout.findViewById(R.id.btn_share_twitter);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // getText() is read after dismiss; the EditText still holds its text, so the
                // status is not lost.
                listener.onShare(statusEditText.getText().toString());
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * Chooses between the rate prompt and the quit confirmation, depending on whether the
     * "rate_app" flag has been saved by rateApp.
     */
    public static Dialog showExitDialog(Context context, final DialogResultListener listener) {
        if (!AppUtils.getBooleanPref(context, "rate_app")) {
            // In both branches, "support_ads_show" is set to true whenever "support_ads" is not
            // yet set.
            if (!AppUtils.getBooleanPref(context, "support_ads")) {
                AppUtils.saveBooleanPref(context, "support_ads_show", true);
            }
            // Until the user has rated, the rate dialog replaces the exit prompt; its buttons both
            // report 2, the same value as quit.
            return showRateAppDialog(context, listener);
        }

        if (!AppUtils.getBooleanPref(context, "support_ads")) {
            AppUtils.saveBooleanPref(context, "support_ads_show", true);
        }
        // Button 1 is cancel and reports 1, button 2 is quit and reports 2; no third button is
        // shown.
        return showCustomDialog(context, null, context.getResources().getString(R.string.do_you_want_exit),
                context.getResources().getString(R.string.cancel),
                context.getResources().getString(R.string.quit), null,
                true, listener);
    }

    /**
     * Generic message dialog with up to three buttons; a null label hides that button, and a shown
     * button reports 1, 2 or 3 to the listener, which must be non-null if any button is shown.
     */
    public static Dialog showCustomDialog(final Context context, String title, String message, String button_1,
                                          String button_2, String button_3, boolean cancelable, final DialogResultListener listener) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        ColorDrawable colorDrawable = new ColorDrawable(Color.BLACK);
        colorDrawable.setAlpha(0);

        dialog.getWindow().setBackgroundDrawable(colorDrawable);
        dialog.setCancelable(cancelable);

        dialog.setContentView(R.layout.custom_dialog);

        TextView messageTextView = (TextView) dialog.findViewById(R.id.custom_dialog_message);
        TextView titleTextView = (TextView) dialog.findViewById(R.id.custom_dialog_title);

        TextView button1TextView = (TextView) dialog.findViewById(R.id.btn_custom_dialog_1);
        TextView button2TextView = (TextView) dialog.findViewById(R.id.btn_custom_dialog_2);
        TextView button3TextView = (TextView) dialog.findViewById(R.id.btn_custom_dialog_3);

        messageTextView.setText(message);

        // The title view is only made visible and filled when a title is given.
        if (title != null) {
            titleTextView.setVisibility(View.VISIBLE);
            titleTextView.setText(title);
        }

        if (button_1 != null) {
            button1TextView.setVisibility(View.VISIBLE);
            button1TextView.setText(button_1);
            button1TextView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Buttons 1 and 2 dismiss before reporting their number.
                    dialog.dismiss();
                    listener.onResult(1);
                }
            });
        } else {
            button1TextView.setVisibility(View.GONE);
        }

        if (button_2 != null) {
            button2TextView.setVisibility(View.VISIBLE);
            button2TextView.setText(button_2);
            button2TextView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    dialog.dismiss();
                    listener.onResult(2);
                }
            });
        } else {
            button2TextView.setVisibility(View.GONE);
        }

        if (button_3 != null) {
            button3TextView.setVisibility(View.VISIBLE);
            button3TextView.setText(button_3);
            button3TextView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Button 3 reports 3 without dismissing, so the dialog stays open until the
                    // caller closes it through the returned Dialog.
                    listener.onResult(3);
                }
            });
        } else {
            button3TextView.setVisibility(View.GONE);
        }

        dialog.show();
        return dialog;
    }

    /**
     * Lets the user pick a time as hours, minutes and seconds, reporting it in milliseconds; the
     * OK button is enabled only while the picked time lies within lowerValue to higherValue
     * inclusive, both in milliseconds.
     */
    public static Dialog showTimePickerDialog(Context context, boolean isStartTime, int lowerValue, int currentMillis,
                                              int higherValue, final DialogResultListener listener) {

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        ColorDrawable colorDrawable = new ColorDrawable(Color.BLACK);
        colorDrawable.setAlpha(0);

        dialog.getWindow().setBackgroundDrawable(colorDrawable);
        dialog.setCancelable(false);

        View timePickerLayout = LayoutInflater.from(context).inflate(R.layout.custom_dialog_time_picker, null);
        dialog.setContentView(timePickerLayout);

        timePickerLayout.findViewById(R.id.btn_custom_dialog_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        final CustomTextView okButton = (CustomTextView) timePickerLayout.findViewById(R.id.btn_custom_dialog_ok);
        CustomTextView titleDialog = (CustomTextView) timePickerLayout.findViewById(R.id.title_dialog);
        titleDialog.setText(isStartTime ? context.getString(R.string.choose_start_time) : context.getString(R.string.choose_end_time));

        final CustomTextView alertView = (CustomTextView) timePickerLayout.findViewById(R.id.alert_time_picker);
        alertView.setText(isStartTime ? context.getString(R.string.time_start_must_smaller_than_end_time) :
                context.getString(R.string.time_end_must_larger_than_start_time));

        final NumberPicker hourPicker = (NumberPicker) timePickerLayout.findViewById(R.id.hour_picker);
        final NumberPicker minutePicker = (NumberPicker) timePickerLayout.findViewById(R.id.minute_picker);
        final NumberPicker secondPicker = (NumberPicker) timePickerLayout.findViewById(R.id.second_picker);

        // Set limited value for each time picker
        hourPicker.setMinValue(0);
        // Hours run from 0 to 60, while minutes and seconds run from 0 to 59.
        hourPicker.setMaxValue(60);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        secondPicker.setMinValue(0);
        secondPicker.setMaxValue(59);

        // currentMillis is rounded to the nearest second before splitting: 3,725,400 ms becomes
        // 3725 s, which splits into 1 hour, 2 minutes and 5 seconds.
        int currentSeconds = Math.round(1f * currentMillis / 1000);

        // Set current values
        int hours = currentSeconds / 3600;
        currentSeconds -= hours * 3600;
        int minutes = currentSeconds / 60;
        currentSeconds -= minutes * 60;

        hourPicker.setValue(hours);
        minutePicker.setValue(minutes);
        secondPicker.setValue(currentSeconds);

        hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Each picker's listener rebuilds the full time from its new value plus the other
                // two pickers' current values, e.g. 0 h, 1 min, 30 s gives 90,000 ms, then
                // compares it with both bounds.
                int millis = (newVal * 3600 + minutePicker.getValue() * 60 + secondPicker.getValue()) * 1000;
                if (millis >= lowerValue && millis <= higherValue) {
                    alertView.setVisibility(View.INVISIBLE);
                    okButton.setEnabled(true);
                    okButton.setAlpha(1f);
                } else {
                    alertView.setVisibility(View.VISIBLE);
                    okButton.setEnabled(false);
                    // Out of range hides nothing but shows the alert text and greys and disables
                    // OK, so no out-of-range time can be confirmed after a change.
                    okButton.setAlpha(0.3f);
                }
            }
        });
        minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                int millis = (hourPicker.getValue() * 3600 + newVal * 60 + secondPicker.getValue()) * 1000;
                if (millis >= lowerValue && millis <= higherValue) {
                    alertView.setVisibility(View.INVISIBLE);
                    okButton.setEnabled(true);
                    okButton.setAlpha(1f);
                } else {
                    alertView.setVisibility(View.VISIBLE);
                    okButton.setEnabled(false);
                    okButton.setAlpha(0.3f);
                }
            }
        });
        secondPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                int millis = (hourPicker.getValue() * 3600 + minutePicker.getValue() * 60 + newVal) * 1000;
                if (millis >= lowerValue && millis <= higherValue) {
                    alertView.setVisibility(View.INVISIBLE);
                    okButton.setEnabled(true);
                    okButton.setAlpha(1f);
                } else {
                    alertView.setVisibility(View.VISIBLE);
                    okButton.setEnabled(false);
                    okButton.setAlpha(0.3f);
                }
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int hours = hourPicker.getValue();
                int minutes = minutePicker.getValue();
                int seconds = secondPicker.getValue();
                // The reported value uses the same hours*3600 + minutes*60 + seconds formula times
                // 1000 as the range checks, and the listener runs before the dialog is dismissed.
                listener.onResult((hours * 3600 + minutes * 60 + seconds) * 1000);
                dialog.dismiss();
            }
        });

        dialog.show();
        return dialog;
    }

    /**
     * Open Google Play for rating app
     *
     * @param context
     */
    public static void rateApp(Context context) {
        // Opens the store page for this app's package name through an ACTION_VIEW intent, so the
        // context must be able to start activities.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
                + context.getPackageName())));
        // Saving "rate_app" makes later showExitDialog calls skip the rate dialog.
        AppUtils.saveBooleanPref(context, "rate_app", true);
    }

    /**
     * A notice with no buttons wired here and cancel disabled, so the caller must keep the
     * returned dialog and dismiss it itself.
     */
    public static Dialog showUploadGiphyDialog(Context context) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        ColorDrawable colorDrawable = new ColorDrawable(Color.BLACK);
        colorDrawable.setAlpha(0);

        dialog.getWindow().setBackgroundDrawable(colorDrawable);
        dialog.setCancelable(false);

        dialog.setContentView(R.layout.custom_dialog_upload_giphy);
        dialog.show();
        return dialog;
    }

    /**
     * Both buttons dismiss and then report 2; OK also opens the store page through rateApp first.
     */
    public static Dialog showRateAppDialog(final Context context, final DialogResultListener listener) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        ColorDrawable colorDrawable = new ColorDrawable(Color.BLACK);
        colorDrawable.setAlpha(0);

        dialog.getWindow().setBackgroundDrawable(colorDrawable);
        dialog.setCancelable(true);

        dialog.setContentView(R.layout.custom_dialog_rate_app);

        View okButton = dialog.findViewById(R.id.btn_custom_dialog_rate_app_ok);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                DialogHelper.rateApp(context);
                listener.onResult(2);
            }
        });

        View quitButton = dialog.findViewById(R.id.btn_custom_dialog_rate_app_quit);
        quitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                listener.onResult(2);
            }
        });

        dialog.show();
        return dialog;
    }

    /**
     * Not cancelable, so the user must pick one of the two buttons: OK reports 1 and the again
     * button reports 2.
     */
    public static Dialog showWhatsAppDialog(final Context context, final DialogResultListener listener) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        ColorDrawable colorDrawable = new ColorDrawable(Color.BLACK);
        colorDrawable.setAlpha(0);

        dialog.getWindow().setBackgroundDrawable(colorDrawable);
        dialog.setCancelable(false);

        dialog.setContentView(R.layout.custom_dialog_notice_whats_app);

        View okButton = dialog.findViewById(R.id.btn_custom_dialog_whats_app_ok);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                listener.onResult(1);
            }
        });

        View whatsAppAgainButton = dialog.findViewById(R.id.btn_custom_dialog_whats_app_again);
        whatsAppAgainButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                listener.onResult(2);
            }
        });

        dialog.show();
        return dialog;
    }

    /**
     * Receives a button number or, from the time picker, a time in milliseconds.
     */
    public interface DialogResultListener {
        public void onResult(int result);
    }

    /**
     * Receives the new output size, or -1 for both dimensions to keep the source size, and the
     * quality value 5, 10 or 15.
     */
    public interface SaveOptionListener {
        void onSave(int newWidth, int newHeight, int quality);
    }

    public interface TwitterShareListener {
        void onShare(String status);
    }
}
