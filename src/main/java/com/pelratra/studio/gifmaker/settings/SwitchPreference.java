/*
 * Adds a switch to the base settings row and stores its state as the string "true" or "false",
 * defaulting to "true" when nothing is saved. Both a direct toggle of the switch and a tap on the
 * row end in setValue. Here setValue only persists the string, with no summary update and no call
 * to AppUtils.loadPreferences.
 */
package com.pelratra.studio.gifmaker.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import com.pelratra.studio.gifmaker.R;

public class SwitchPreference extends SettingsPreference implements CompoundButton.OnCheckedChangeListener {

    /**
     * This field must stay without an initializer: initView assigns it during the superclass
     * constructor, and an initializer would run afterwards and overwrite it.
     */
    private SwitchCompat switchView;

    public SwitchPreference(Context context) {
        super(context);
    }

    public SwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SwitchPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    protected void initView(Context context, AttributeSet attrs) {
        super.initView(context, attrs);
        switchView = (SwitchCompat) findViewById(R.id.settings_item_switch);
        switchView.setVisibility(View.VISIBLE);
        // The state is set before the listener is attached, so showing the saved state writes
        // nothing. Any string other than "true", ignoring case, shows the switch as off.
        switchView.setChecked(Boolean.parseBoolean(value));
        switchView.setOnCheckedChangeListener(this);
    }

    @Override
    public String getValueFromKey() {
        if (key == null || key.equals(""))
            return null;
        else {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPrefs.getString(key, "true");
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (switchView != null) {
            setValue(Boolean.toString(switchView.isChecked()));
        }
    }

    @Override
    public void onClick(View v) {
        if (switchView != null) {
            switchView.setChecked(!switchView.isChecked());
            // setChecked has already fired onCheckedChanged with this value, so this call finds
            // the value equal and does nothing.
            setValue(Boolean.toString(switchView.isChecked()));
        }
    }

    @Override
    public void setValue(String value) {
        if (!TextUtils.equals(this.value, value)) {
            this.value = value;
            persistValue(value);
        }
    }

}
