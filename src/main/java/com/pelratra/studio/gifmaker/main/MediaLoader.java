/*
 * Keeps in-memory lists of GIFs: those found on the device, grouped into albums, and those
 * returned by the GIPHY API. The constructor registers an observer on the device's image store and
 * posts a local scan and a GIPHY load to a Handler bound to the constructing thread's Looper. That
 * handler starts each load on a new background thread after stopping the previous one and waiting
 * for it to end. A finished local scan posts itself back so that publish refills the shared lists
 * on the handler's thread, and every handled message code is passed on to the listener. release
 * stops the threads, unregisters the observer and drops queued messages.
 */
package com.pelratra.studio.gifmaker.main;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.provider.MediaStore;

import com.pelratra.studio.gifmaker.gif.model.GifGroup;
import com.pelratra.studio.gifmaker.gif.model.GifItem;
import com.pelratra.studio.gifmaker.util.AppUtils;
import com.pelratra.studio.gifmaker.util.Logger;
import com.pelratra.studio.gifmaker.util.NetworkUtils;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaLoader {

  /**
   * Column order matters: LocalLoader reads the bucket name, display name and file path from
   * positions 1, 2 and 3.
   */
  private final String[] projection = new String[] { MediaStore.Images.ImageColumns._ID,
      MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.DISPLAY_NAME,
      MediaStore.Images.ImageColumns.DATA };

  /**
   * Indexed by category: 1 gives "funny", 2 gives "animal" and 3 gives "movie". Category 0 uses
   * the trending endpoint instead, so the "trending" entry is never read.
   */
  public static final String[] giphyCategories = { "trending", "funny", "animal", "movie" };

  /**
   * One past the fixed categories. It selects a keyword search with searchQuery.
   */
  public static final int CATEGORY_SEARCH = 4;

  private Context context;
  private GifListController listener;

  private Thread localThread;
  private Thread giphyThread;

  private ContentObserver mediaObserver;

  private Handler handler;

  /**
   * Message codes for the handler. After a message is handled, its code is also forwarded to the
   * listener.
   */
  public static final int HANDLE_LOAD_LOCAL = 302;
  public static final int HANDLE_LOAD_FINISHED = 303;
  public static final int HANDLE_GIPHY_LOAD = 304;
  public static final int HANDLE_GIPHY_LOAD_FINISHED = 305;

  public MediaLoader(Context context, GifListController listener) {
    this.context = context;
    this.listener = listener;
    init();
  }

  private void init() {
    gifs = new ArrayList<>();
    albums = new ArrayList<>();
    giphyGifs = new ArrayList<>();

    allGifs = new ArrayList<>();

    // new Handler() binds to the constructing thread's Looper, so MediaLoader must be built on a
    // thread that has one, and every message and observer callback runs there.
    handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        switch (msg.what) {
          case HANDLE_LOAD_FINISHED:
            // A finished scan's lists are put in place here, on the thread the UI reads them on.
            if (msg.obj != null) ((LocalLoader) msg.obj).publish();
            break;
          case HANDLE_LOAD_LOCAL:
            startLocalLoad();
            break;
          case HANDLE_GIPHY_LOAD:
            startGiphyLoad();
            break;
          case HANDLE_GIPHY_LOAD_FINISHED:
            break;
          default:
            super.handleMessage(msg);
            break;
        }
        // The listener hears every code, including HANDLE_LOAD_LOCAL and HANDLE_GIPHY_LOAD when a
        // load has only just started. For HANDLE_LOAD_FINISHED, the scan's lists are already
        // published at this point.
        listener.onEvent(msg.what);
      }
    };

    mediaObserver = new ContentObserver(handler) {
      long lastChangeTime = 0;
      long lastNotifyTime = 0;
      long minInterval = 10000;

      @Override
      public void onChange(boolean selfChange, Uri uri) {
        lastChangeTime = System.currentTimeMillis();
        // reload at most once per minInterval
        if (lastChangeTime - lastNotifyTime > minInterval) {
          Logger.logVerbose("ContentObserver onChange");
          // When the skip flag is set, the flag is cleared but lastNotifyTime is not moved, so the
          // next change can reload at once.
          if (AppUtils.skipNextMediaChange) {
            AppUtils.skipNextMediaChange = false;
            return;
          }
          // Example: a change at 0 ms triggers a reload, and a change at 4,000 ms is dropped
          // rather than deferred, since 4,000 is not above 10,000.
          lastNotifyTime = System.currentTimeMillis();
          postMessage(HANDLE_LOAD_LOCAL);
        }
      }
    };
    // false means only changes reported for this URI itself reach the observer, not changes for
    // URIs beneath it.
    context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, mediaObserver);
    // Both messages are handled after the constructor returns, so the lists start out empty.
    postMessage(HANDLE_LOAD_LOCAL);
    postMessage(HANDLE_GIPHY_LOAD);
  }

  /**
   * Waits for any running GIPHY load to end first, so only one thread fills giphyGifs at a time.
   */
  private void startGiphyLoad() {
    stopGiphyLoad();
    GiphyLoader runnable = new GiphyLoader();
    giphyThread = new Thread(runnable);
    giphyThread.start();
  }

  /**
   * Interrupts the running scan and blocks the caller until that thread has ended.
   */
  private void stopLocalLoad() {
    if (localThread == null) return;
    if (localThread.isAlive()) {
      localThread.interrupt();
      try {
        localThread.join();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  private void stopGiphyLoad() {
    if (giphyThread == null) return;
    if (giphyThread.isAlive()) {
      giphyThread.interrupt();
      try {
        giphyThread.join();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  public ArrayList<GifItem> getGifs() {
    return gifs;
  }

  /**
   * Passing -1 keeps the current category and just reloads it.
   */
  public void refreshGiphy(int category) {
    Logger.logVerboseTagged("dev.tag", "refreshGiphy with " + category);
    if (category != -1) {
      this.category = category;
    }
    postMessage(HANDLE_GIPHY_LOAD);
  }

  /**
   * Null gives false. Matching paths are listed only in gifs and never in albums.
   */
  public boolean isOwnGifPath(String path) {
    return path != null && (path.contains(AppUtils.saveFolder) || path.contains("videotogif_"));
  }

  private class GiphyLoader implements Runnable {

    GiphyLoader() {
    }

    /**
     * Adds items only when meta.status reads "200", and drops entries without a stillUrl.
     * Malformed JSON stops the parsing but keeps the items added so far.
     */
    private void parseResponse(final String sJson) {
      try {
        JSONObject json = new JSONObject(sJson);
        JSONObject metaObj = json.getJSONObject("meta");
        String status = metaObj.getString("status");
        if (status.equals("200")) {
          JSONArray dataArray = json.getJSONArray("data");
          Logger.logVerboseTagged("dev.tag", "dataArray = " + dataArray.length());
          for (int i = 0; i < dataArray.length(); i++) {
            JSONObject gifObj = dataArray.getJSONObject(i);
            GifItem gif = new GifItem(gifObj);
            if (gif.stillUrl != null) giphyGifs.add(gif);
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    @Override
    public void run() {
      try {
        // Cleared first, so an offline or failed load leaves the list empty.
        giphyGifs.clear();
        if (NetworkUtils.isNetworkConnected(context) && NetworkUtils.hasInternetAccess()) {
          String url;
          if (category == 0)
            url = NetworkUtils.serviceUrl("https://api.giphy.com/v1/gifs/trending?limit=50&fmt=json&api_key=YOUR_GIPHY_API_KEY");
          else {
            // For example, category 2 searches for "animal". For CATEGORY_SEARCH the query is
            // URL-encoded as UTF-8.
            String keyword = category == CATEGORY_SEARCH ? URLEncoder.encode(searchQuery, "UTF-8") : giphyCategories[category];
            url = NetworkUtils.serviceUrl(String.format(
                "https://api.giphy.com/v1/gifs/search?q=%s&limit=50&fmt=json&api_key=YOUR_GIPHY_API_KEY", keyword));
          }

          Logger.logVerboseTagged("dev.tag", "GiphyLoaderRunnable start " + category + ", " + url);

          OkHttpClient client = new OkHttpClient();
          Request request = new Request.Builder().url(url).build();
          // This is a blocking call, which is why it runs on the loader's own thread.
          Response response = client.newCall(request).execute();
          String jsonData = response.body().string();
          parseResponse(jsonData);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      // Posted whether or not the load succeeded. The handler only forwards it to the listener.
      postMessage(HANDLE_GIPHY_LOAD_FINISHED);
      // Clears any interrupt flag still set on the thread.
      Thread.interrupted();
    }
  }

  private class LocalLoader implements Runnable {
    /**
     * Results are built here, off the handler's thread, and reach the shared lists only through
     * publish.
     */
    private final ArrayList<GifGroup> foundAlbums = new ArrayList<GifGroup>();
    private final ArrayList<GifItem> foundGifs = new ArrayList<GifItem>();
    private final ArrayList<GifItem> foundAllGifs = new ArrayList<GifItem>();

    /**
     * Runs on the handler's thread: refills in place the lists the getters hand out.
     */
    void publish() {
      albums.clear();
      albums.addAll(foundAlbums);
      gifs.clear();
      gifs.addAll(foundGifs);
      allGifs.clear();
      allGifs.addAll(foundAllGifs);
    }

    @Override
    public void run() {

      Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
      if (Thread.interrupted()) {
        return;
      }

      // Rows are sorted oldest first by date added. The loop walks back from the last row, so
      // items are met newest first.
      Cursor cur = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null,
          null, "date_added");
      // With no cursor, the finished event is posted without this loader, so the lists keep their
      // previous contents.
      if (cur == null) {
        postMessage(HANDLE_LOAD_FINISHED);
        return;
      }
      ArrayList<GifGroup> albumList = new ArrayList<GifGroup>();
      ArrayList<String> bucketNames = new ArrayList<String>();

      try {
        if (cur.moveToLast()) {
          do {
            if (Thread.interrupted()) {
              // An interrupted scan leaves the lists as they were and posts no finished event.
              cur.close();
              return;
            }

            String bucketName, fileName, imagePath;
            bucketName = cur.getString(cur.getColumnIndex(projection[1]));
            fileName = cur.getString(cur.getColumnIndex(projection[2]));
            imagePath = cur.getString(cur.getColumnIndex(projection[3]));

            // Rows with no path or whose file no longer exists are skipped, and only GIF files go
            // any further.
            if (imagePath == null) continue;
            File file = new File(imagePath);
            if (!file.exists()) continue;

            if (AppUtils.isGifFile(imagePath)) {
              GifGroup bucket;
              if (isOwnGifPath(imagePath)) {
                foundGifs.add(new GifItem(fileName, imagePath));
                continue;
              }
              // bucketNames runs parallel to albumList, so a name's index finds its album. Rows
              // with a null name all share one album. Each album is created with the path of its
              // first GIF, which is its newest.
              if (!bucketNames.contains(bucketName)) {
                bucket = new GifGroup(bucketName, imagePath);
                albumList.add(bucket);
                bucketNames.add(bucketName);
              } else {
                bucket = albumList.get(bucketNames.indexOf(bucketName));
              }
              GifItem gif = new GifItem(fileName, imagePath);
              bucket.addGif(gif);
            }
          } while (cur.moveToPrevious());
        }
        cur.close();
      } catch (IllegalStateException e) {
        e.printStackTrace();
      }
      foundAlbums.addAll(albumList);
      // Albums are ordered by name, ignoring case. A null name sorts as an empty one.
      Collections.sort(foundAlbums, new Comparator<GifGroup>() {
        public int compareAlbums(GifGroup albumA, GifGroup albumB) {
          return (albumA.name == null ? "" : albumA.name).compareToIgnoreCase(albumB.name == null ? "" : albumB.name);
        }

        @Override
        public int compare(GifGroup object1, GifGroup object2) {
          return compareAlbums(object1, object2);
        }
      });

      // The all-GIFs list follows the sorted album order and then each album's own order. It never
      // holds the app's own GIFs.
      for (GifGroup bucket : foundAlbums) {
        for (GifItem gif : bucket.getGifs()) {
          foundAllGifs.add(gif);
        }
      }

      // Sorts newest lastModified first. Ties keep the cursor order, because Collections.sort is
      // stable.
      Collections.sort(foundGifs, new Comparator<GifItem>() {
        public int compareGifs(GifItem firstGif, GifItem secondGif) {
          if (firstGif.lastModified > secondGif.lastModified) {
            return -1;
          } else if (firstGif.lastModified < secondGif.lastModified) {
            return 1;
          } else {
            return 0;
          }
        }

        @Override
        public int compare(GifItem object1, GifItem object2) {
          return compareGifs(object1, object2);
        }
      });

      // Sends this loader as the message object, so the handler can call publish on its own
      // thread.
      handler.obtainMessage(HANDLE_LOAD_FINISHED, this).sendToTarget();
      Thread.interrupted();
    }

  }

  /**
   * Sends a code only, leaving obj null, so a HANDLE_LOAD_FINISHED sent this way publishes
   * nothing.
   */
  public void postMessage(int what) {
    Message msg = handler.obtainMessage();
    msg.what = what;
    msg.sendToTarget();
  }

  /**
   * The four lists are created once in init and only refilled after that, so references taken from
   * the getters keep showing the latest results.
   */
  private ArrayList<GifItem> gifs;

  private ArrayList<GifItem> giphyGifs;

  private ArrayList<GifGroup> albums;

  private ArrayList<GifItem> allGifs;

  /**
   * 0 selects trending, 1 to 3 select the fixed keywords and CATEGORY_SEARCH selects searchQuery.
   * It starts at 0.
   */
  private int category;
  private String searchQuery;

  /**
   * A null or empty query is ignored and leaves the category unchanged.
   */
  public void searchGiphy(String query) {
    if (query == null || query.equals("")) return;
    searchQuery = query;
    category = CATEGORY_SEARCH;
    postMessage(HANDLE_GIPHY_LOAD);
  }

  public ArrayList<GifGroup> getAlbums() {
    return albums;
  }

  public ArrayList<GifItem> getAllGifs() {
    return allGifs;
  }

  public ArrayList<GifItem> getGiphyGifs() {
    return giphyGifs;
  }

  /**
   * The observer triggers this too, through HANDLE_LOAD_LOCAL. Any scan already running is stopped
   * first.
   */
  public void startLocalLoad() {
    stopLocalLoad();
    LocalLoader runnable = new LocalLoader();
    localThread = new Thread(runnable);
    localThread.start();
  }

  /**
   * Ends both loads, then unregisters the observer and removes queued messages, so pending load
   * requests start no new threads.
   */
  public void release() {
    stopLocalLoad();
    stopGiphyLoad();

    if (mediaObserver != null) {
      context.getContentResolver().unregisterContentObserver(mediaObserver);
      mediaObserver = null;
    }

    if (handler != null) {
      handler.removeCallbacksAndMessages(null);
      handler = null;
    }
  }
}
