/*
 * Drives a cold launch under Robolectric through the Host helper. A launcher intent for this
 * package must start the splash screen. After a wait, and a Skip tap if the splash is still on
 * top, the main screen must show three tabs with these titles in this order.
 */
package com.pelratra.studio.gifmaker;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;

import com.pelratra.studio.gifmaker.activities.MainActivity;
import com.pelratra.studio.gifmaker.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J1: the launcher starts SplashActivity, which hands over to MainActivity and its three tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherReachesMainScreenWithItsTabs() throws Exception {
        Host host = new Host();
        // The intent is limited to the app's own package, so only this app's launcher entry can
        // answer it.
        Activity splash = host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName()));
        assertTrue(splash instanceof SplashActivity);
        host.run(4000);
        // The test accepts either result of the wait: the splash has already handed over, or it is
        // still on top and must offer an enabled Skip button.
        if (host.top() instanceof SplashActivity) {
            // The splash ad shows its Skip button after the countdown.
            assertTrue(splash.findViewById(R.id.ads_skip_button).isEnabled());
            splash.findViewById(R.id.ads_skip_button).performClick();
            host.run(500);
        }
        assertTrue(host.top() instanceof MainActivity);
        TabLayout tabs = host.top().findViewById(R.id.main_tablayout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Your GIF", tabs.getTabAt(0).getText().toString());
        assertEquals("Giphy GIF", tabs.getTabAt(1).getText().toString());
        assertEquals("Other GIF", tabs.getTabAt(2).getText().toString());
    }
}
