/*
 * Drives the main screen's second tab, whose GifItems come from the GifListController, and the
 * preview and editor a listed item opens, all under Robolectric with a Host. Each test builds a
 * fresh Host, writes GIFs into its giphy folder, opens MainActivity through the MainScreen
 * helpers, then acts as a user would: picking a category, searching, pulling to refresh, tapping
 * cells and buttons. After each action that starts a load, loaded() runs the looper and waits for
 * the controller's Giphy-loaded flag, so asserts on the grid see the finished list. Two tests
 * start a loopback HttpServer, stopped in a finally block: one holds a download back on a latch,
 * the other serves JSON answers with varying keys.
 */
package com.pelratra.studio.gifmaker.main;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelratra.studio.gifmaker.Host;
import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.activities.GifActivity;
import com.pelratra.studio.gifmaker.gif.model.GifItem;
import com.pelratra.studio.gifmaker.gif.ui.GiphySearchFragment;
import com.pelratra.studio.gifmaker.util.AppUtils;
import com.pelratra.studio.gifmaker.util.NetworkUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J4 the "Giphy GIF" tab and J8 a Giphy item in the preview and the editor. */
@RunWith(RobolectricTestRunner.class)
public class GiphyTabTest extends MainScreen {

    @Test
    public void giphyTabShowsTrendingACategoryAndASearch() throws Exception {
        // The Host comes first because giphy() writes into host.giphyFolder.
        host = new Host();
        // The asserted ids drop the underscores of these file names, so dancing_dog is expected
        // back as dancingdog.
        for (String name : new String[]{"dancing_dog", "funny_cat", "movie_night"}) {
            giphy(name);
        }
        // open() returns only once both the local and the Giphy loads report done; tab(1) then
        // selects the second tab and runs 500 ms.
        open();
        tab(1);
        View page = page(GiphySearchFragment.class);
        // The first list holds all three GIFs, in file-name order.
        assertEquals(asList("dancingdog", "funnycat", "movienight"), ids(page));
        assertTrue(page.findViewById(R.id.grid_view).isShown());
        // Spinner entry 1 narrows the list to the one GIF of that category.
        pick(page, 1);
        assertEquals(asList("funnycat"), ids(page));

        // "Search" opens the search bar; its button sends the query.
        pick(page, 4);
        // Spinner entry 4 is the search entry; picking it shows the search bar.
        assertTrue(page.findViewById(R.id.giphy_search_layout).isShown());
        EditText input = page.findViewById(R.id.giphy_search_input);
        input.setText("dog");
        page.findViewById(R.id.giphy_search_button).performClick();
        loaded();
        assertEquals(asList("dancingdog"), ids(page));
        Host.screenshot(activity, "main-giphy-search");

        // A query with no GIF, sent by the keyboard's search key, is named in the notice.
        input.setText("zebra");
        // The keyboard's search action sends the query just as the button did.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        loaded();
        TextView noResult = page.findViewById(R.id.tv_no_search_result);
        assertTrue(noResult.isShown());
        assertEquals("No results found for \"zebra\"", noResult.getText().toString());
        // With no result the grid is hidden, not only emptied.
        assertFalse(page.findViewById(R.id.grid_view).isShown());
    }

