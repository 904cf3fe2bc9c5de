/*
 * Drives the main screen's Back key through each of its states, using the MainScreen helpers: a
 * selection, the detail preview, and then leaving through the exit ad or through the rate and exit
 * dialogs. Each test sets up the files and the ads flag before open(). back() sends a full key
 * press and then runs the host, so every assertion sees the screen after that press has settled.
 * The ads flag lives on the AdManager singleton and is written before the screen opens.
 */
package com.pelratra.studio.gifmaker.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.pelratra.studio.gifmaker.Host;
import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.gif.ui.DatedGifsFragment;
import com.pelratra.studio.gifmaker.util.AdManager;
import com.pelratra.studio.gifmaker.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J9: Back on the main screen, step by step. */
@RunWith(RobolectricTestRunner.class)
public class BackTest extends MainScreen {

    @Test
    public void backClearsTheSelectionClosesThePreviewThenShowsTheExitAd() throws Exception {
        stored("VideoToGif/one.gif", at(2024, 3, 5, 10));
        host = new Host();
        AdManager.getInstance().adsEnabled = true;
        open();
        // A long press on the first cell of the dated page starts selection, which shows the
        // delete bar.
        cell(page(DatedGifsFragment.class), 0, 0).performLongClick();
        assertTrue(shown(R.id.delete_layout));
        back();
        assertFalse(shown(R.id.delete_layout));
        View cell = cell(page(DatedGifsFragment.class), 0, 0);
        assertFalse(cell.findViewById(R.id.gif_item_check_box).isShown());
        // The first Back clears the model's selected flag as well as hiding the check box.
        assertFalse(activity.getGifListController().getLocalList().get(0).selected);

        cell.performClick();
        // A full second lets the preview finish opening before Back is pressed.
        host.run(1000);
        assertTrue(shown(R.id.main_detail_preview));
        back();
        assertFalse(shown(R.id.main_detail_preview));
        // Closing the preview uses up the Back press, so the screen stays open.
        assertFalse(activity.isFinishing());

        back();
        // With ads on, the third Back shows an AlertDialog, and the activity keeps running until
        // its positive button is clicked.
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad instanceof AlertDialog && ad.isShowing());
        assertFalse(activity.isFinishing());
        ((AlertDialog) ad).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(100);
        assertTrue(activity.isFinishing());
    }

    /**
     * With ads off Back asks first: the rate dialog until the user has rated (its OK opens the
     * store page and leaves), then the exit question, whose Cancel stays and Quit leaves.
     */
    @Test
    public void withAdsOffBackAsksBeforeLeaving() throws Exception {
        // No GIFs are stored here, so Back goes straight to the leave dialogs.
        host = new Host();
        AdManager.getInstance().adsEnabled = false;
        open();
        back();
        // The first leave attempt shows the rate dialog, and its OK both leaves and opens another
        // app.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_custom_dialog_rate_app_ok).performClick();
        host.run(100);
        assertTrue(activity.isFinishing());
        // The newest entry in otherApps is the intent that the OK click sent out.
        Intent store = host.otherApps.get(host.otherApps.size() - 1).intent;
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + host.app.getPackageName(), store.getDataString());
        // Once the rate_app preference is true, the reopened screen asks the exit question instead
        // of the rate dialog.
        assertTrue(AppUtils.getBooleanPref(host.app, "rate_app"));

        open();
        back();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.do_you_want_exit),
                ((TextView) exit.findViewById(R.id.custom_dialog_message)).getText().toString());
        // Button 1 is Cancel, and the screen keeps running.
        exit.findViewById(R.id.btn_custom_dialog_1).performClick();
        host.run(100);
        assertFalse(activity.isFinishing());
        back();
        // Button 2 is Quit.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_custom_dialog_2).performClick();
        host.run(100);
        assertTrue(activity.isFinishing());
    }

    /**
     * Back while the preview is still opening closes it and leaves the light backdrop; a GIF
     * tapped while the preview is still closing opens with its page.
     */
    @Test
    public void backWhileThePreviewOpensAndATapWhileItCloses() throws Exception {
        stored("VideoToGif/one.gif", at(2024, 3, 5, 10));
        host = new Host();
        open();
        View cell = cell(page(DatedGifsFragment.class), 0, 0);
        cell.performClick();
        // Back is pressed with no host.run after the tap, so it lands while the preview is still
        // opening.
        back();
        assertFalse(shown(R.id.main_detail_preview));
        // The backdrop goes back to the light colour rather than staying in the preview's state.
        assertEquals(0xFFFAFAFA, ((ColorDrawable) activity.findViewById(R.id.layout_addView).getBackground()).getColor());

        cell.performClick();
        host.run(1000);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // These key events are sent without running the host, so the next tap lands while the
        // preview is still closing.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        cell.performClick();
        host.run(1000);
        assertTrue(shown(R.id.main_detail_preview));
        // The reopened preview's pager holds one page, the single stored GIF.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.main_detail_viewpager)).getAdapter().getCount());
    }

    /** The Back key, pressed and released. */
    private void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The wait lets the result of the press, such as an animation or a dialog, take effect
        // before callers assert.
        host.run(500);
    }
}
