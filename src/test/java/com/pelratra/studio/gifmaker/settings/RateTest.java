package com.pelratra.studio.gifmaker.settings;

import android.content.Intent;
import android.content.SharedPreferences;

import com.pelratra.studio.gifmaker.Host;
import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.view.dialog.RateAppDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.pelratra.studio.gifmaker.settings.User.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J38: the rate prompt after 20 starts of the main screen or 3 days; rating opens the store page. */
@RunWith(RobolectricTestRunner.class)
public class RateTest {

    /** The main screen is left (another app, the home screen) and comes back: one more start. */
    private static void startAgain(Host host) {
        ActivityController<?> main = host.stack.get(0);
        main.pause().stop();
        main.restart().resume();
        host.run(100);
    }

    /** J38: the 20th start prompts; OK opens the app's store page and the prompt never comes back. */
    @Test
    public void promptAfterTwentyStartsAndRatingOpensStorePage() throws Exception {
        Host host = device();
        host.startMain();
        for (int start = 2; start < 20; start++) {
            startAgain(host);
            assertNull(dialog());
        }
        startAgain(host);
        assertTrue(dialog() instanceof RateAppDialog);
        dialog().findViewById(R.id.btn_custom_dialog_rate_app_ok).performClick();
        host.run(300);
        assertNull(dialog());
        Intent store = host.otherApps.get(host.otherApps.size() - 1).intent;
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.pelratra.studio.gifmaker", store.getDataString());
        for (int start = 0; start < 25; start++) {
            startAgain(host);
            assertNull(dialog());
        }
    }

    /** Three days after the first start the prompt comes; Cancel only closes it, and counting starts again. */
    @Test
    public void promptAfterThreeDaysAndCancelCloses() throws Exception {
        Host host = device();
        host.startMain();
        SharedPreferences rate = host.app.getSharedPreferences("rate_app", 0);
        long day = 24 * 3600 * 1000L;
        rate.edit().putLong("rta_install_date", System.currentTimeMillis() - 2 * day - 3600 * 1000L).commit();
        startAgain(host);
        assertNull(dialog());
        rate.edit().putLong("rta_install_date", System.currentTimeMillis() - 3 * day).commit();
        startAgain(host);
        assertTrue(dialog() instanceof RateAppDialog);
        dialog().findViewById(R.id.btn_custom_dialog_rate_app_quit).performClick();
        host.run(300);
        assertNull(dialog());
        assertFalse(rate.getBoolean("rta_opt_out", false));
        assertEquals(0, host.otherApps.size());
        startAgain(host);
        assertNull(dialog());
        assertEquals(1, rate.getInt("rta_launch_times", 0));
    }
}