    @Test
    public void emptyGiphyTabReloadsOnTryAgainAndPullToRefresh() throws Exception {
        // No GIF file exists yet, so the tab opens on its empty notice.
        host = new Host();
        open();
        tab(1);
        View page = page(GiphySearchFragment.class);
        assertTrue(page.findViewById(R.id.no_giphy_gifs).isShown());
        // This file is written after the first load, so only the try-again reload can list it.
        giphy("first");
        page.findViewById(R.id.btn_giphy_try_again).performClick();
        loaded();
        assertEquals(asList("first"), ids(page));

        // A second file that only the pull to refresh can bring in.
        giphy("second");
        View layout = page.findViewById(R.id.swiperefresh_giphy);
        long now = SystemClock.uptimeMillis();
        // The drag runs from y=10 down to y=600 in 30 px steps, 590 px in all, and lifts 700 ms
        // after it began.
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 600; y += 30) {
            layout.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 700, MotionEvent.ACTION_UP, 100, 600, 0));
        // The spinner moves into place; the list reloads when that animation ends.
        drawFrameAfter(50);
        drawFrameAfter(300);
        drawFrameAfter(50);
        loaded();
        // Both files are listed after the refresh, in name order.
        assertEquals(asList("first", "second"), ids(page));
    }

    @Test
    public void giphyItemPlaysInThePreviewAndOpensInTheEditor() throws Exception {
        host = new Host();
        // A 24x16 GIF of three frames, red, green and blue, so the frame count and size can be
        // checked later.
        gif(new File(host.giphyFolder, "wave.gif"), 0, 24, 16, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF);
        open();
        tab(1);
        ((GridView) page(GiphySearchFragment.class).findViewById(R.id.grid_view)).getChildAt(0).performClick();
        // One second lets the preview open over the tab.
        host.run(1000);
        View preview = activity.findViewById(R.id.main_detail_preview);
        assertTrue(preview.isShown());
        // A Giphy item's preview shows no delete button.
        assertFalse(shown(R.id.btn_item_delete));

        // The play button downloads its GIF into the save folder's .giphy and plays it.
        find(preview, View.class, R.id.button_play_gif).get(0).performClick();
        // The first GifImageView under the preview gets a GifDrawable only once the download has
        // finished and decoded.
        await(() -> find(preview, GifImageView.class, 0).get(0).getDrawable() instanceof GifDrawable);
        assertTrue(new File(AppUtils.saveFolder, ".giphy/wave.gif").isFile());
        GifDrawable drawable = (GifDrawable) find(preview, GifImageView.class, 0).get(0).getDrawable();
        // Three frames, as written at the start.
        assertEquals(3, drawable.getNumberOfFrames());
        assertTrue(drawable.isPlaying());
        Host.screenshot(activity, "main-giphy-preview");

        // Edit downloads the original and opens the editor with it.
        preview.findViewById(R.id.btn_item_edit).performClick();
        // Waits until the editor activity is on top of the host's stack.
        await(() -> host.top() instanceof GifActivity);
        Activity editor = host.top();
        assertTrue(editor instanceof GifActivity);
        // The default of -1 cannot pass, so the extra must really be set to 255.
        assertEquals(255, editor.getIntent().getIntExtra("mode", -1));
        File original = new File(editor.getIntent().getStringExtra("path"));
        // The original is saved beside the played file, named with an _original suffix.
        assertEquals(new File(AppUtils.saveFolder, ".giphy/wave_original.gif"), original);
        // Reading the file back as an image proves a whole GIF of the source's size was written.
        BufferedImage image = ImageIO.read(original);
        assertEquals(24, image.getWidth());
        assertEquals(16, image.getHeight());
    }

    /**
     * Play tapped again while a Giphy GIF's download waits on the network holds nothing up, and a
     * download that fails says so and stops its spinner.
     */
    @Test
    public void slowDownloadHoldsNothingUpAndAFailedOneSaysSo() throws Exception {
        host = new Host();
        giphy("wave");
        // The latch keeps the server's answer back until the test releases it, or for 5 s at most.
        CountDownLatch answer = new CountDownLatch(1);
        // Port 0 lets the system pick a free port; a backlog of 0 takes the system default.
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", exchange -> {
            try {
                answer.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // A 404 with length -1 sends no body, so the download fails.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        slow.start();
        try {
            open();
            tab(1);
            // Points the first listed item at the slow server; this has to happen after open(),
            // once the list exists.
            activity.getGifListController().getGiphyList().get(0).fixedWidthUrl =
                    "http://127.0.0.1:" + slow.getAddress().getPort() + "/wave.gif";
            ((GridView) page(GiphySearchFragment.class).findViewById(R.id.grid_view)).getChildAt(0).performClick();
            host.run(1000);
            View play = find(activity.findViewById(R.id.main_detail_preview), View.class, R.id.button_play_gif).get(0);
            play.performClick();
            // The first download is now waiting on the latch when play is tapped again.
            host.run(300);
            play.performClick();
            long start = System.nanoTime();
            host.run(100);
            // host.run(100) returning within 2 s shows the main thread is not held up by the
            // waiting request.
            assertTrue(System.nanoTime() - start < 2_000_000_000L);
            // Releases the server, which then answers 404.
            answer.countDown();
            await(() -> activity.getString(R.string.decode_fail).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(activity.getString(R.string.decode_fail), ShadowToast.getTextOfLatestToast());
            // No animation left on the play button's spinner means it has stopped.
            assertNull(play.findViewById(R.id.bound_button_gif).getAnimation());
        } finally {
            // Stopping the server in finally frees the port even when an assert fails.
            slow.stop(0);
        }
    }

    /**
     * Giphy's answers as MediaLoader reads them: the first still size there wins (a missing or
     * empty one falls through to the next), an item without a still is left out, and an answer
     * whose status is not 200 gives no item.
     */
    @Test
    public void giphyAnswersAreReadWithTheirMissingKeys() throws Exception {
        host = new Host();
        // A one-element array lets the handler read an answer the test swaps later. Only full,
        // nosmall and emptysmall carry a still, so nostill should be left out.
        final String[] answer = {"{'meta':{'status':200},'data':["
                + item("full", "'fixed_width_small_still':{'url':'s/small'},'fixed_width_still':{'url':'s/width'},")
                + "," + item("nosmall", "'fixed_width_still':{'url':'s/width'},")
                + "," + item("emptysmall", "'fixed_width_small_still':{'url':''},'fixed_height_still':{'url':'s/height'},")
                + "," + item("nostill", "") + "]}"};
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Single quotes keep the Java literals readable; they are turned into JSON's double
            // quotes here.
            byte[] body = answer[0].replace('\'', '"').getBytes(StandardCharsets.UTF_8);
            // A HEAD request gets headers only, with -1 as the length.
            boolean head = exchange.getRequestMethod().equals("HEAD");
            exchange.sendResponseHeaders(200, head ? -1 : body.length);
            if (!head) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        try {
            // Points NetworkUtils at this server before open(), so the first load reads this
            // answer.
            NetworkUtils.serviceHost = "http://127.0.0.1:" + server.getAddress().getPort();
            open();
            List<String> read = new ArrayList<>();
            for (GifItem item : activity.getGifListController().getGiphyList()) {
                // filePath is expected to be null for every item read from an answer.
                read.add(item.gifId + " " + item.stillUrl + " " + item.originalUrl + " " + item.fixedWidthUrl
                        + " " + item.gifUrl + " " + item.filePath);
            }
            // full takes its small still, nosmall falls to fixed_width_still, and emptysmall skips
            // its empty small still for fixed_height_still.
            assertEquals(asList("full s/small o/full f/full g/full null", "nosmall s/width o/nosmall f/nosmall g/nosmall null",
                    "emptysmall s/height o/emptysmall f/emptysmall g/emptysmall null"), read);

            // The item is well formed, so an empty list can only come from the status 429.
            answer[0] = "{'meta':{'status':429},'data':[" + item("late", "'fixed_width_still':{'url':'s/w'},") + "]}";
            activity.getGifListController().refreshGiphy(0);
            loaded();
            assertEquals(0, activity.getGifListController().getGiphyList().size());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Builds one item with single quotes, with stills placed before original; each still in the
     * argument must end with a comma. For example, item("x", "") gives
     * {'id':'x','url':'g/x','images':{'original':{'url':'o/x'},'fixed_width':{'url':'f/x'}}}.
     */
    private static String item(String id, String stills) {
        return "{'id':'" + id + "','url':'g/" + id + "','images':{" + stills
                + "'original':{'url':'o/" + id + "'},'fixed_width':{'url':'f/" + id + "'}}}";
    }

    /**
     * One red 8x8 frame dated at 0; host must already be set.
     */
    private void giphy(String name) throws Exception {
        gif(new File(host.giphyFolder, name + ".gif"), 0, 8, 8, 0xFFFF0000);
    }

    /** The user touches the category spinner and picks the entry at that position. */
    private void pick(View page, int position) {
        Spinner spinner = page.findViewById(R.id.spinner_category);
        long now = SystemClock.uptimeMillis();
        // The down and cancel touch the spinner as a finger would, ending the gesture before
        // setSelection picks the entry.
        spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 10, 10, 0));
        spinner.setSelection(position);
        loaded();
    }

    /** Waits for the Giphy load just asked for. */
    private void loaded() {
        // Runs the looper 300 ms first, so the requested load has begun before the loaded flag is
        // checked.
        host.run(300);
        await(() -> activity.getGifListController().isGiphyLoaded());
    }

    /** The Giphy ids in the tab's grid. */
    private static List<String> ids(View page) {
        GridView grid = page.findViewById(R.id.grid_view);
        List<String> ids = new ArrayList<>();
        // Reads the adapter rather than the laid-out cells, so items off screen are counted too.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            ids.add(((GifItem) grid.getAdapter().getItem(i)).gifId);
        }
        return ids;
    }
}
