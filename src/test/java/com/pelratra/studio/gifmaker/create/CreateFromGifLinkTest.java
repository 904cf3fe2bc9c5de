/*
 * Tests the create dialog's GIF-link path against an HTTP server on the loopback address that
 * serves a three-frame test GIF. Each test opens the main screen and types a link through
 * typeLink. It then checks either the editor on top, with its intent extras and decoded frame
 * colours, or a toast with the main screen still on top. startSite must run before any site link
 * is built, and stopSite shuts the server after each test that started one.
 */
package com.pelratra.studio.gifmaker.create;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import com.pelratra.studio.gifmaker.Host;
import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.activities.GifActivity;
import com.pelratra.studio.gifmaker.activities.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static com.pelratra.studio.gifmaker.create.CreateSteps.create;
import static com.pelratra.studio.gifmaker.create.CreateSteps.frameColours;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J14: a GIF link typed in the create dialog is downloaded and opens in the editor. */
@RunWith(RobolectricTestRunner.class)
public class CreateFromGifLinkTest {
    /** The frames of the test GIF (create/rgb.gif): red, green, blue. */
    private static final List<Integer> RGB = Arrays.asList(0xFF0000, 0x00FF00, 0x0000FF);
    private HttpServer site;

    private static byte[] gif() throws Exception {
        try (InputStream in = CreateFromGifLinkTest.class.getResourceAsStream("/create/rgb.gif")) {
            return in.readAllBytes();
        }
    }

    /** A web site with the GIF at /rgb.gif, a page at /page.html and nothing at /missing.gif. */
    private String startSite() throws Exception {
        byte[] gif = gif();
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default;
        // the real port is read back when the base URL is built.
        site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        site.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Routing by path: /rgb.gif gets the fixture bytes as image/gif with 200, and
            // /page.html gets the HTML body as text/html with 200. /missing.gif gets the HTML body
            // typed image/gif with 404, so only the status marks it as missing.
            byte[] body = path.equals("/rgb.gif") ? gif : "<html>A page</html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".gif") ? "image/gif" : "text/html");
            exchange.sendResponseHeaders(path.equals("/missing.gif") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        site.start();
        return "http://127.0.0.1:" + site.getAddress().getPort();
    }

    @After
    public void stopSite() {
        // site stays null in tests that never call startSite, such as the Giphy one; stop(0) does
        // not wait for open exchanges.
        if (site != null) {
            site.stop(0);
        }
    }

    /** Create -> GIF link -> the link typed -> Get. */
    private static void typeLink(Host host, Activity main, String link) {
        create(host, main, R.id.btn_create_new_from_gif_link);
        // The latest dialog is the link dialog that create opened from the GIF-link button.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_enter_link_input)).setText(link);
        dialog.findViewById(R.id.btn_get_link).performClick();
        host.run(3000);
    }

    @Test
    public void gifLinkTypedInDialogOpensItsFramesInEditor() throws Exception {
        String base = startSite();
        Host host = new Host();
        Activity main = host.startMain();
        typeLink(host, main, base + "/rgb.gif");
        Activity editor = host.top();
        assertTrue(editor instanceof GifActivity);
        // getIntExtra falls back to 0, so a missing mode extra fails the test instead of passing
        // it.
        assertEquals(255, editor.getIntent().getIntExtra("mode", 0));
        // The file named by the path extra must hold exactly the bytes the site served.
        assertTrue(Arrays.equals(gif(), Files.readAllBytes(new File(editor.getIntent().getStringExtra("path")).toPath())));
        assertEquals(RGB, frameColours(editor));
    }

    @Test
    public void giphyPageLinkOpensThatGifInEditor() throws Exception {
        Host host = new Host();
        // No site runs here: the GIF is only written into the host's Giphy folder, under the name
        // that ends the link, and the editor must still show its three frames.
        Files.write(new File(host.giphyFolder, "dancingCat7.gif").toPath(), gif());
        Activity main = host.startMain();
        typeLink(host, main, "https://giphy.com/gifs/dancing-cat-dancingCat7");
        assertTrue(host.top() instanceof GifActivity);
        assertEquals(RGB, frameColours(host.top()));
    }

    @Test
    public void emptyLinkOrLinkWithNoGifShowsErrorAndOpensNothing() throws Exception {
        String base = startSite();
        Host host = new Host();
        Activity main = host.startMain();
        for (String link : new String[]{"", base + "/page.html", base + "/missing.gif",
                "https://giphy.com/gifs/no-such-gif-x1y2"}) {
            // Reset gives each pass its own toast; otherwise a toast from an earlier link could
            // satisfy the check below.
            ShadowToast.reset();
            typeLink(host, main, link);
            assertEquals(link, "Cannot decode this file", ShadowToast.getTextOfLatestToast());
            assertTrue(link, host.top() instanceof MainActivity);
        }
        // After all four failed links, only one activity is left on the host's stack.
        assertEquals(1, host.stack.size());
    }
}
