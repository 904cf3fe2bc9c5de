/*
 * Every request goes through handle, which reads the whole body and dispatches on the path:
 * /media/ serves the folder's GIFs and stored uploads, the Giphy, Imgur and Twitter routes build
 * their answers from the GIF folder and the shared uploads and tweets collections, and any other
 * path gets a 404.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the web services the app talks to (Giphy's search and upload APIs, Imgur's upload
 * API, Twitter's OAuth and status APIs), which cannot be reached here. It listens on 127.0.0.1 on a
 * free port; the app reaches it through util.NetworkUtils.serviceHost, so a request arrives as
 * /<the service's host>/<the service's path>. Giphy's GIFs are the GIF files of the folder it is
 * given, each with its page (/giphy.com/gifs/<id>) here too; uploaded files are kept in memory and
 * served back at the links it answers with.
 */
public class WebServices {
    private final HttpServer server;
    private final File gifFolder;
    private final String base;
    /** Uploaded files by id, served under /media/upload/<id>.gif. */
    public final Map<String, byte[]> uploads = new LinkedHashMap<>();
    /** Tweets posted: the status text and the media sent with it (null when none). */
    public final List<String> tweets = new ArrayList<>();
    public final List<byte[]> tweetMedia = new ArrayList<>();

    public WebServices(File gifFolder) throws IOException {
        this.gifFolder = gifFolder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to give util.NetworkUtils.serviceHost. */
    public String getBase() {
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            if (path.startsWith("/media/")) {
                serveMedia(exchange, path.substring("/media/".length()));
            } else if (path.equals("/api.giphy.com/v1/gifs/trending")) {
                // The offset and rating parameters are ignored, so asking for a later page returns
                // the same files again, unlike Giphy, which pages with offset; search is a
                // case-insensitive substring match on file names in name order, not Giphy's
                // relevance ranking.
                sendJson(exchange, 200, giphyList(listGifs(null), limit(query)));
            } else if (path.equals("/api.giphy.com/v1/gifs/search")) {
                sendJson(exchange, 200, giphyList(listGifs(query.get("q")), limit(query)));
            } else if (path.startsWith("/api.giphy.com/v1/gifs/")) {
                File gif = findGif(path.substring("/api.giphy.com/v1/gifs/".length()));
                JSONObject answer = new JSONObject().put("meta", new JSONObject().put("status", gif == null ? 404 : 200));
                answer.put("data", gif == null ? new JSONObject() : giphyItem(gif));
                sendJson(exchange, gif == null ? 404 : 200, answer);
            } else if (path.startsWith("/giphy.com/gifs/")) {
                File gif = findGif(path.substring("/giphy.com/gifs/".length()));
                send(exchange, gif == null ? 404 : 200, "text/html", (gif == null ? "not found"
                        : "<html><body><img src=\"" + base + "/media/giphy/" + gif.getName() + "\"></body></html>")
                        .getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/upload.giphy.com/v1/gifs")) {
                String id = store(filePart(exchange, body));
                sendJson(exchange, id == null ? 400 : 200, new JSONObject()
                        .put("data", id == null ? new JSONObject() : new JSONObject().put("id", id))
                        .put("meta", new JSONObject().put("status", id == null ? 400 : 200)));
            } else if (path.startsWith("/media.giphy.com/media/")) {
                String id = path.substring("/media.giphy.com/media/".length()).split("/")[0];
                serveMedia(exchange, "upload/" + id + ".gif");
            } else if (path.equals("/api.imgur.com/3/image")) {
                String id = store(filePart(exchange, body));
                JSONObject data = new JSONObject();
                if (id != null) {
                    // The link points back to this server's /media/upload path, whereas Imgur's
                    // links go to its own image host.
                    data.put("id", id).put("link", base + "/media/upload/" + id + ".gif");
                }
                sendJson(exchange, id == null ? 400 : 200, new JSONObject().put("data", data)
                        .put("success", id != null).put("status", id == null ? 400 : 200));
            } else if (path.equals("/api.twitter.com/oauth/request_token")) {
                // Any request gets tokens here without its OAuth signature or consumer key being
                // checked, unlike Twitter, which rejects requests that are not correctly signed.
                send(exchange, 200, "text/plain", ("oauth_token=request" + System.nanoTime()
                        + "&oauth_token_secret=requestsecret&oauth_callback_confirmed=true").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api.twitter.com/oauth/access_token")) {
                send(exchange, 200, "text/plain", ("oauth_token=1-access" + System.nanoTime()
                        + "&oauth_token_secret=accesssecret&user_id=1&screen_name=user").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api.twitter.com/1.1/statuses/update_with_media.json")
                    || path.equals("/api.twitter.com/1.1/statuses/update.json")) {
                sendJson(exchange, 200, tweet(exchange, body, query));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** Keeps a posted status (form or multipart "status") with its media, and answers it as a Status. */
    private JSONObject tweet(HttpExchange exchange, byte[] body, Map<String, String> query) throws JSONException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String status;
        byte[] media = null;
        if (type != null && type.startsWith("multipart/")) {
            status = new String(namedPart(type, body, "status"), StandardCharsets.UTF_8);
            media = namedPart(type, body, "media[]");
        } else {
            Map<String, String> form = parseQuery(new String(body, StandardCharsets.UTF_8));
            status = form.containsKey("status") ? form.get("status") : query.get("status");
        }
        synchronized (tweets) {
            tweets.add(status);
            tweetMedia.add(media);
            // The tweet id is just the number of tweets posted so far and created_at is a fixed
            // text, where Twitter gives each tweet a unique large id and the time it was posted.
            return new JSONObject().put("id", tweets.size()).put("id_str", String.valueOf(tweets.size()))
                    .put("text", status).put("created_at", "Wed Dec 16 12:00:00 +0000 2026");
        }
    }

    private List<File> listGifs(String query) {
        List<File> result = new ArrayList<>();
        File[] files = gifFolder.listFiles();
        if (files == null) {
            return result;
        }
        java.util.Arrays.sort(files);
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.US);
            if (name.endsWith(".gif") && (query == null || name.contains(query.toLowerCase(Locale.US).trim()))) {
                result.add(file);
            }
        }
        return result;
    }

    private File findGif(String id) {
        for (File file : listGifs(null)) {
            if (idOf(file).equals(id)) {
                return file;
            }
        }
        return null;
    }

    private static String idOf(File gif) {
        return gif.getName().substring(0, gif.getName().length() - 4).replaceAll("[^A-Za-z0-9]", "");
    }

    private static int limit(Map<String, String> query) {
        try {
            return Integer.parseInt(query.get("limit"));
        } catch (Exception e) {
            return 25;
        }
    }

    private JSONObject giphyList(List<File> gifs, int limit) throws JSONException {
        JSONArray data = new JSONArray();
        for (int i = 0; i < gifs.size() && i < limit; i++) {
            data.put(giphyItem(gifs.get(i)));
        }
        return new JSONObject().put("data", data)
                .put("meta", new JSONObject().put("status", 200).put("msg", "OK"));
    }

    private JSONObject giphyItem(File gif) throws JSONException {
        String id = idOf(gif);
        String url = base + "/media/giphy/" + gif.getName();
        JSONObject images = new JSONObject();
        // Every size gets only a url, and it is the same original file for all of them; Giphy's
        // image objects also carry width, height and size, which are absent here.
        for (String kind : new String[]{"fixed_width_small_still", "fixed_width_still", "fixed_height_still",
                "original", "fixed_width"}) {
            images.put(kind, new JSONObject().put("url", url));
        }
        return new JSONObject().put("type", "gif").put("id", id)
                .put("url", base + "/giphy.com/gifs/" + id)
                .put("title", gif.getName()).put("images", images);
    }

    private void serveMedia(HttpExchange exchange, String name) throws IOException {
        byte[] bytes = null;
        if (name.startsWith("giphy/")) {
            File file = new File(gifFolder, name.substring("giphy/".length()));
            if (file.getParentFile().equals(gifFolder) && file.isFile()) {
                bytes = Files.readAllBytes(file.toPath());
            }
        } else if (name.startsWith("upload/") && name.endsWith(".gif")) {
            synchronized (uploads) {
                bytes = uploads.get(name.substring("upload/".length(), name.length() - 4));
            }
        }
        if (bytes == null) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "image/gif", bytes);
        }
    }

    private String store(byte[] file) {
        if (file == null || file.length == 0) {
            return null;
        }
        synchronized (uploads) {
            String id = "u" + (uploads.size() + 1);
            uploads.put(id, file);
            return id;
        }
    }

    /**
     * The file of a multipart/form-data body: the first part sent with a file name, or named
     * file, image or media. A body sent as the file itself is taken whole.
     */
    static byte[] filePart(HttpExchange exchange, byte[] body) {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.startsWith("multipart/")) {
            return body;
        }
        return namedPart(type, body, null);
    }

    /** The content of the multipart part with that name, or with null the first file part. */
    static byte[] namedPart(String type, byte[] body, String name) {
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd).toLowerCase(Locale.US);
            boolean wanted = name != null ? headers.contains("name=\"" + name + "\"")
                    : headers.contains("filename=") || headers.contains("name=\"file\"")
                    || headers.contains("name=\"image\"") || headers.contains("name=\"media\"");
            if (wanted) {
                String content = part.substring(headerEnd + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                return content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> map = new LinkedHashMap<>();
        if (rawQuery == null) {
            return map;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            try {
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException ignored) {
                // UTF-8 is always supported.
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange exchange, int code, JSONObject json) throws IOException {
        send(exchange, code, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
