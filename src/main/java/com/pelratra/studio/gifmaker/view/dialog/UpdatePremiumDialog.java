/*
 * Shows a titleless dialog with a transparent background that offers close, promotion-code and
 * buy-premium buttons. Each button first dismisses the dialog. The two purchase buttons then
 * notify the PremiumDialogListener passed to the constructor, and with a null listener they only
 * dismiss.
 */
package com.pelratra.studio.gifmaker.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

import com.pelratra.studio.gifmaker.R;

public class UpdatePremiumDialog extends Dialog implements View.OnClickListener {

    private PremiumDialogListener listener;

    public UpdatePremiumDialog(Context context, PremiumDialogListener listener) {
        super(context);
        this.listener = listener;
        // Requested before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ColorDrawable cd = new ColorDrawable(Color.BLACK);
        cd.setAlpha(0);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(cd);
        }
        setCancelable(true);

        setContentView(R.layout.custom_dialog_update_premium);

        findViewById(R.id.btn_custom_dialog_close).setOnClickListener(this);
        findViewById(R.id.btn_use_promotion_code).setOnClickListener(this);
        findViewById(R.id.btn_use_buy_premium).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_custom_dialog_close:
                dismiss();
                break;
            case R.id.btn_use_promotion_code:
                // The dialog is dismissed before the callback runs, so the listener is invoked
                // with this dialog already closing.
                dismiss();
                if (listener != null) {
                    listener.onPromotionCodeClicked();
                }
                break;
            case R.id.btn_use_buy_premium:
                dismiss();
                if (listener != null) {
                    listener.onBuyPremiumClicked();
                }
                break;
        }
    }

    /**
     * Implemented by the caller to react to the two purchase buttons; the close button has no
     * callback.
     */
    public interface PremiumDialogListener {
        void onPromotionCodeClicked();

        void onBuyPremiumClicked();
    }

}
