package com.pelratra.studio.gifmaker.download;

import android.content.Context;
import android.net.Uri;

import com.pelratra.studio.gifmaker.gif.model.GifItem;
import com.pelratra.studio.gifmaker.util.AppUtils;
import com.pelratra.studio.gifmaker.util.Logger;
import com.pelratra.studio.gifmaker.util.NetworkUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;

/**
 * Downloads a GIF into the app's giphy folder: the file behind a direct GIF link, the GIF behind a
 * Giphy page link (https://giphy.com/gifs/<slug>-<id>, looked up by its id in the Giphy API), or
 * the original GIF of a Giphy item. The callback gets the file's path, or null when the link gives
 * no GIF.
 */
public class GifDownloadTask extends FileDownloadTask {
    private String url;
    private GifItem item;

    /**
     * For a link typed by the user.
     */
    public GifDownloadTask(Context context, String url, DownloadCallback callback) {
        super(context, callback);
        this.url = url;
    }

    /**
     * For a Giphy item: its originalUrl goes to AppUtils.getOriginalGifPath(gifId), which is then
     * kept in the item's originalPath.
     */
    public GifDownloadTask(Context context, GifItem item, DownloadCallback callback) {
        super(context, callback);
        this.item = item;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            GifItem gif = item;
            if (gif == null) {
                String giphyId = getGiphyId(url);
                if (giphyId == null) {
                    File file = new File(AppUtils.getGiphyFolder(), "link_" + AppUtils.getTimestampName() + ".gif");
                    return downloadGif(url.trim(), file);
                }
                gif = loadGiphyItem(giphyId);
            }
            String path = downloadGif(gif.originalUrl, new File(AppUtils.getOriginalGifPath(gif.gifId)));
            gif.originalPath = path;
            return path;
        } catch (Exception e) {
            Logger.logVerboseWithThrowable("GIF download failed: " + (item != null ? item.originalUrl : url), e);
            return null;
        }
    }

    /**
     * The GIF id of a Giphy page link, or null for any other link.
     */
    private static String getGiphyId(String link) {
        Uri uri = Uri.parse(link.trim());
        String host = uri.getHost();
        List<String> segments = uri.getPathSegments();
        if (host == null || !(host.equals("giphy.com") || host.endsWith(".giphy.com"))
                || segments.size() < 2 || !segments.get(0).equals("gifs")) {
            return null;
        }
        // The page name is the title's words and the id, joined by '-'.
        String page = segments.get(1);
        return page.substring(page.lastIndexOf('-') + 1);
    }

    /**
     * Looks the GIF up in the Giphy API, in the JSON form MediaLoader reads.
     */
    private static GifItem loadGiphyItem(String giphyId) throws Exception {
        String apiUrl = NetworkUtils.serviceUrl("https://api.giphy.com/v1/gifs/"
                + URLEncoder.encode(giphyId, "UTF-8") + "?fmt=json&api_key=YOUR_GIPHY_API_KEY");
        JSONObject json = new JSONObject(getText(apiUrl));
        return new GifItem(json.getJSONObject("data"));
    }

    /**
     * Downloads gifUrl into file and keeps it only if it is a GIF ("GIF8" header).
     */
    private static String downloadGif(String gifUrl, File file) throws IOException {
        if (gifUrl == null || download(gifUrl, file) == null) {
            return null;
        }
        if (!hasText(readHeader(file, 4), 0, "GIF8")) {
            file.delete();
            return null;
        }
        return file.getAbsolutePath();
    }
}
