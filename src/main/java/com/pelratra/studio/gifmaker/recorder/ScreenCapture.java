package com.pelratra.studio.gifmaker.recorder;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

import com.pelratra.studio.gifmaker.util.Logger;

/**
 * Requests the system's permission to capture the screen and starts the
 * recorder service once it is granted. The permission result must be
 * forwarded from the activity's
 * {@link Activity#onActivityResult(int, int, Intent)} method.
 */
public class ScreenCapture {
    /**
     * Lets handleActivityResult tell this result apart from the activity's other requests.
     */
    private static final int PERMISSION_REQ_ID = 4242;

    /**
     * Requests screen capture permissions from the system to the specified
     * activity.
     *
     * @param activity the activity to use in the screen capture action
     */
    public static void requestCapturePermission(Activity activity) {
        MediaProjectionManager projectionManager = (MediaProjectionManager) activity
                .getSystemService(Activity.MEDIA_PROJECTION_SERVICE);
        Intent screenCaptureIntent = projectionManager.createScreenCaptureIntent();
        // The answer comes back through the activity's onActivityResult and must be passed on to
        // handleActivityResult.
        activity.startActivityForResult(screenCaptureIntent, PERMISSION_REQ_ID);
    }

    /**
     * Should be called from an activity's
     * {@link Activity#onActivityResult(int, int, Intent)}. All arguments can be
     * from the method, unchanged.
     *
     * @param activity    the activity to handle the result in
     * @param requestCode the request code which was sent
     * @param resultCode  the result code from the activity
     * @param data        the extra data sent back from the activity
     * @return {@code true} if the request was handled; otherwise {@code false}
     */
    public static boolean handleActivityResult(Activity activity,
                                               int requestCode, int resultCode, Intent data) {
        // Other request codes are left for the caller to handle.
        if (requestCode != PERMISSION_REQ_ID) {
            return false;
        }

        if (resultCode == Activity.RESULT_OK) {
            Logger.logVerbose("Acquired permission to screen capture. Starting service.");
            // The code and data are passed on unchanged. The service throws if the code is 0 or
            // the data is missing.
            activity.startService(RecorderService.createStartIntent(activity, resultCode, data));
        } else {
            Logger.logVerbose("Failed to acquire permission to screen capture.");
        }

        // Returns true even when permission is denied, because the request was ours.
        return true;
    }
}
