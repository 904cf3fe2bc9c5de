package com.pelratra.studio.gifmaker.share;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.pelratra.studio.gifmaker.Host;
import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.util.AppUtils;
import com.pelratra.studio.gifmaker.view.dialog.ShareUploadDialog;
import com.pelratra.studio.gifmaker.view.dialog.ShowUrlDialog;

import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A new user's session: a GIF on the device's storage (in the app's own folder, so it is listed
 * under "Your GIF"), the app started from the launcher, the splash ad skipped and the GIF tapped
 * in the main screen's list, which opens its preview; then what the user and the other apps do.
 */
final class Session {
    final File gif;
    final Host host;
    final Activity main;

    /** With a GIF of src/test/resources/share. */
    Session(String resource) throws IOException {
        this(resource, resource(resource));
    }

    Session(String name, byte[] content) throws IOException {
        gif = new File(Host.storage(), AppUtils.appFolderName + "/" + name);
        gif.getParentFile().mkdirs();
        Files.write(gif.toPath(), content);
        host = new Host();
        main = host.startFromLauncher();
        host.run(1000);
        View item = Host.find(main.getWindow().getDecorView(), View.class,
                view -> view.getId() == R.id.grid_item_imageview && view.isShown());
        while (item != null && !item.hasOnClickListeners()) {
            item = (View) item.getParent();
        }
        assertNotNull("the GIF is listed", item);
        item.performClick();
        host.run(1000);
    }

    /**
     * Taps Share in the preview (closing the interstitial ad if one comes first), then that button
     * of its share dialog (a Giphy item's is the link dialog).
     */
    void share(int button) {
        main.findViewById(R.id.btn_item_share).performClick();
        host.run(500);
        Dialog shown = ShadowDialog.getLatestDialog();
        if (!(shown instanceof ShareUploadDialog || shown instanceof ShowUrlDialog)) {
            shown.dismiss();
            host.run(500);
        }
        tap(button);
    }

    /** Taps the view with that id in the dialog shown last, and lets the app work. */
    void tap(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("a dialog is shown", dialog != null && dialog.isShowing());
        dialog.findViewById(id).performClick();
        host.run(3000);
    }

    /** The link the ShowUrlDialog shows. */
    String shownLink() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_show_url_link)).getText()
                .toString().trim();
    }

    /** Twitter's authorize page (LoginTwitter's WebView), answered by the user: allowed or denied. */
    void answerTwitter(boolean allow) {
        WebView web = host.top().findViewById(R.id.webview_login_twitter);
        String token = Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("oauth_token");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "gifmaker-twitter://callback?"
                + (allow ? "oauth_token=" + token + "&oauth_verifier=verifier" : "denied=" + token));
        host.run(2000);
    }

    /** Writes the tweet in the post dialog and sends it. */
    void tweet(String status) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_text_twitter_status)).setText(status);
        tap(R.id.btn_share_twitter);
    }

    /** The link Facebook's share dialog (FacebookActivity, the web feed dialog) was given. */
    String facebookLink() {
        Bundle args = host.top().getIntent().getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS");
        return args.getBundle("params").getString("link");
    }

    /** Facebook's web feed dialog, answered as Facebook does once the user has posted. */
    void answerFacebook() {
        WebView web = Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "fbconnect://success?post_id=1_2");
        host.run(2000);
    }

    /** The bytes of a content Uri the app hands to another app, read as that app reads them. */
    byte[] read(Uri uri) throws IOException {
        try (InputStream in = host.app.getContentResolver().openInputStream(uri)) {
            return readAll(in);
        }
    }

    static byte[] download(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return readAll(in);
        }
    }

    static byte[] resource(String name) throws IOException {
        try (InputStream in = Session.class.getResourceAsStream("/share/" + name)) {
            return readAll(in);
        }
    }

    /** The GIF grown to that many bytes by a comment block before its trailer, which decoders skip. */
    static byte[] padded(byte[] gif, int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(gif, 0, gif.length - 1);
        out.write(0x21);
        out.write(0xFE);
        for (int left = size - gif.length - 3; left > 0; ) {
            int n = Math.min(255, left - 1);
            out.write(n);
            out.write(new byte[n], 0, n);
            left -= n + 1;
        }
        out.write(0);
        out.write(0x3B);
        return out.toByteArray();
    }

    /** Video frames ffprobe decodes from the file (0 when it cannot play it). */
    static int videoFrames(byte[] video) throws IOException, InterruptedException {
        File file = File.createTempFile("shared", ".mp4");
        Files.write(file.toPath(), video);
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v:0",
                "-show_entries", "stream=nb_read_frames", "-of", "csv=p=0", file.getPath()).start();
        String out = new String(readAll(probe.getInputStream())).trim();
        probe.waitFor();
        file.delete();
        return out.matches("\\d+") ? Integer.parseInt(out) : 0;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
