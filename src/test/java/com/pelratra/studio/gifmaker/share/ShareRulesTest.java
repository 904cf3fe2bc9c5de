/*
 * Checks the limits around each share job against the recorded web services and the intents sent
 * to other apps. Each test starts a fresh Session with a GIF on storage, which opens the GIF's
 * preview, and then drives the share dialog. One test tweets a GIF just over 3 MiB, and one denies
 * the Twitter sign-in. One makes uploads fail with no service and then with a refusing one. One
 * answers Instagram's notice and then makes the target apps unresolvable. Assertions read
 * host.services, host.otherApps, the latest toast and the latest dialog.
 */
package com.pelratra.studio.gifmaker.share;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.ViewPager;

import com.pelratra.studio.gifmaker.Host;
import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.shareupload.LoginTwitter;
import com.pelratra.studio.gifmaker.util.NetworkUtils;
import com.pelratra.studio.gifmaker.view.dialog.ShowUrlDialog;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the share jobs rest on: the 3 MiB switch, the login result, upload failures, notices, stores. */
@RunWith(RobolectricTestRunner.class)
public class ShareRulesTest {

    /** A GIF over 3 MiB is uploaded first (before the sign-in) and its link tweeted, with no media. */
    @Test
    public void gifOver3MiBIsTweetedAsItsLink() throws Exception {
        // padded writes its comment block so the file comes out at exactly the requested size, so
        // this GIF is 3 MiB plus one byte, the smallest size above the switch.
        byte[] big = Session.padded(Session.resource("anim.gif"), 3 * 1024 * 1024 + 1);
        Session session = new Session("big.gif", big);
        session.share(R.id.btn_share_twitter);
        // The upload has already been recorded before answerTwitter runs, so it happens ahead of
        // the sign-in.
        assertEquals(1, session.host.services.uploads.size());
        session.answerTwitter(true);
        session.tweet("Big");
        String tweet = session.host.services.tweets.get(0);
        // The tweet is the typed status, then " \n ", then the uploaded link.
        assertTrue(tweet, tweet.startsWith("Big \n http"));
        // A null media entry for the first tweet means no image went with it.
        assertNull(session.host.services.tweetMedia.get(0));
        // The link after the status prefix serves back exactly the padded bytes, comment block
        // included.
        assertArrayEquals(big, Session.download(tweet.substring("Big \n ".length())));
    }

    /** A sign-in the user denies ends in the login-failed toast: no post dialog, still logged out. */
    @Test
    public void deniedLoginPostsNothing() throws Exception {
        Session session = new Session("anim.gif");
        session.share(R.id.btn_share_twitter);
        session.answerTwitter(false);
        assertEquals(session.host.app.getString(R.string.login_fail), ShadowToast.getTextOfLatestToast());
        // The latest dialog, the share dialog, is no longer showing, and no post dialog replaced
        // it.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(LoginTwitter.isLoggedIn(session.host.app));
        assertTrue(session.host.services.tweets.isEmpty());
    }

    /**
     * An upload with no service, or one the service refuses (a JSON answer with no id or link), ends
     * in the upload-failed toast with no link dialog, also after another GIF's upload succeeded.
     */
    @Test
    public void failedUploadsShowTheFailToast() throws Exception {
        // A second GIF is written so the preview pager has another page to switch to.
        File other = new File(Host.storage(), "VideoToGif/other.gif");
        other.getParentFile().mkdirs();
        Files.write(other.toPath(), Session.resource("anim.gif"));
        Session session = new Session("anim.gif");
        session.share(R.id.btn_upload_giphy);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShowUrlDialog);
        // The first Giphy upload succeeds; its link dialog is closed with back before the failing
        // rounds.
        ShadowDialog.getLatestDialog().onBackPressed();
        ViewPager preview = session.main.findViewById(R.id.main_detail_viewpager);
        // Here 1 - current toggles between pages 0 and 1, so the later uploads are of the other
        // GIF, whichever page it is on.
        preview.setCurrentItem(1 - preview.getCurrentItem(), false);
        // The first round runs with the recorded services stopped, so no service answers.
        session.host.services.stop();
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.createContext("/", exchange -> {
            byte[] answer = "{\"data\":{\"error\":\"refused\"},\"success\":false,\"status\":400}"
                    .getBytes(StandardCharsets.UTF_8);
            // A HEAD request gets only headers, since length -1 means no body, while other methods
            // get the JSON refusal with status 200.
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(200, head ? -1 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(head ? new byte[0] : answer);
            }
        });
        refusing.start();
        // The "none" pass uses the stopped services, and serviceHost is then pointed at the
        // refusing server for the "refusing" pass; setting it again after the last pass has no
        // effect on the test.
        for (String service : new String[]{"none", "refusing"}) {
            for (int button : new int[]{R.id.btn_upload_giphy, R.id.btn_upload_imgur}) {
                // The toast is reset so the assertion below sees only this share's toast.
                ShadowToast.reset();
                session.share(button);
                assertEquals(service, session.host.app.getString(R.string.upload_fail), ShadowToast.getTextOfLatestToast());
                assertFalse(ShadowDialog.getLatestDialog() instanceof ShowUrlDialog);
            }
            NetworkUtils.serviceHost = "http://127.0.0.1:" + refusing.getAddress().getPort();
        }
        refusing.stop(0);
        // Only the one successful upload was recorded, so neither failing round reached the
        // services.
        assertEquals(1, session.host.services.uploads.size());
    }

    /**
     * Instagram's notice shows until the user turns it off; an app that is not installed gets its
     * store page instead of the share.
     */
    @Test
    public void noticeShowsUntilTurnedOffAndMissingAppsGetTheirStorePage() throws Exception {
        Session session = new Session("anim.gif");
        // Both notice buttons are tried in turn. The final 0 marks a share that is expected to go
        // through with no notice, because the second button turned it off.
        for (int answer : new int[]{R.id.btn_custom_dialog_1, R.id.btn_custom_dialog_2, 0}) {
            int asked = session.host.otherApps.size();
            session.share(R.id.btn_share_instagram);
            if (answer != 0) {
                Dialog notice = ShadowDialog.getLatestDialog();
                // While the notice is showing, nothing has been sent to Instagram yet.
                assertEquals(asked, session.host.otherApps.size());
                assertTrue(notice.isShowing());
                session.tap(answer);
                session.host.run(2000);
            }
            // The intent sent by this share sits at index asked, the count taken before it.
            assertEquals("com.instagram.android", session.host.otherApps.get(asked).intent.getPackage());
        }

        // With activity checking on, Robolectric lets startActivity succeed only for intents some
        // registered activity resolves, so Instagram and Google+ now count as not installed.
        shadowOf(session.host.app).checkActivities(true);
        ComponentName store = new ComponentName("com.android.vending", "Store");
        IntentFilter details = new IntentFilter(Intent.ACTION_VIEW);
        details.addCategory(Intent.CATEGORY_DEFAULT);
        // The store activity resolves VIEW intents with the market scheme, which are what the app
        // sends for a missing app.
        details.addDataScheme("market");
        shadowOf(session.host.app.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(session.host.app.getPackageManager()).addIntentFilterForActivity(store, details);
        session.share(R.id.btn_share_instagram);
        session.share(R.id.btn_share_google_plus);
        // The two shares add the last two intents, Instagram's store page first and then
        // Google+'s.
        int last = session.host.otherApps.size() - 1;
        assertEquals("market://details?id=com.instagram.android",
                session.host.otherApps.get(last - 1).intent.getDataString());
        assertEquals("market://details?id=com.google.android.apps.plus",
                session.host.otherApps.get(last).intent.getDataString());
    }
}
