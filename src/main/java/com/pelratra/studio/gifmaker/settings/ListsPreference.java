/*
 * Shows a settings row that opens a single-choice list of entries with the current value checked.
 * Tapping an item records a positive click and dismisses the dialog, and the dismiss handler then
 * writes the matching entryValues item through setValue. Cancel records a negative click, so the
 * dismissal saves nothing. selectedIndex and lastClickedWhich carry the choice from the item and
 * button callbacks to onDismiss.
 */
package com.pelratra.studio.gifmaker.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;

import com.pelratra.studio.gifmaker.R;

public class ListsPreference extends SettingsPreference {

    protected int selectedIndex;

    private Dialog dialog;
    private int lastClickedWhich;

    public ListsPreference(Context context) {
        super(context);
    }

    public ListsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListsPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ListsPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    private void showListDialog() {


        // There is no OK button, because choosing an item is the confirmation.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setPositiveButton(null, null)
                .setNegativeButton(context.getText(R.string.cancel), this);

        if( entries == null || entryValues == null ) {
            throw new IllegalStateException("ListPreference requires an entries array and an entryValues array.");
        }

        // This is -1 when the stored value matches no entryValues item, which leaves no row
        // checked.
        selectedIndex = getValueIndex();
        builder.setSingleChoiceItems(entries, selectedIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                selectedIndex = which;
                /*
                 * Clicking on an item simulates the positive button
                 * click, and dismisses the dialog.
                 */
                ListsPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                dialog.dismiss();
            }
        });

        dialog = builder.create();
        // Sends every dismissal, however it happens, to onDismiss, where the saving takes place.
        dialog.setOnDismissListener(this);

        dialog.show();

    }

    protected void persistSelection(boolean positiveResult) {
        // Guards against the -1 index from a value missing in entryValues. When positiveResult is
        // false, nothing changes.
        if( positiveResult && selectedIndex >= 0 && entryValues != null ) {
            String selectedValue = entryValues[selectedIndex].toString();
            setValue(selectedValue);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Records the button pressed: BUTTON_NEGATIVE from Cancel, or BUTTON_POSITIVE as simulated
        // by an item tap.
        lastClickedWhich = which;
    }

    @Override
    public void onClick(View v) {
        showListDialog();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.dialog = null;
        // persist selection
        persistSelection(lastClickedWhich == DialogInterface.BUTTON_POSITIVE);
    }

}
