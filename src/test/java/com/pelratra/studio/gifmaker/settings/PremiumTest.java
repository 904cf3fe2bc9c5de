/*
 * Walks the premium offer on the settings screen opened from the main activity: buying through the
 * store, and redeeming a code typed into the input dialog. typeCode replays the same taps each
 * time, and the first test counts one more toast after every attempt. With no store and no codes,
 * every path ends in the same error toast and the user stays non-premium with ads on. A code first
 * written as unused into the Firebase database makes BillingManager report premium, turns
 * AdManager's ads off, hides the buy rows, and leaves the code marked as used.
 */
package com.pelratra.studio.gifmaker.settings;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.pelratra.studio.gifmaker.Host;
import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.billing.BillingManager;
import com.pelratra.studio.gifmaker.billing.PromotionCodeManager;
import com.pelratra.studio.gifmaker.util.AdManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static com.pelratra.studio.gifmaker.settings.User.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J35: premium from the settings screen, bought or by a promotion code; premium turns the ads off. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    /** Go premium, then the promotion code button, the code typed and Get. */
    private static void typeCode(Host host, Activity settings, String code) {
        // The code button is inside the premium dialog, so that dialog must be open before
        // dialog() is asked for the button.
        tap(settings, "Go premium");
        host.run(200);
        dialog().findViewById(R.id.btn_use_promotion_code).performClick();
        host.run(300);
        // dialog() now returns the input dialog; its label is checked so the text goes into the
        // right one.
        Dialog input = dialog();
        assertEquals("Enter promotion code", ((TextView) input.findViewById(R.id.label_input_link_dialog)).getText().toString());
        ((TextView) input.findViewById(R.id.dialog_enter_link_input)).setText(code);
        input.findViewById(R.id.btn_get_link).performClick();
        // 500 ms lets the lookup finish and its toast appear before the caller asserts.
        host.run(500);
    }

    /** J35: with no store the purchase answers unpaid; a typed code and an empty field are rejected. */
    @Test
    public void buyAnswersUnpaidAndCodesAreRejected() throws Exception {
        Host host = device();
        host.startMain();
        Activity settings = open(host, R.id.btn_setting);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.btn_buy_premium).getVisibility());
        tap(settings, "Go premium");
        host.run(200);
        dialog().findViewById(R.id.btn_use_buy_premium).performClick();
        host.run(500);
        // Buying with no store closes the dialog and shows the first error toast, so the counts
        // below read 2 and then 3.
        assertNull(dialog());
        assertEquals("Something wrong, try again!", ShadowToast.getTextOfLatestToast());
        // Nothing was put in the database in this test, so a well-formed code is rejected just
        // like the empty field at the next call.
        typeCode(host, settings, "SPRING-2024");
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Something wrong, try again!", ShadowToast.getTextOfLatestToast());
        typeCode(host, settings, "");
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("Something wrong, try again!", ShadowToast.getTextOfLatestToast());
        // Three failures leave billing, ads and the buy row exactly as they started.
        assertFalse(BillingManager.getInstance(host.app).isPremium());
        assertTrue(AdManager.getInstance().adsEnabled);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.btn_buy_premium).getVisibility());
    }

    /** An unused code put in the database by the test makes the user premium: stored, rows hidden, no ads. */
    @Test
    public void codeInDatabaseMakesUserPremiumAndTurnsAdsOff() throws Exception {
        // Writes promotion-codes/SPRING-2024 = false, which the test treats as an unused code; the
        // null is the completion listener.
        Map<String, Object> codes = new HashMap<>();
        codes.put("promotion-codes", Collections.singletonMap("SPRING-2024", false));
        FirebaseDatabase.getInstance().getReference().updateChildren(codes, null);
        Host host = device();
        host.startMain();
        Activity settings = open(host, R.id.btn_setting);
        typeCode(host, settings, "SPRING-2024");
        assertEquals("Congratulations! You are premium member. Thank you!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, settings.findViewById(R.id.btn_buy_premium).getVisibility());
        assertTrue(BillingManager.getInstance(host.app).isPremium());
        assertFalse(AdManager.getInstance().adsEnabled);
        // Ads off also hides the main screen's ad container.
        Activity main = leave(host, R.id.btn_back_settings);
        assertEquals(View.GONE, main.findViewById(R.id.layout_addView).getVisibility());
        // The code is used up, and the stored status keeps the buy rows hidden.
        settings = open(host, R.id.btn_setting);
        assertEquals(View.GONE, settings.findViewById(R.id.btn_buy_premium).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.label_premium).getVisibility());
        // Reloading the codes from the database shows SPRING-2024 flipped to true once redeemed.
        PromotionCodeManager.init();
        host.run(100);
        assertTrue(PromotionCodeManager.getInstance().promotionCodes.get("SPRING-2024"));
        // Clearing the singleton makes getInstance build a new BillingManager, so premium here
        // must come from the stored status, not the old instance's memory.
        BillingManager.instance = null;
        assertFalse(BillingManager.getInstance(host.app).isNotPremium());
    }
}
