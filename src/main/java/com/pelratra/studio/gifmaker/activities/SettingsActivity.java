/*
 * Shows the settings screen and the two ways to premium: buying through BillingManager with this
 * activity as listener, or a promotion code checked by PromotionCodeManager. Both promotion
 * outcomes end in onPremiumResult. On success it stores the purchase under the entered code and
 * hides the premium button and label. The locale is applied before setContentView so the layout
 * inflates in AppUtils.language. The feedback and privacy rows each start their own intent.
 */
package com.pelratra.studio.gifmaker.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.billing.BillingManager;
import com.pelratra.studio.gifmaker.billing.PromotionCodeManager;
import com.pelratra.studio.gifmaker.billing.buyuser.PurchaseStore;
import com.pelratra.studio.gifmaker.settings.SettingsPreference;
import com.pelratra.studio.gifmaker.util.AppUtils;
import com.pelratra.studio.gifmaker.view.DialogHelper;
import com.pelratra.studio.gifmaker.view.dialog.InputLinkDialog;
import com.pelratra.studio.gifmaker.view.dialog.UpdatePremiumDialog;

import java.util.Locale;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener, BillingManager.PremiumListener,
        PromotionCodeManager.PromotionCallback, DialogHelper.TwitterShareListener, UpdatePremiumDialog.PremiumDialogListener {
    private SettingsPreference premiumButton;
    private View premiumLabel;
    private UpdatePremiumDialog premiumDialog;
    private InputLinkDialog promoCodeDialog;
    /**
     * Last code entered in the promotion dialog. onPremiumResult saves it as the purchase on
     * success. It stays empty until a code is entered.
     */
    private String pendingProductId = "";

    @Override
    public void onShare(String str) {
        this.pendingProductId = str;
        PromotionCodeManager.getInstance().checkPromotionCode(this, str, this);
    }

    @Override
    public void onPremiumResult(boolean granted) {
        // On success, the premium entry points are hidden for the rest of this screen's life.
        // Failure only shows a toast.
        if (granted) {
            Toast.makeText(this, "Congratulations! You are premium member. Thank you!", Toast.LENGTH_LONG).show();
            PurchaseStore.getInstance().savePurchase(this, this.pendingProductId);
            this.premiumButton.setVisibility(View.GONE);
            this.premiumLabel.setVisibility(View.GONE);
            return;
        }
        Toast.makeText(this, "Something wrong, try again!", Toast.LENGTH_LONG).show();
    }

    /**
     * Unlike MainActivity, does not keep the applied code, so a later language change is not
     * checked for here.
     */
    public void applyLocale() {
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        config.locale = new Locale(AppUtils.language.toLowerCase());
        resources.updateConfiguration(config, metrics);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.lsq_pull_in, R.anim.lsq_pull_out);
    }

    @Override
    public void onPromotionCodeClicked() {
        promoCodeDialog.showForPromoCode(this);
    }

    @Override
    public void onBuyPremiumClicked() {
        BillingManager.getInstance(this).upgradeToPremium(this, this);
    }

    @Override
    public void onCodeAccepted() {
        // Saves status 603 with BillingManager, then takes the shared success path.
        BillingManager.getInstance(this).savePremiumStatus(603);
        onPremiumResult(true);
    }

    @Override
    public void onCodeRejected() {
        onPremiumResult(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is forwarded to BillingManager, whatever its request code.
        super.onActivityResult(requestCode, resultCode, data);
        BillingManager.getInstance(this).handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.btn_buy_premium:
                // Opens the premium dialog. Its listener callbacks on this activity are
                // onBuyPremiumClicked and onPromotionCodeClicked.
                if (this.premiumDialog != null) {
                    this.premiumDialog.show();
                    return;
                }
                return;
            case R.id.btn_settings_feedback:
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/email");
                intent.putExtra("android.intent.extra.EMAIL", new String[]{"feedback@mail.example"});
                intent.putExtra("android.intent.extra.SUBJECT", "GIF Maker - GIF Editor 1.2.3 Feedback");
                // Wraps the send intent in a chooser so the user picks the app that sends it.
                intent = Intent.createChooser(intent, "Send Feedback:");
                break;
            case R.id.btn_settings_privacy:
                intent = new Intent(this, PrivacyPolicyActivity.class);
                break;
            default:
                return;
        }
        startActivity(intent);
    }

    public void onClickSettings(View view) {
        switch (view.getId()) {
            case R.id.btn_back_settings:
                finish();
                return;
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        applyLocale();
        setContentView(R.layout.activity_settings);
        this.premiumDialog = new UpdatePremiumDialog(this, this);
        this.promoCodeDialog = new InputLinkDialog(this);
        this.premiumButton = (SettingsPreference) findViewById(R.id.btn_buy_premium);
        this.premiumLabel = findViewById(R.id.label_premium);
        this.premiumButton.setOnClickListener(this);
        ((SettingsPreference) findViewById(R.id.btn_settings_feedback)).setOnClickListener(this);
        ((SettingsPreference) findViewById(R.id.btn_settings_privacy)).setOnClickListener(this);
        // The premium button and label are shown only for non-premium users; otherwise they keep
        // the visibility set in the layout.
        if (BillingManager.getInstance(this).isNotPremium()) {
            this.premiumButton.setVisibility(View.VISIBLE);
            this.premiumLabel.setVisibility(View.VISIBLE);
        }
    }
}
