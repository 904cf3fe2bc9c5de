/*
 * Shows a settings row for an integer preference and edits it in a dialog holding a NumberPicker
 * limited to 50..300. The row's click calls showPicker. The OK and Cancel buttons only record
 * which was pressed, and onDismiss saves the picked number through setValue when OK was the last
 * press. setValue writes the int to the default SharedPreferences under key, rewrites the summary
 * from the max_frame_summary format and calls AppUtils.loadPreferences. Unlike SettingsPreference,
 * it keeps the value as an int, read with getInt and a default of 100.
 */
package com.pelratra.studio.gifmaker.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.pelratra.studio.gifmaker.AppResources;
import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.util.AppUtils;
import com.pelratra.studio.gifmaker.util.Logger;
import com.pelratra.studio.gifmaker.view.CustomTextView;

public class NumberOfFramePreference extends LinearLayout implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, View.OnClickListener {

    protected Drawable icon;
    protected String key;
    protected String title;
    protected ImageView iconView;
    protected CustomTextView labelView;
    protected Context context;
    protected CustomTextView summaryView;

    /**
     * Holds the current stored number, loaded at construction. The picker opens at this number,
     * and setValue compares against it.
     */
    protected int value;

    private NumberPicker picker;
    private Dialog dialog;
    private int lastClickedWhich;

    /**
     * Only the constructors that take attributes read the key and build the row; this one leaves
     * context, key and the views unset.
     */
    public NumberOfFramePreference(Context context) {
        super(context);
    }

    public NumberOfFramePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public NumberOfFramePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    public NumberOfFramePreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        this.context = context;

        // This must run before the row is built, since the icon, label and summary below come from
        // the attributes it reads and from the stored value.
        readAttributes(attrs);


        View rowView = LayoutInflater.from(context).inflate(R.layout.setting_item, null);
        rowView.setClickable(true);
        // Clicks land on the inflated row, which forwards them to onClick(View) and so to
        // showPicker.
        rowView.setOnClickListener(this);

        iconView = (ImageView) rowView.findViewById(R.id.settings_item_image);
        labelView = (CustomTextView) rowView.findViewById(R.id.settings_item_label);
        summaryView = (CustomTextView) rowView.findViewById(R.id.settings_item_summary);

        if (icon != null)
            iconView.setImageDrawable(icon);
        if (title != null)
            labelView.setText(title);
        setSummary(getSummary());

        addView(rowView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, AppResources.Styleable.SettingElement);

        // attribute indices within the SettingElement styleable
        icon = a.getDrawable(2);
        key = a.getString(3);
        title = a.getString(4);
        // Throws IllegalStateException when the key attribute is absent or empty, so a row without
        // a key fails in its constructor.
        value = getValueFromKey();

        Logger.logVerbose("mKey = " + key + ", mValue = " + value);
        a.recycle();
    }

    public void showPicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setPositiveButton(context.getResources().getString(R.string.ok), this)
                .setNegativeButton(context.getResources().getString(R.string.cancel), this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
        );
        params.gravity = Gravity.CENTER;

        picker = new NumberPicker(getContext());
        picker.setLayoutParams(params);
        picker.setMinValue(50);
        picker.setMaxValue(300);
        // Wrapping lets scrolling past 300 continue at 50, and scrolling below 50 continue at 300.
        picker.setWrapSelectorWheel(true);
        picker.setValue(value);

        FrameLayout dialogView = new FrameLayout(getContext());
        dialogView.addView(picker);

        builder.setView(dialogView);

        dialog = builder.create();

        dialog.setOnDismissListener(this);
        lastClickedWhich = DialogInterface.BUTTON_NEGATIVE;

        dialog.show();
    }

    protected void saveValue(int value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(key, value);
        // commit writes synchronously, so the new int is saved before setValue refreshes the
        // summary and calls AppUtils.loadPreferences.
        editor.commit();
    }

    protected void persistPickedValue(boolean positiveResult) {

        if (positiveResult) {
            // Clearing focus first lets a number still being typed into the picker's text field
            // take effect before getValue reads it.
            picker.clearFocus();
            int value = picker.getValue();
            setValue(value);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        lastClickedWhich = which;
    }

    @Override
    public void onClick(View v) {
        showPicker();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.dialog = null;
        // Saves only when OK was clicked in this dialog; showPicker resets the recorded click, so
        // a dismissal by back or an outside tap saves nothing.
        persistPickedValue(lastClickedWhich == DialogInterface.BUTTON_POSITIVE);
    }

    public String getSummary() {
        return String.format(context.getString(R.string.max_frame_summary), value);
    }

    /**
     * Reads with a default of 100. For example, before anything is saved, the picker opens at 100
     * and the summary is formatted with 100.
     */
    public int getValueFromKey() {
        if (key != null && !key.equals("")) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPrefs.getInt(key, 100);
        } else
            throw new IllegalStateException("Preference requires an key");
    }

    public void setSummary(String summary) {
        if (summaryView != null)
            summaryView.setText(summary);
    }

    public void setValue(int value) {
        // Skips the write, the summary refresh and the reload when OK confirms the number already
        // stored, for example when 100 is picked while 100 is saved.
        if (this.value != value) {
            this.value = value;
            saveValue(value);
            setSummary(getSummary());
            AppUtils.loadPreferences(getContext());
        }
    }

}
