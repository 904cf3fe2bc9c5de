/*
 * Holds app-wide settings as mutable static fields and gathers stateless helpers for permissions,
 * bitmaps, views, storage folders and the media gallery. initSettings fills the settings: it first
 * caps the output size by heap size, then resolves the save folder and rebuilds the sub-folder
 * paths, picks a language from the device locale, and finally lets stored preferences override the
 * frame count, output size, background and language. The folder helpers read the static path
 * fields, so they see the values left by the last loadSaveFolder call. The gallery helpers insert
 * a MediaStore row and broadcast a media scan, and fall back to a file URI scan when the insert
 * throws.
 */
package com.pelratra.studio.gifmaker.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelratra.studio.gifmaker.R;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class AppUtils {

  /**
   * Frame limit; replaced by the stored "frame" preference and used by updateMaxSize to estimate
   * memory at about one MiB per frame.
   */
  public static int maxFrames = 150;
  /**
   * Output size limit; updateMaxSize may lower it and the stored "outputSize" preference overrides
   * it afterwards.
   */
  public static int maxSize = 450;
  /**
   * Stays 0 until loadPreferences reads "bg_gif", and it is saved back in #AARRGGBB form.
   */
  public static int backgroundColor;

  public static String language = "en";

  public static String appFolderName = "VideoToGif";
  /**
   * Zero-padded frame file pattern, so frame 7 formats as tmp007.jpg and names sort in frame
   * order.
   */
  public static String frameNameFormat = "tmp%03d.jpg";
  public static boolean skipNextMediaChange = false;

  public static int frameIntervalMs = 50;

  /**
   * Computed once when the class loads; loadSaveFolder and setSaveFolder replace it later.
   */
  public static String saveFolder =
      Environment.getExternalStorageDirectory() + File.separator + appFolderName;
  /**
   * These four paths come from the initial saveFolder and are rebuilt only by loadSaveFolder, not
   * by setSaveFolder.
   */
  public static String tempFolder = saveFolder + File.separator + ".temp";
  public static String giphyFolder = saveFolder + File.separator + ".giphy";
  public static String videoFolder = saveFolder + File.separator + ".video";
  public static String dataFolder = saveFolder + File.separator + ".data";

  public static float dpToPx(Resources res, float dp) {
    DisplayMetrics displayMetrics = res.getDisplayMetrics();
    // Adding 0.5 rounds to the nearest pixel when a caller truncates to int: with density 1.5, 5dp
    // gives 7.5 + 0.5 = 8.0.
    return dp * displayMetrics.density + 0.5f;
  }

  public static int toPixels(Context context, int dps) {
    // Scales by physical horizontal dpi rather than the logical density: xdpi 320 gives 320 / 160
    // = 2, so 10 becomes 20.
    return Math.round(dps * getXdpiScale(context));
  }

  private static float getXdpiScale(Context context) {
    return context.getResources().getDisplayMetrics().xdpi / (float)DisplayMetrics.DENSITY_DEFAULT;
  }

  public static boolean canDrawOverlay(Context context) {
    // Below API 23 overlays need no runtime grant, so the result is true there.
    return !isMarshmallowOrAbove() || Settings.canDrawOverlays(context);
  }

  public static boolean hasStoragePermission(Context context) {
    if (context == null) return false;
    // Below API 23 the permissions are granted at install, and checkSelfPermission is missing.
    if (!isMarshmallowOrAbove()) return true;
    int writePermission = context.checkSelfPermission(
        Manifest.permission.WRITE_EXTERNAL_STORAGE);
    int readPermission = context.checkSelfPermission(
        Manifest.permission.READ_EXTERNAL_STORAGE);

    return readPermission == PackageManager.PERMISSION_GRANTED
        && writePermission == PackageManager.PERMISSION_GRANTED;
  }

  public static boolean hasCamera(Context context) {
    return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
  }

  public static boolean hasCameraPermission(Context context) {
    // Below API 23 the permission is granted at install, so only API 23 and above can return
    // false.
    if (isMarshmallowOrAbove() && context.checkSelfPermission(Manifest.permission.CAMERA)
        != PackageManager.PERMISSION_GRANTED) {
      return false;
    }
    return true;
  }

  public static boolean isMarshmallowOrAbove() {
    // True when the release name starts with "M" or the SDK level is at least 23; the Nougat check
    // follows the same pattern with "N" and 24.
    return Build.VERSION.RELEASE.startsWith("M") || Build.VERSION.SDK_INT >= 23;
  }

  public static boolean isNougatOrAbove() {
    return Build.VERSION.RELEASE.startsWith("N") || Build.VERSION.SDK_INT >= 24;
  }

  public static boolean isLollipopOrAbove() {
    return Build.VERSION.SDK_INT >= 21;
  }

  /**
   * When finishActivity is true, context must be an Activity because both buttons cast it to
   * finish it.
   */
  public static Dialog noPermissionDialog(final Context context, final boolean finishActivity) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    // With cancel disabled, the user has to pick one of the two buttons, so the finish step always
    // runs when it is requested.
    builder.setCancelable(false);
    builder.setMessage(R.string.no_permission);
    builder.setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        AppHelper.openAppSettings(context);
        if (finishActivity) {
          ((Activity) context).finish();
        }
      }
    });
    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (finishActivity) {
          ((Activity) context).finish();
        }
      }
    });
    return builder.create();
  }

  public static Bitmap toBitmap(Drawable drawable) {
    if (drawable instanceof BitmapDrawable) {
      // The drawable's own bitmap is returned, so recycling the result also affects the drawable.
      return ((BitmapDrawable) drawable).getBitmap();
    } else {
      // Needs a positive intrinsic width and height, because Bitmap.createBitmap rejects sizes of
      // zero or less.
      Bitmap bitmap =
          Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
              Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      // Stretching the bounds over the whole canvas renders the drawable at its intrinsic size.
      drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
      drawable.draw(canvas);
      return bitmap;
    }
  }

  public static Uri getFileUri(Context context, File file) {
    if (AppUtils.isNougatOrAbove()) {
      // From API 24 a content URI is built through FileProvider with this authority; FileProvider
      // throws IllegalArgumentException for a file outside its configured paths.
      return FileProvider.getUriForFile(context, "com.pelratra.studio.gifmaker.provider", file);
    } else {
      return Uri.fromFile(file);
    }
  }

  public static String setSaveFolder(Context ctx, String folder) {
    File dir = new File(folder);
    // mkdir creates only the last path segment, so a folder whose parent is missing fails, shows
    // the toast and leaves saveFolder unchanged.
    if (dir.exists() || dir.mkdir()) {
      saveFolder = folder;
      saveFolderPreference(ctx, saveFolder);
    } else {
      Toast.makeText(ctx, ctx.getString(R.string.not_support_this_folder), Toast.LENGTH_LONG)
          .show();
    }
    // Returns the current save folder either way, so callers can tell from the result whether the
    // change took effect.
    return saveFolder;
  }

  public static String getFileName(String path) {
    File f = new File(path);
    return f.getName();
  }

  // Lowers the output size when the heap is too small for the configured frame count
  public static void updateMaxSize() {
    // With the default 150 frames this is 157,286,400 bytes. A 128 MiB heap (134,217,728) is
    // smaller, so maxSize becomes 350. A heap of 128 MiB or less that still fits the frames gives
    // 400, and a larger heap keeps the current value.
    long memoryNeeded = maxFrames * 1024 * 1024;
    long mem = Runtime.getRuntime().maxMemory();
    maxSize = memoryNeeded > mem ? 350 : mem > 128 * 1024 * 1024 ? maxSize : 400;
  }

  public static void initSettings(Context ctx) {
    // The order matters: loadPreferences runs last, so a stored output size or language overrides
    // the values set by updateMaxSize and initLanguage.
    updateMaxSize();
    loadSaveFolder(ctx);
    initLanguage(ctx);
    loadPreferences(ctx);
  }

  public static void addGifToGallery(Context context, ContentResolver cr, String outputPath,
      String filename, String description) {
    ContentValues gifImageContent = new ContentValues();
    gifImageContent.put(MediaStore.Images.Media.TITLE, filename);
    gifImageContent.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
    gifImageContent.put(MediaStore.Images.Media.DESCRIPTION, description);
    gifImageContent.put(MediaStore.Images.Media.MIME_TYPE, "image/gif");
    // DATE_ADDED is stored in seconds and DATE_TAKEN in milliseconds, as MediaStore expects.
    gifImageContent.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
    gifImageContent.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());

    File file = new File(outputPath);
    File parent = file.getParentFile();
    String path = parent.toString().toLowerCase();
    String name = parent.getName().toLowerCase();
    // The bucket id is the hash of the lower-cased parent path, so files saved to the same folder
    // fall into one gallery album named after that folder.
    gifImageContent.put(MediaStore.Images.ImageColumns.BUCKET_ID, path.hashCode());
    gifImageContent.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, name);
    gifImageContent.put("_data", outputPath);

    try {
      Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gifImageContent);
      // Scans the row URI returned by the insert; if the insert throws, the catch block scans the
      // file path instead.
      context.sendBroadcast(
          new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
    } catch (Exception ex) {
      ex.printStackTrace();
      Uri localUri = Uri.fromFile(file);
      context.sendBroadcast(
          new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, localUri));
    }
  }

  public static void saveIntPref(Context ctx, String key, int value) {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
    editor.putInt(key, value);
    // apply writes asynchronously, so the new value is visible in memory at once but may not be on
    // disk yet; the other save helpers do the same.
    editor.apply();
  }

  public static void saveLongPref(Context ctx, String key, long value) {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
    editor.putLong(key, value);
    editor.apply();
  }

  public static void saveStringPref(Context ctx, String key, String value) {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
    editor.putString(key, value);
    editor.apply();
  }

  public static void saveBooleanPref(Context ctx, String key, boolean value) {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
    editor.putBoolean(key, value);
    editor.apply();
  }

  public static void releaseView(View v) {
    if (null != v) {
      // Expects a grid item layout holding an ImageView with this id.
      ImageView img = (ImageView) v.findViewById(R.id.grid_item_imageview);
      releaseImageView(img);
    }
  }

  public static void setNestedScrollingEnabled(View view, boolean enabled){
    if (view != null && Build.VERSION.SDK_INT >= 21) {
      ViewCompat.setNestedScrollingEnabled(view, enabled);
    }
  }

  public static void releaseGridView(GridView gridView) {
    if (null != gridView) {
      // getCount counts adapter items, but getChildAt returns only attached views and null beyond
      // them; releaseView skips the nulls.
      int childCount = gridView.getCount();
      for (int index = 0; index < childCount; index++) {
        View itemView = gridView.getChildAt(index);
        releaseView(itemView);
      }
    }
  }

  public static void releaseImageView(ImageView imageView) {
    if (null != imageView && null != imageView.getDrawable()) {
      // Clearing the callback detaches the drawable from the view so that it no longer holds a
      // reference to it.
      imageView.getDrawable().setCallback(null);
    }
  }

  public static boolean hasTransparentCorner(Bitmap bitmap) {
    if (bitmap != null) {
      if (bitmap.isRecycled())
        return false;

      // These are the last valid indices, so the four reads below are the four corner pixels.
      int width = bitmap.getWidth() - 1, height = bitmap.getHeight() - 1;
      int bg;

      bg = bitmap.getPixel(0, 0);
      // The mask keeps the alpha byte: a pixel such as 0x00FFFFFF has alpha 0 and counts as
      // transparent, while any partial alpha does not.
      if ((bg & 0xff000000) == 0)
        return true;

      bg = bitmap.getPixel(0, height);
      if ((bg & 0xff000000) == 0)
        return true;

      bg = bitmap.getPixel(width, height);
      if ((bg & 0xff000000) == 0)
        return true;

      bg = bitmap.getPixel(width, 0);
      if ((bg & 0xff000000) == 0)
        return true;
    }

    return false;
  }

  public static float spToPx(Resources res, float sp) {
    // Unlike dpToPx, no 0.5 rounding offset is added here.
    return sp * res.getDisplayMetrics().scaledDensity;
  }

  // Collects writable external mount points from the output of the "mount" command
  public static String getSdCardPaths() {
    final Set<String> paths = new HashSet<>();
    String mountCommandOuput = "";

    try {
      ProcessBuilder builder = new ProcessBuilder().command("mount").redirectErrorStream(true);
      Process p = builder.start();
      // The whole output is read only after the command exits; any failure is logged and leaves
      // the output empty, so no paths are found.
      p.waitFor();
      final InputStream inStream = p.getInputStream();
      final byte[] buffer = new byte[1024];
      int read;
      while ((read = inStream.read(buffer)) != -1) {
        mountCommandOuput += new String(buffer, 0, read);
      }
      inStream.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    final String[] lines = mountCommandOuput.split("\n");

    for (String line : lines) {

      // A line is kept only if it mentions vold, a listed file system and "rw", and does not
      // mention "asec".
      if (!line.toLowerCase(Locale.US).contains("asec") && line.matches(
          "(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*")) {
        final String[] parts = line.split(" ");

        for (String part : parts) {
          // Of the tokens on a kept line, only the absolute paths that are not the vold device
          // itself are kept.
          if (part.startsWith("/") && !part.toLowerCase(Locale.US).contains("vold")) {
            paths.add(part);
          }
        }
      }
    }

    // The set's text form has its brackets removed: one path comes back as that bare path, and
    // several come back as one string joined by ", ".
    return paths.toString().replace("[", "").replace("]", "");
  }

  public static String getGifBaseName(String fullPath) {
    File file = new File(fullPath);
    // Removes every ".gif" or ".GIF" in the name, so "clip.gif" becomes "clip", while a mixed-case
    // ".Gif" is left in place.
    return file.getName().replace(".gif", "").replace(".GIF", "");
  }

  public static void initLanguage(Context context) {

    String[] languageValues = context.getResources().getStringArray(R.array.languageValue);
    // The local variable hides the static field, which is why the assignments below name
    // AppUtils.language.
    String language = Locale.getDefault().getLanguage();
    Logger.logVerbose("Language = " + language);
    for (String lang : languageValues) {
      if (language.equals(lang)) {
        AppUtils.language = lang;
        return;
      }
    }
    // When no entry matches the device language, the first entry of the array is used.
    AppUtils.language = languageValues[0];
  }

  public static void addPngToGallery(Context context, ContentResolver cr, String outputPath,
      String filename, String description) {
    ContentValues imageContent = new ContentValues();
    imageContent.put(MediaStore.Images.Media.TITLE, filename);
    imageContent.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
    imageContent.put(MediaStore.Images.Media.DESCRIPTION, description);
    imageContent.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
    imageContent.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
    imageContent.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());

    File file = new File(outputPath);
    File parent = file.getParentFile();
    String path = parent.toString().toLowerCase();
    String name = parent.getName().toLowerCase();
    imageContent.put(MediaStore.Images.ImageColumns.BUCKET_ID, path.hashCode());
    imageContent.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, name);
    imageContent.put("_data", outputPath);

    try {
      Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageContent);
      context.sendBroadcast(
          new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
    } catch (Exception ex) {
      ex.printStackTrace();

      Uri localUri = Uri.fromFile(file);
      context.sendBroadcast(
          new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, localUri));
    }
  }

  /**
   * Writes the "folder" key that loadSaveFolder reads back at startup.
   */
  public static void saveFolderPreference(Context ctx, String path) {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
    editor.putString("folder", path);
    editor.apply();
  }

  public static boolean isBitmapValid(Bitmap bmp) {
    return bmp != null && !bmp.isRecycled();
  }

  /**
   * Always returns null, so a caller can write bmp = recycleBitmap(bmp) to recycle the bitmap and
   * drop the reference in one step.
   */
  public static Bitmap recycleBitmap(Bitmap bmp) {
    if (isBitmapValid(bmp)) {
      bmp.recycle();
    }
    return null;
  }

  public static String clearTempFolder() {
    String path = tempFolder;
    File dir = new File(path);
    if (dir.exists() && dir.isDirectory()) {
      String[] children = dir.list();
      if (children != null) {
        for (int i = 0; i < children.length; i++) {
          // Only direct children are deleted; File.delete fails on a sub-folder that still has
          // content.
          new File(dir, children[i]).delete();
        }
      }
    } else {
      // A missing folder is created, so the returned path names a folder that exists unless mkdir
      // failed.
      dir.mkdir();
    }
    return dir.getAbsolutePath();
  }

  public static void loadSaveFolder(Context ctx) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    if (prefs.contains("folder")) {
      // A stored folder replaces the default; otherwise the external storage path computed at
      // class load is kept.
      saveFolder = prefs.getString("folder", saveFolder);
    }
    File folder = new File(saveFolder);
    if (!folder.exists() && !folder.mkdir()) {
      // When the folder can neither be found nor created, the app folder is placed under the mount
      // points reported by getSdCardPaths.
      saveFolder = getSdCardPaths() + File.separator + appFolderName;
      folder = new File(saveFolder);
      folder.mkdir();
    }
    // The result is saved back even when unchanged, so later starts read the resolved folder
    // directly.
    saveFolderPreference(ctx, saveFolder);
    // The sub-folder paths are rebuilt here because their initial values were derived from the
    // default save folder.
    tempFolder = saveFolder + File.separator + ".temp";
    dataFolder = saveFolder + File.separator + ".data";
    giphyFolder = saveFolder + File.separator + ".giphy";
    videoFolder = saveFolder + File.separator + ".video";
    Logger.logVerboseTagged("app.debug", "SAVE_FOLDER = " + saveFolder);
  }

  public static boolean getBooleanPref(Context ctx, String key) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    return prefs.getBoolean(key, false);
  }

  public static boolean isGifFile(String filePath) {
    if (filePath != null) {
      String[] parts = filePath.split("\\.");
      // Only the text after the last dot is compared, ignoring case: "a.b.GIF" is true, and a path
      // with no dot is compared as a whole.
      return parts[parts.length - 1].equalsIgnoreCase("gif");
    }
    return false;
  }

  public static int getVideoDuration(String videoPath) throws IOException {

    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    retriever.setDataSource(videoPath);
    String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
    // The duration is in milliseconds, and 0 is used when the file has no duration metadata.
    int duration = (time != null) ? Integer.parseInt(time) : 0;
    retriever.release();

    return duration;
  }

  public static long getLongPref(Context ctx, String key) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    return prefs.getLong(key, 0);
  }

  public static void deleteTempFolder() {

    String path = tempFolder;
    File dir = new File(path);
    if (dir.exists() && dir.isDirectory()) {
      String[] children = dir.list();
      if (children != null) {
        for (int i = 0; i < children.length; i++) {
          new File(dir, children[i]).delete();
        }
      }
      dir.delete();
    }
  }

  public static void loadPreferences(Context ctx) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    SharedPreferences.Editor editor = prefs.edit();
    // Each key follows the same rule: a stored value overrides the static field, and a missing key
    // is seeded with the current field value, so a first run writes all four defaults.
    if (prefs.contains("frame")) {
      maxFrames = prefs.getInt("frame", maxFrames);
    } else {
      editor.putInt("frame", maxFrames);
    }

    if (prefs.contains("outputSize")) {
      // "outputSize" is stored as a string and parsed here, so a non-numeric value makes
      // Integer.parseInt throw NumberFormatException.
      maxSize = Integer.parseInt(prefs.getString("outputSize", maxSize + ""));
    } else {
      editor.putString("outputSize", maxSize + "");
    }

    if (prefs.contains("bg_gif")) {
      backgroundColor = Color.parseColor(prefs.getString("bg_gif",
          String.format("#%08X", (backgroundColor))));
    } else {
      editor.putString("bg_gif", String.format("#%08X", (backgroundColor)));
    }

    if (prefs.contains("language")) {
      language = prefs.getString("language", language);
    } else {
      editor.putString("language", language);
    }
    // All seeded defaults are written in a single apply.
    editor.apply();
    Logger.logVerboseTagged("app.debug",
        "MAX_FRAME = " + maxFrames + ", MAX_SIZE = " + maxSize + ", BACKGROUND_GIF = "
            + backgroundColor + ", LANGUAGE = " + language);
  }

  public static String getGiphyFolder() {

    String path = giphyFolder;
    File dir = new File(path);
    if (!dir.exists()) {
      dir.mkdir();
    }

    // The .nomedia marker stops Android media scanners from indexing files in this folder; the
    // video folder gets no such marker.
    File nomedia = new File(path + File.separator + ".nomedia");
    if (!nomedia.exists()) {
      try {
        nomedia.createNewFile();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    return dir.getAbsolutePath();
  }

  public static String getStringPref(Context ctx, String key) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    return prefs.getString(key, "");
  }

  public static String getGifPath(String giphyId) {
    // Calling getGiphyFolder creates the folder as a side effect, so the returned path always has
    // an existing parent unless mkdir fails; an id of "abc" gives .giphy/abc.gif.
    return getGiphyFolder()
        + File.separator
        + giphyId
        + ".gif";
  }

  public static FilenameFilter gifFilter = new FilenameFilter() {
    @Override
    public boolean accept(File dir, String name) {
      // The match is case-sensitive, so "A.GIF" is rejected even though isGifFile accepts it.
      if (name.endsWith(".gif")) {
        return true;
      }
      return false;
    }
  };

  public static boolean isNotificationEnabled(Context ctx) {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
    // The setting is stored as a string; parseBoolean returns true only for "true" in any case,
    // and a missing key defaults to "true".
    return Boolean.parseBoolean(preferences.getString("turn_on_notification", "true"));
  }

  public static String getOriginalGifPath(String giphyId) {
    // Sits next to getGifPath's file, so the id "abc" gives abc.gif and abc_original.gif.
    return getGiphyFolder()
        + File.separator
        + giphyId
        + "_original.gif";
  }

  public static void deleteGiphyFolder() {
    String path = giphyFolder;
    File dir = new File(path);
    if (dir.exists() && dir.isDirectory()) {
      String[] children = dir.list();
      if (children != null) {
        for (int i = 0; i < children.length; i++) {
          new File(dir, children[i]).delete();
        }
      }
      dir.delete();
    }
  }

  public static void addVideoToGallery(Context context, String videoPath) throws IOException {
    File file = new File(videoPath);

    long videoSize = file.length();
    long dateModified = System.currentTimeMillis();
    long dateTaken = dateModified;
    // DATE_MODIFIED and DATE_ADDED take seconds, while DATE_TAKEN above keeps milliseconds.
    long date = dateModified / 1000;
    ContentValues values = new ContentValues(13);

    values.put(MediaStore.Video.Media.TITLE, file.getName());
    values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
    values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
    values.put(MediaStore.Video.Media.DATE_TAKEN, dateTaken);
    values.put(MediaStore.Video.Media.DATE_MODIFIED, date);
    values.put(MediaStore.Video.Media.DATE_ADDED, date);
    values.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
    values.put(MediaStore.Video.Media.SIZE, videoSize);
    // The duration is read before the insert, so an error from getVideoDuration is thrown out of
    // this method and no row is added.
    values.put(MediaStore.Video.Media.DURATION, getVideoDuration(file.getPath()));
    ContentResolver contentResolver = context.getContentResolver();
    try {
      Uri uri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
      context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
    } catch (Exception e) {
      e.printStackTrace();
      Uri uri = Uri.fromFile(file);
      context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
    }
  }

  public static boolean hasVideoRunBefore(Context ctx) {
    String PREF_FIRST_RUN = "videtogif";
    String PREF_VIDEO = "videotogif";

    // This uses a separate preference file, not the default one, and hasCameraRunBefore shares it
    // under a different key.
    SharedPreferences prefs = ctx.getApplicationContext().
        getSharedPreferences(PREF_VIDEO, 0);

    // The first call stores the flag and returns false; every later call returns true. commit
    // writes synchronously, so the flag is on disk before the method returns.
    if (!prefs.contains(PREF_FIRST_RUN)) {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean(PREF_FIRST_RUN, true);
      editor.commit();
      return false;
    }

    return true;
  }

  public static String getVideoFolder() {

    String path = videoFolder;
    File dir = new File(path);
    if (!dir.exists()) {
      dir.mkdir();
    }

    return dir.getAbsolutePath();
  }

  public static void openAppInMarket(Context ctx, String appPackage) {
    try {
      // Tries the store app's market: scheme first and falls back to the web page when no activity
      // handles that scheme.
      ctx.startActivity(new Intent(Intent.ACTION_VIEW,
          Uri.parse("market://details?id=" + appPackage)));
    } catch (ActivityNotFoundException ex) {
      ctx.startActivity(new Intent(Intent.ACTION_VIEW,
          Uri.parse("https://play.google.com/store/apps/details?id="
              + appPackage)));
    }
  }

  /**
   * Shares the "videotogif" preference file with hasVideoRunBefore, but tracks camera screen use
   * under its own "camera" key.
   */
  public static boolean hasCameraRunBefore(Context ctx) {
    String PREF_FIRST_RUN = "camera";
    String PREF_VIDEO = "videotogif";

    SharedPreferences prefs = ctx.getApplicationContext().
        getSharedPreferences(PREF_VIDEO, 0);

    if (!prefs.contains(PREF_FIRST_RUN)) {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean(PREF_FIRST_RUN, true);
      editor.commit();
      return false;
    }

    return true;
  }

  public static void deleteVideoFolder() {
    String path = videoFolder;
    File dir = new File(path);
    if (dir.exists() && dir.isDirectory()) {
      String[] children = dir.list();
      if (children != null) {
        for (int i = 0; i < children.length; i++) {
          new File(dir, children[i]).delete();
        }
      }
      dir.delete();
    }
  }

  public static String getTimestampName() {
    // The pattern runs from year down to seconds with fixed-width fields, so names sort in time
    // order; it uses the default locale.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss");
    return sdf.format(new Date(System.currentTimeMillis())).trim();
  }

  public static void hideKeyboard(Context context) {
    // context must be an Activity; when nothing has focus there is no window token to pass, so
    // nothing is done.
    if (((Activity)context).getCurrentFocus() != null) {
      InputMethodManager manager =
          (InputMethodManager) ((Activity)context).getSystemService(Activity.INPUT_METHOD_SERVICE);
      manager.hideSoftInputFromWindow(((Activity)context).getCurrentFocus().getWindowToken(), 0);
    }
  }
}
