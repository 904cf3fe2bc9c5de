/*
 * Walks a user through the splash screen, the main screen, the create dialogs, the album picker,
 * the editor, saving and exit, and records the ad unit text seen at each place in order. The first
 * test checks the units that show while the user is not premium. The third test saves a premium
 * status first and expects every place to show nothing. The middle test edits the remote config
 * defaults by reflection and advances the main looper to check that a dialog's small ad shows
 * after a refresh.
 */
package com.pelratra.studio.gifmaker.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import com.pelratra.studio.gifmaker.Host;
import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.activities.GifActivity;
import com.pelratra.studio.gifmaker.activities.MainActivity;
import com.pelratra.studio.gifmaker.billing.BillingManager;
import com.pelratra.studio.gifmaker.util.RemoteConfig;
import com.pelratra.studio.gifmaker.view.ads.FacebookSmallAdView;
import com.pelratra.studio.gifmaker.view.dialog.ProgressDialog2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import static com.pelratra.studio.gifmaker.settings.User.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J39: the ads (stand-ins) in every place they show while not premium, and none when premium. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /** The ad stand-ins show their unit id, e.g. ca-app-pub-0000000000000000/0000000004. */
    private static final String AD = "ca-app-pub-";

    /** The ad shown in the interstitial now on screen, closed with its button; null: none shown. */
    private static String interstitial(Host host) {
        // An interstitial is recognised as a dialog whose Button, found by Host.find, reads Close;
        // with no dialog or any other button the result is null and the dialog is left open.
        Button close = dialog() == null ? null : Host.find(dialog().getWindow().getDecorView(), Button.class);
        if (close == null || !"Close".contentEquals(close.getText())) {
            return null;
        }
        // The ad text is read before Close is clicked, while the dialog's views are still showing.
        String ad = text(dialog().getWindow().getDecorView(), AD);
        close.performClick();
        host.run(500);
        return ad;
    }

    /** A user goes through every place with an ad; the ad seen at each (null: none). */
    private static Map<String, String> walk(Host host) {
        // A LinkedHashMap keeps the places in walk order, so a failed comparison lists them as the
        // user met them.
        Map<String, String> seen = new LinkedHashMap<>();
        // Starts this app's launcher activity, which is the splash screen, and gives it 4 seconds
        // of looper time to show its ad.
        Activity splash = host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName()));
        host.run(4000);
        seen.put("splash", text(splash.findViewById(R.id.ads_container), AD));
        // If the splash screen is still on top after that wait, its skip button is pressed so that
        // the main activity is reached.
        if (host.top() == splash) {
            splash.findViewById(R.id.ads_skip_button).performClick();
            host.run(500);
        }
        MainActivity main = (MainActivity) host.top();
        seen.put("main banner", text(main.findViewById(R.id.layout_addView), AD));
        main.findViewById(R.id.trigger_ad_layout).performClick();
        host.run(300);
        seen.put("main trigger", interstitial(host));

        // open and dialog come from the statically imported User.
        open(host, R.id.btn_new);
        seen.put("create dialog", text(dialog().getWindow().getDecorView(), AD));
        dialog().findViewById(R.id.btn_create_new_from_gif_link).performClick();
        host.run(500);
        // The expected map has no unit for the first action, so no interstitial must come before
        // it.
        seen.put("first action", interstitial(host));
        seen.put("link dialog", text(dialog().getWindow().getDecorView(), AD));
        dialog().onBackPressed();
        host.run(500);
        // A minute later an interstitial comes before the chosen action.
        ReflectionHelpers.setField(main, "lastAdTime", System.currentTimeMillis() - 61000);
        open(host, R.id.btn_new);
        dialog().findViewById(R.id.btn_create_new_from_multi_image).performClick();
        host.run(500);
        seen.put("action a minute later", interstitial(host));

        GridView grid = host.top().findViewById(R.id.grid_view_album_select);
        // Picks the first file in the album grid; the test has put red.png in the Camera folder
        // beforehand.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        host.top().findViewById(R.id.btn_done_select_activity).performClick();
        host.run(3000);
        Activity editor = host.top();
        assertTrue(editor instanceof GifActivity);
        seen.put("editor banner", text(editor.findViewById(R.id.layout_addView), AD));
        editor.findViewById(R.id.btn_save).performClick();
        host.run(200);
        dialog().findViewById(R.id.btn_save_option_ok).performClick();
        // The saving dialog is read at once after OK, before the 3 seconds of looper time in which
        // the save finishes.
        assertTrue(dialog() instanceof ProgressDialog2);
        seen.put("saving dialog", text(dialog().findViewById(R.id.progress_ads_layout), AD));
        host.run(3000);
        seen.put("after save", interstitial(host));
        // Back on the main activity brings up the exit dialog, whose ad is the last place
        // recorded.
        main.onBackPressed();
        host.run(500);
        seen.put("exit", text(dialog().getWindow().getDecorView(), AD));
        return seen;
    }

    /** J39: while not premium, the splash, banners, dialog banners and interstitials show their ads. */
    @Test
    public void adsShowWhileNotPremium() throws Exception {
        Host.image("Camera/red.png", 60, 40, 0xFF0000);
        Map<String, String> seen = walk(device());
        // Each entry is a place name, a space, and one character: the digit that ends the expected
        // unit id, or "-" when no ad is expected there. For example, "splash 4" gives the place
        // "splash" and an id ending in 4.
        String[] units = {"splash 4", "main banner 1", "main trigger 3", "create dialog 6", "first action -",
                "link dialog 6", "action a minute later 2", "editor banner 1", "saving dialog 6", "after save 2", "exit 5"};
        Map<String, String> expected = new LinkedHashMap<>();
        for (String unit : units) {
            // Dropping the last two characters removes the space and that marker.
            String place = unit.substring(0, unit.length() - 2);
            expected.put(place, unit.endsWith("-") ? null : "ca-app-pub-0000000000000000/000000000" + unit.charAt(unit.length() - 1));
        }
        assertEquals(expected, seen);
    }

    /** A dialog's small Audience Network ad that got no fill is hidden, and its next refresh loads it. */
    @Test
    public void smallAdWithNoFillLoadsOnItsNextRefresh() throws Exception {
        Host host = device();
        // Reaches the defaults map inside RemoteConfig's firebaseConfig by reflection and edits it
        // before the main activity starts.
        Map<String, String> config = ReflectionHelpers.getField(
                ReflectionHelpers.getField(RemoteConfig.getInstance(), "firebaseConfig"), "defaults");
        config.put(RemoteConfig.isNativeAdmobOrFbKey, "false");
        config.put(RemoteConfig.nativeFdDialogSmallUnitKey, "");
        host.startMain();
        open(host, R.id.btn_new);
        FacebookSmallAdView ad = Host.find(dialog().getWindow().getDecorView(), FacebookSmallAdView.class);
        assertEquals(View.GONE, ad.getVisibility());
        config.put(RemoteConfig.nativeFdDialogSmallUnitKey, "000000000000000_0000000000000002");
        // Advancing the main looper clock by two minutes runs the delayed tasks due in that time,
        // including the ad view's next refresh, which now finds a unit set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(View.VISIBLE, ad.getVisibility());
    }

    /** When the test makes the billing status paid, no ad shows anywhere. */
    @Test
    public void noAdsWhenPremium() throws Exception {
        Host.image("Camera/red.png", 60, 40, 0xFF0000);
        Host host = device();
        // Premium is saved before the walk, so every place is visited with it already in effect.
        BillingManager.getInstance(host.app).savePremiumStatus(603);
        Map<String, String> seen = walk(host);
        for (Map.Entry<String, String> place : seen.entrySet()) {
            assertEquals(place.getKey(), null, place.getValue());
        }
        // Checking all 11 places stops a walk that ended early from passing on null values alone.
        assertEquals(11, seen.size());
    }
}
