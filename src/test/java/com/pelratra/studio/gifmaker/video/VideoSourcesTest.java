/*
 * Follows each way into VideoPicker from the main screen's create dialog: a gallery pick, a camera
 * recording, a downloaded link and a screen recording, plus the notice shown when camera
 * permission is refused. Each test starts the app through Host and taps a create button with
 * Video.create. It then reads the Intent the app sent out from host.otherApps, answers it with
 * host.answer under that request's code, and checks which file the picker's VideoView was given.
 * The link test serves its responses from a local HTTP server. The recorder test builds
 * RecorderService itself and works its overlay window.
 */
package com.pelratra.studio.gifmaker.video;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.pelratra.studio.gifmaker.Host;
import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.activities.MainActivity;
import com.pelratra.studio.gifmaker.activities.VideoPicker;
import com.pelratra.studio.gifmaker.recorder.RecorderOverlay;
import com.pelratra.studio.gifmaker.recorder.RecorderService;
import com.pelratra.studio.gifmaker.util.AppUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J10, J11, J12, J15: the ways to a video, each from the create dialog to VideoPicker. */
@RunWith(RobolectricTestRunner.class)
public class VideoSourcesTest {

    @Test
    public void deviceVideoPickedInGalleryOpensInVideoPicker() throws Exception {
        File video = Video.make(new File(Host.storage(), "Movies/clip.mp4"));
        Host host = Video.host();
        Activity main = host.startFromLauncher();
        Video.create(host, main, R.id.btn_create_new_from_device_video);
        // The last entry in otherApps is the request the tap just sent.
        Intent asked = host.otherApps.get(host.otherApps.size() - 1).intent;
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        assertEquals("video/*", asked.getType());
        Uri picked;
        // The file is found in the media store by its _data path. This turns it into the content
        // Uri a gallery would return, which only works if Video.make's file has a row there.
        try (Cursor row = host.app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id"}, "_data = ?", new String[]{video.getAbsolutePath()}, null)) {
            assertTrue(row.moveToFirst());
            picked = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row.getLong(0));
        }
        // 1101 is the code the app sent its gallery request with. The picker must resolve the
        // content Uri back to the file's absolute path.
        host.answer(1101, Activity.RESULT_OK, new Intent().setData(picked));
        host.run(1000);
        assertTrue(host.top() instanceof VideoPicker);
        ShadowVideoView player = shadowOf((VideoView) host.top().findViewById(R.id.videoView));
        assertEquals(video.getAbsolutePath(), player.getVideoPath());
        // The video has to be playing, not just loaded.
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        Host.screenshot(host.top(), "video_gallery");
    }

    @Test
    public void cameraVideoOpensInVideoPicker() throws Exception {
        // With the camera feature on, the camera button sends a capture request.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Host host = Video.host();
        Activity main = host.startFromLauncher();
        Video.create(host, main, R.id.btn_create_new_from_camera);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, host.otherApps.get(host.otherApps.size() - 1).intent.getAction());
        // The camera records into DCIM/Camera, adds the video to the media store and answers its Uri.
        File video = Video.make(new File(Host.storage(), "DCIM/Camera/VID_0001.mp4"));
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, video.getAbsolutePath());
        row.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        // This does what a camera would do: it adds the recording to the media store and answers
        // with the row's Uri.
        Uri recorded = host.app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        host.answer(1109, Activity.RESULT_OK, new Intent().setData(recorded));
        host.run(1000);
        assertTrue(host.top() instanceof VideoPicker);
        assertEquals(video.getAbsolutePath(), shadowOf((VideoView) host.top().findViewById(R.id.videoView)).getVideoPath());
    }

    /** The camera refused for good: the app's notice stays when the main screen resumes, which is not rebuilt. */
    @Test
    public void cameraNoticeStaysWhenTheMainScreenResumes() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Host host = Video.host();
        // CAMERA is refused, so the system is asked on the first tap and the app's own notice
        // shows on the second.
        shadowOf(host.app).denyPermissions(Manifest.permission.CAMERA);
        MainActivity main = host.startMain();
        // The first tap asks the system; once refused, the next one shows the app's notice.
        Video.create(host, main, R.id.btn_create_new_from_camera);
        Video.create(host, main, R.id.btn_create_new_from_camera);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice instanceof AlertDialog && notice.isShowing());
        // The controller is kept so that the same object after resume shows the screen was not
        // rebuilt.
        Object lists = main.getGifListController();
        // The main screen, first on the stack, is paused and resumed beneath the notice.
        host.stack.get(0).pause().resume();
        host.run(300);
        assertTrue(notice.isShowing());
        assertSame(lists, main.getGifListController());
    }

    @Test
    public void videoLinkIsDownloadedIntoVideoPickerAndAPageShowsTheError() throws Exception {
        // These bytes are both served and later compared with the downloaded file.
        byte[] mp4 = Files.readAllBytes(Video.make(File.createTempFile("site", ".mp4")).toPath());
        // Port 0 lets the system pick a free port, which is read back for base.
        HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        site.createContext("/", exchange -> {
            // Only /clip gets the video. It is sent as application/octet-stream, so the download
            // cannot rely on Content-Type, and any other path gets an HTML page.
            boolean video = exchange.getRequestURI().getPath().equals("/clip");
            byte[] body = video ? mp4 : "<html>no video here</html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", video ? "application/octet-stream" : "text/html");
            // The header carries the body's exact length before the body is written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        site.start();
        String base = "http://127.0.0.1:" + site.getAddress().getPort();
        Host host = Video.host();
        Activity main = host.startFromLauncher();

        typeVideoLink(host, main, base + "/page.html");
        // An HTML page fails to decode: a toast shows, and the main screen stays on top.
        assertEquals(main.getString(R.string.decode_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof MainActivity);

        typeVideoLink(host, main, base + "/clip");
        assertTrue(host.top() instanceof VideoPicker);
        File downloaded = new File(shadowOf((VideoView) host.top().findViewById(R.id.videoView)).getVideoPath());
        // The download must land in the app's video folder with an .mp4 name and the server's
        // exact bytes.
        assertEquals(new File(AppUtils.getVideoFolder()), downloaded.getParentFile());
        assertTrue(downloaded.getName().endsWith(".mp4"));
        assertArrayEquals(mp4, Files.readAllBytes(downloaded.toPath()));
        // stop(0) shuts the server at once, without waiting for open exchanges.
        site.stop(0);
    }

    private static void typeVideoLink(Host host, Activity main, String link) {
        Video.create(host, main, R.id.btn_create_new_from_link_video);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_enter_link_input)).setText(link);
        dialog.findViewById(R.id.btn_get_link).performClick();
        // The download runs behind a progress dialog.
        assertTrue(host.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing()), 30000));
        // The picker or the error toast appears only after this run.
        host.run(1000);
    }

    @Test
    public void screenRecorderAsksOverlayAndConsentCountsDownAndItsRecordingOpensInVideoPicker() throws Exception {
        Host host = Video.host();
        Activity main = host.startFromLauncher();
        Video.create(host, main, R.id.btn_create_new_from_recorder);
        // The recorder first sends the user to the overlay permission settings.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, host.otherApps.get(host.otherApps.size() - 1).intent.getAction());
        // The user allows the overlay; the settings screen answers RESULT_CANCELED, as it always does.
        ShadowSettings.setCanDrawOverlays(true);
        // After the cancelled settings answer, the app checks the overlay permission itself. Its
        // next request carries code 4242, which is answered OK with an empty Intent.
        host.answer(1110, Activity.RESULT_CANCELED, null);
        assertEquals(4242, host.otherApps.get(host.otherApps.size() - 1).requestCode);
        host.answer(4242, Activity.RESULT_OK, new Intent());

        // The device starts the service the consent result asks for.
        Intent start = shadowOf(host.app).getNextStartedService();
        // Other services may start first, so entries are skipped until the one for
        // RecorderService.
        while (start.getComponent() == null || !start.getComponent().getClassName().equals(RecorderService.class.getName())) {
            start = shadowOf(host.app).getNextStartedService();
        }
        // The service is created and given its start Intent with flags 0 and start id 1, as
        // onStartCommand takes them.
        RecorderService service = Robolectric.buildService(RecorderService.class, start).create()
                .startCommand(0, 1).get();
        host.run(500);
        View overlay = null;
        // The overlay is found among the windows the service's window manager holds.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (window instanceof RecorderOverlay) overlay = window;
        }
        assertTrue(overlay.isShown());
        // The overlay's layout passes must not end the service.
        assertTrue(RecorderService.running);
        assertFalse(shadowOf(service).isStoppedBySelf());
        Host.screenshot(overlay, "video_recorder_overlay");
        overlay.findViewById(R.id.record_overlay_start).performClick();
        TextView countdown = overlay.findViewById(R.id.record_overlay_recording);
        StringBuilder counted = new StringBuilder();
        // This checks every 50 ms, for up to 3 s, until a foreground notification appears. A label
        // is appended only when counted does not already end with it, so 3, 2, 1 give 321 however
        // long each one shows.
        for (int t = 0; t < 3000 && shadowOf(service).getLastForegroundNotification() == null; t += 50) {
            host.run(50);
            if (!counted.toString().endsWith(countdown.getText().toString())) counted.append(countdown.getText());
            if (counted.toString().endsWith("32")) Host.screenshot(overlay, "video_recorder_countdown");
        }
        assertTrue(counted.toString(), counted.toString().endsWith("321"));

        // Recording: the stop notification is in the foreground; tapping it sends "stop" to the service.
        Notification recording = shadowOf(service).getLastForegroundNotification();
        assertEquals(host.app.getString(R.string.notification_recording_title), recording.extras.getString(Notification.EXTRA_TITLE));
        // The notification's tap target must start RecorderService with stop set to true.
        Intent stop = shadowOf(recording.contentIntent).getSavedIntent();
        assertEquals(RecorderService.class.getName(), stop.getComponent().getClassName());
        assertTrue(stop.getBooleanExtra("stop", false));
        // Robolectric gives no MediaProjection, so nothing is recorded and the service ends itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The static running flag must be cleared once the service has ended itself.
        assertFalse(RecorderService.running);

        // What ScreenRecorder.stop sends with a finished recording, delivered to the singleTop MainActivity.
        File recorded = Video.make(new File(AppUtils.getVideoFolder(), "screen_1.mp4"));
        // The extra goes to the top activity as a new Intent, and the picker must open with the
        // recorded file's path.
        host.stack.get(host.stack.size() - 1).newIntent(new Intent(host.app, MainActivity.class)
                .putExtra("screen_recorder_url", recorded.getAbsolutePath()));
        host.run(1000);
        assertTrue(host.top() instanceof VideoPicker);
        assertEquals(recorded.getAbsolutePath(), shadowOf((VideoView) host.top().findViewById(R.id.videoView)).getVideoPath());
    }
}
