/*
 * Base settings row: a horizontal layout holding one inflated setting_item row with icon, label
 * and summary, backed by a String in the default SharedPreferences under the key attribute.
 * Construction reads the entries, entryValues, icon, key, title and summary attributes, loads the
 * stored value, and then builds the row. setValue persists a changed value, derives the summary by
 * finding the value in entryValues and showing the entry at the same index, and calls
 * AppUtils.loadPreferences. Row clicks reach onClick(View); subclasses override it, while here it
 * forwards to the listener given to setOnClickListener.
 */
package com.pelratra.studio.gifmaker.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelratra.studio.gifmaker.AppResources;
import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.util.AppUtils;
import com.pelratra.studio.gifmaker.util.Logger;
import com.pelratra.studio.gifmaker.view.CustomTextView;

public class SettingsPreference extends LinearLayout implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, View.OnClickListener {

    protected Drawable icon;
    protected CharSequence[] entries;
    protected CharSequence[] entryValues;
    protected ImageView iconView;
    protected CustomTextView labelView;
    protected Context context;
    /**
     * This is set by the overridden setOnClickListener instead of the View's own listener, because
     * clicks come from the inner row rather than from this layout.
     */
    protected View.OnClickListener clickListener;
    protected CustomTextView summaryView;
    protected String key;
    protected String value;
    protected String title;
    /**
     * The fixed summary from the attributes is applied only at construction. setValue later
     * replaces it with the looked-up entry.
     */
    protected String summary;

    public SettingsPreference(Context context) {
        super(context);
    }

    public SettingsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public SettingsPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    public SettingsPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initView(context, attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, AppResources.Styleable.SettingElement);

        // attribute indices within the SettingElement styleable
        entries = a.getTextArray(0);
        entryValues = a.getTextArray(1);
        icon = a.getDrawable(2);
        key = a.getString(3);
        title = a.getString(4);
        summary = a.getString(5);
        value = getValueFromKey();

        Logger.logVerbose("mKey = " + key + ", mValue = " + value);
        a.recycle();
    }

    /**
     * Scans from the end, so with duplicate values the last match wins: entryValues {"a","b","a"}
     * with value "a" gives 2. A null value, a null array or no match gives -1.
     */
    public int findValueIndex(String value) {

        if (value != null && entryValues != null) {
            for (int i = entryValues.length - 1; i >= 0; i--) {
                if (entryValues[i].equals(value)) {
                    return i;
                }
            }
        }
        return -1;
    }


    /**
     * Protected so subclasses can add to the row. It runs inside the constructor, before a
     * subclass's own field initializers.
     */
    protected void initView(Context context, AttributeSet attrs) {
        this.context = context;

        readAttributes(attrs);


        View rowView = LayoutInflater.from(context).inflate(R.layout.setting_item, null);
        rowView.setClickable(true);
        rowView.setOnClickListener(this);
        iconView = (ImageView) rowView.findViewById(R.id.settings_item_image);
        labelView = (CustomTextView) rowView.findViewById(R.id.settings_item_label);
        summaryView = (CustomTextView) rowView.findViewById(R.id.settings_item_summary);

        if (icon != null)
            iconView.setImageDrawable(icon);
        if (title != null)
            labelView.setText(title);
        // With no summary attribute, the summary is the entry matching the stored value, or it is
        // hidden when no entry matches.
        setSummary((summary != null) ? summary : getSummary());

        addView(rowView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

    }

    protected void persistValue(String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(key, value);
        editor.commit();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }

    @Override
    public void onClick(View v) {
        if (clickListener != null)
            clickListener.onClick(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

    }

    public CharSequence getSummary() {
        int idx = findValueIndex(value);
        // Returns null, which hides the summary, when the value is absent from entryValues or
        // entries is too short, for example index 3 with only two entries.
        if (idx == -1 || entries == null || idx >= entries.length)
            return null;
        else
            return entries[idx];
    }

    public String getValueFromKey() {
        if (key == null || key.equals(""))
            return null;
        else {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            // An unset key yields "", not null; only a missing key attribute yields null.
            return sharedPrefs.getString(key, "");
        }
    }

    public int getValueIndex() {
        return findValueIndex(value);
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        clickListener = l;
    }

    public void setSummary(CharSequence summary) {
        if (summaryView != null){
            if (summary != null) {
                summaryView.setVisibility(View.VISIBLE);
                summaryView.setText(summary);
            } else {
                summaryView.setVisibility(View.GONE);
            }
        }
    }

    public void setValue(String value) {
        // TextUtils.equals treats two nulls as equal, so repeating the current value, null
        // included, writes nothing.
        if (!TextUtils.equals(this.value, value)) {
            this.value = value;
            persistValue(value);
            setSummary(getSummary());
            AppUtils.loadPreferences(getContext());
        }
    }
}
