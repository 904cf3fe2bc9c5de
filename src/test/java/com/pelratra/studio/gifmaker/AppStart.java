package com.pelratra.studio.gifmaker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.webkit.MimeTypeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Starts the app as the Android launcher does (or, with -Dsend=FILE, as another app's share of
 * that file does), runs it for -Dseconds (default 10), tapping Skip on the splash ad as a user
 * does, and saves a PNG of each screen reached under target/screens. Not a test: run it with
 * mvn -q test -Dtest=AppStart [-Dsend=path/to/file.gif] [-Dseconds=20] [-Dfiles=a.gif,b/c.gif]
 * [-Dgiphy=folder] [-Dtaps=btn_new,...]: -Dfiles puts files on the device's storage (each in a
 * folder named after its own folder), -Dgiphy gives the Giphy stand-in the GIFs of a folder,
 * -Dtaps then taps views by their id names (name=text types into one).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Files the run puts on the device's storage, each in a folder (album) of its own name.
        for (String path : System.getProperty("files", "").split(",")) {
            File file = new File(path.trim());
            if (file.isFile()) {
                copy(file, new File(Host.storage(), file.getAbsoluteFile().getParentFile().getName() + "/" + file.getName()));
            }
        }
        Host host = new Host();
        File[] giphy = new File(System.getProperty("giphy", "-")).listFiles();
        for (int i = 0; giphy != null && i < giphy.length; i++) {
            copy(giphy[i], new File(host.giphyFolder, giphy[i].getName()));
        }
        String send = System.getProperty("send");
        Intent intent;
        if (send == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(host.app.getPackageName());
        } else {
            File file = new File(send).getAbsoluteFile();
            String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName()).toLowerCase();
            String type = extension.equals("gif") ? "image/gif" : extension.matches("mp4|3gp|webm|mkv") ? "video/" + extension : "image/" + extension;
            intent = new Intent(Intent.ACTION_SEND).setType(type).setPackage(host.app.getPackageName());
            if (type.startsWith("image/") && !type.equals("image/gif")) {
                // The editor reads one shared file as a GIF; an image comes as the gallery shares images.
                intent.setAction(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                        new java.util.ArrayList<>(java.util.Collections.singletonList(Uri.fromFile(file))));
            } else {
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            }
            if (type.startsWith("video/")) {
                // The device's media player and metadata reader know the shared video.
                Host.describeVideo(file.getPath());
            }
        }
        host.launch(intent);
        long seconds = Long.parseLong(System.getProperty("seconds", "10"));
        Set<Activity> shot = new HashSet<>();
        for (long t = 0; t < seconds * 1000; t += 500) {
            host.run(500);
            Activity top = host.top();
            View skip = top == null ? null : top.findViewById(R.id.ads_skip_button);
            if (skip != null && skip.isShown() && skip.isEnabled()) {
                // The splash ad waits for its Skip button, which the user taps.
                skip.performClick();
            }
            if (top != null && shot.add(top)) {
                host.run(500);
                System.out.println("Screen saved: " + Host.screenshot(top, top.getClass().getSimpleName()));
            }
        }
        // Then the user's taps, in order: the id name of a view (in the dialog in front, else in
        // the screen), or name=text to type text into it; each screen is saved after it.
        int step = 0;
        for (String tap : System.getProperty("taps", "").split(",")) {
            String[] parts = tap.trim().split("=", 2);
            int id = host.app.getResources().getIdentifier(parts[0], "id", host.app.getPackageName());
            if (host.top() == null) {
                break;
            } else if (id == 0) {
                continue;
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
            if (view == null) {
                view = host.top().findViewById(id);
            }
            if (parts.length == 2) {
                ((TextView) view).setText(parts[1]);
            } else {
                view.performClick();
            }
            host.run(3000);
            dialog = ShadowDialog.getLatestDialog();
            boolean inDialog = dialog != null && dialog.isShowing();
            if (inDialog || host.top() != null) {
                System.out.println("Screen saved: " + Host.screenshot(inDialog ? dialog.getWindow().getDecorView()
                        : host.top().getWindow().getDecorView(), ++step + "-" + parts[0]));
            }
        }
    }

    private static void copy(File from, File to) throws java.io.IOException {
        to.getParentFile().mkdirs();
        java.nio.file.Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
}
