/*
 * Shows a titleless dialog with a transparent background that asks the user to rate the app. The
 * OK button runs DialogHelper.rateApp and then RateManager.optOut before closing. The quit button,
 * relabelled Cancel, just closes the dialog.
 */
package com.pelratra.studio.gifmaker.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.view.DialogHelper;
import com.pelratra.studio.gifmaker.util.RateManager;
import com.pelratra.studio.gifmaker.view.CustomTextView;

public class RateAppDialog extends Dialog implements View.OnClickListener {

    private Context context;

    public RateAppDialog(Context context) {
        super(context);
        this.context = context;
        // Title removal is requested before setContentView, as Android requires.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ColorDrawable cd = new ColorDrawable(Color.BLACK);
        cd.setAlpha(0);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(cd);
        }
        setCancelable(true);
        this.setContentView(R.layout.custom_dialog_rate_app);
        findViewById(R.id.btn_custom_dialog_rate_app_ok).setOnClickListener(this);
        ((CustomTextView) findViewById(R.id.btn_custom_dialog_rate_app_quit)).setText("Cancel");
        findViewById(R.id.btn_custom_dialog_rate_app_quit).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_custom_dialog_rate_app_ok:
                DialogHelper.rateApp(context);
                RateManager.optOut(context);
                break;
            case R.id.btn_custom_dialog_rate_app_quit:
                break;
            default:
                // Clicks from any other view return here without dismissing; both handled buttons
                // reach the dismiss call below.
                return;
        }
        this.dismiss();
    }

}
