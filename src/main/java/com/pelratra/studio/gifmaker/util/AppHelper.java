package com.pelratra.studio.gifmaker.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import com.pelratra.studio.gifmaker.activities.MainActivity;
import com.pelratra.studio.gifmaker.activities.SettingsActivity;
import com.pelratra.studio.gifmaker.imagepicker.AlbumSelectActivity;

/**
 * Starts the screens of other apps and of this one. Results come back to the request codes that
 * MainActivity and GifActivity handle: 1101 a gallery video, 1109 a camera video, 1110 the overlay
 * settings, and the picker's "images" list under the code the caller gives.
 */
public class AppHelper {

    public static void openGallery(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*");
        activity.startActivityForResult(intent, 1101);
    }

    public static void openCamera(Activity activity) {
        activity.startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), 1109);
    }

    public static void openOverlaySettings(Activity activity) {
        activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName())), 1110);
    }

    public static void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openSettings(Activity activity) {
        activity.startActivity(new Intent(activity, SettingsActivity.class));
    }

    public static void pickImages(Activity activity, int limit, int requestCode) {
        Intent intent = new Intent(activity, AlbumSelectActivity.class);
        intent.putExtra("limit", limit);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void pickGif(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, AlbumSelectActivity.class);
        intent.putExtra("limit", 1);
        intent.putExtra("gif", true);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens MainActivity with the "notification" extra, which shows the create dialog.
     */
    public static PendingIntent createContentIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("notification", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
