package com.pelratra.studio.gifmaker.video;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.pelratra.studio.gifmaker.Host;
import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.help.HelpDialog;
import com.pelratra.studio.gifmaker.util.AppUtils;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The user's and the device's side of the video tests: a real mp4, its share, the create dialog, taps. */
final class Video {

    /**
     * Writes a 320x240, 3 s, 25 fps H.264 mp4 with ffmpeg. Its left half is red, its top half blue,
     * and its green level is 60 per second of play time, so a frame tells its time and place.
     */
    static File make(File file) throws Exception {
        return make(file, "320x240");
    }

    /** The same video in another size. */
    static File make(File file, String size) throws Exception {
        return encode(file, "color=c=black:s=" + size + ":d=3:r=25,format=rgb24,"
                + "geq=r='if(lt(X,W/2),255,0)':g='60*T':b='if(lt(Y,H/2),255,0)'");
    }

    /** Writes the H.264 mp4 of an ffmpeg lavfi source (for example color=c=white:s=320x240:d=3:r=25). */
    static File encode(File file, String source) throws Exception {
        file.getParentFile().mkdirs();
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", source,
                "-c:v", "libx264", "-pix_fmt", "yuv420p", file.getPath()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        return file;
    }

    /** The device and a new app process (see Host), with AppUtils' folders as the new process loads them. */
    static Host host() throws Exception {
        Host host = new Host();
        AppUtils.loadSaveFolder(host.app);
        return host;
    }

    /** btn_new, then the create dialog's button. */
    static void create(Host host, Activity main, int button) {
        assertTrue(main.findViewById(R.id.btn_new).performClick());
        host.run(300);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(button).performClick());
        host.run(500);
    }

    /** Clicks the view that shows the text, as the user taps it. */
    static void clickText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertTrue(found.get(0).performClick());
    }

    /** The help dialog the activity shows, or null. */
    static HelpDialog help(Activity activity) {
        for (Fragment fragment : ((AppCompatActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HelpDialog && ((HelpDialog) fragment).getDialog().isShowing()) return (HelpDialog) fragment;
        }
        return null;
    }

    /** Another app's share of a file with that type. */
    static Activity share(Host host, File file, String type) {
        Activity activity = host.send(Intent.ACTION_SEND, type, file);
        host.run(3000);
        return activity;
    }

    /** Red, green and blue of an ARGB pixel, each within 20 of the expected. */
    static boolean near(int argb, int r, int g, int b) {
        return Math.abs((argb >> 16 & 0xFF) - r) <= 20 && Math.abs((argb >> 8 & 0xFF) - g) <= 20
                && Math.abs((argb & 0xFF) - b) <= 20;
    }
}
