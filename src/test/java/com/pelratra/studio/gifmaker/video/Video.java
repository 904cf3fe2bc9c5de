package com.pelratra.studio.gifmaker.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;

import com.pelratra.studio.gifmaker.Host;
import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.activities.MainActivity;
import com.pelratra.studio.gifmaker.help.HelpDialog;
import com.pelratra.studio.gifmaker.util.AppUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The user's and the device's side of the video tests: a real mp4, the main screen, taps, GIFs. */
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
        file.getParentFile().mkdirs();
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                "color=c=black:s=" + size + ":d=3:r=25,format=rgb24,"
                        + "geq=r='if(lt(X,W/2),255,0)':g='60*T':b='if(lt(Y,H/2),255,0)'",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", file.getPath()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        return file;
    }

    /**
     * The device and a new app process: AppUtils' folders as a new process finds them (its statics
     * outlive a test here, and each test has a storage of its own).
     */
    static Host host() throws Exception {
        AppUtils.saveFolder = new File(Host.storage(), AppUtils.appFolderName).getPath();
        AppUtils.loadSaveFolder(RuntimeEnvironment.getApplication());
        return new Host();
    }

    /** The launcher's start, through the splash (its Skip tapped) to the main screen. */
    static Activity startMain(Host host) {
        host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName()));
        for (int t = 0; t < 8000 && !(host.top() instanceof MainActivity); t += 500) {
            host.run(500);
            View skip = host.top().findViewById(R.id.ads_skip_button);
            if (skip != null && skip.isShown() && skip.isEnabled()) skip.performClick();
        }
        assertTrue(host.top() instanceof MainActivity);
        return host.top();
    }

    /** Runs the host until the condition holds (worker threads run ffmpeg in real time), at most ms. */
    static boolean waitFor(Host host, BooleanSupplier condition, long ms) {
        for (long t = 0; t < ms && !condition.getAsBoolean(); t += 100) host.run(100);
        return condition.getAsBoolean();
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

    /** A finger on view: down at the first point, moves, up at the last (view coordinates). */
    static void touch(Host host, View view, float... xy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                    at[0] + xy[i], at[1] + xy[i + 1], 0);
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
            host.run(50);
        }
    }

    /** Another app's share of a file with that type. */
    static Activity share(Host host, File file, String type) {
        Activity activity = host.launch(new Intent(Intent.ACTION_SEND).setType(type)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)).setPackage(host.app.getPackageName()));
        host.run(3000);
        return activity;
    }

    /** Draws a view (a window of its own, such as an overlay) into target/screens/<name>.png. */
    static void shot(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        new java.io.File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Red, green and blue of an ARGB pixel, each within 20 of the expected. */
    static boolean near(int argb, int r, int g, int b) {
        return Math.abs((argb >> 16 & 0xFF) - r) <= 20 && Math.abs((argb >> 8 & 0xFF) - g) <= 20
                && Math.abs((argb & 0xFF) - b) <= 20;
    }

    /** The frames of a GIF file, decoded by the JDK's reader. */
    static List<BufferedImage> frames(File gif) throws Exception {
        List<BufferedImage> frames = new ArrayList<>();
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            reader.setInput(in);
            for (int i = 0; i < reader.getNumImages(true); i++) frames.add(reader.read(i));
        }
        return frames;
    }
}
