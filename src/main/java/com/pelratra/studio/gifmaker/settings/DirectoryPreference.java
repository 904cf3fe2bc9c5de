/*
 * Shows a settings row whose click opens a directory picker that starts at AppUtils.saveFolder.
 * The chosen path goes through AppUtils.setSaveFolder, and the path that call returns is stored
 * through the inherited setValue, which persists it and refreshes the summary.
 */
package com.pelratra.studio.gifmaker.settings;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.pelratra.studio.gifmaker.util.AppUtils;
import com.pelratra.studio.gifmaker.view.dialog.DirectoryPickerDialog;

public class DirectoryPreference extends SettingsPreference {

    private Dialog dialog;

    public DirectoryPreference(Context context) {
        super(context);
    }

    public DirectoryPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DirectoryPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DirectoryPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    private void showDirectoryDialog() {
        dialog = new DirectoryPickerDialog(context, AppUtils.saveFolder, new DirectoryPickerDialog.OnDirectorySelectedListener() {
            @Override
            public void onPathSelected(String path) {
                dialog = null;
                // The value stored is what setSaveFolder returns, not the raw picked path.
                String newPath = AppUtils.setSaveFolder(context, path);
                setValue(newPath);
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        showDirectoryDialog();
    }

    @Override
    public CharSequence getSummary() {
        // Shows the stored path itself instead of looking it up in entries. An unset key gives an
        // empty string, which keeps the summary visible but blank.
        return value;
    }
}
