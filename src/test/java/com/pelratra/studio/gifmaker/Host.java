package com.pelratra.studio.gifmaker;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pelratra.studio.gifmaker.activities.MainActivity;
import com.pelratra.studio.gifmaker.util.AppUtils;
import com.pelratra.studio.gifmaker.util.NetworkUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import host.MediaProvider;
import host.WebServices;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric: what the device, the launcher and the other apps do. It
 * registers the media store stand-in, starts the web services stand-in (Giphy's GIFs from a
 * folder it makes) and points the app at it, grants the permissions a user grants, starts
 * activities as Android does, delivers their results, and runs the main looper. Its media player
 * and metadata reader know the videos on its storage (describeVideo). Each new Host is a new app
 * process on this test's device: the app's statics that outlive a test here start again.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    public final List<Integer> requestCodes = new ArrayList<>();
    /** What the app asked other apps for (the gallery, the camera, a chooser, ...), in order. */
    public final List<ShadowActivity.IntentForResult> otherApps = new ArrayList<>();
    private final List<Activity> starters = new ArrayList<>();
    private final Set<String> described = new HashSet<>();
    public final File giphyFolder;
    public final WebServices services;

    public Host() throws IOException {
        // A new process: the default save folder on this test's storage, and no FileProvider roots
        // (the support library keeps them in a static cache, made on the storage of an earlier test).
        AppUtils.saveFolder = new File(storage(), AppUtils.appFolderName).getPath();
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.INTERNET);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        giphyFolder = new File(app.getCacheDir(), "giphy-service");
        giphyFolder.mkdirs();
        services = new WebServices(giphyFolder);
        NetworkUtils.serviceHost = services.getBase();
    }

    public static File storage() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * Describes a video to the device's media player and metadata reader, which under Robolectric
     * know only the files described to them: its real duration and size (ffprobe) and its real
     * frame at 1 ms (ffmpeg), the time the video picker reads its frame size at. Not a video: no
     * description, as a device cannot read it either.
     */
    public static void describeVideo(String path) throws IOException {
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=width,height:format=duration", "-of", "default=nw=1", path).start();
        Properties info = new Properties();
        info.load(probe.getInputStream());
        if (info.getProperty("width") == null || info.getProperty("duration") == null) {
            return;
        }
        String duration = String.valueOf(Math.round(Double.parseDouble(info.getProperty("duration")) * 1000));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
                new ShadowMediaPlayer.MediaInfo(Integer.parseInt(duration), 0));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, info.getProperty("width"));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, info.getProperty("height"));
        Process frame = new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-ss", "0.001", "-i", path,
                "-frames:v", "1", "-f", "image2pipe", "-c:v", "png", "pipe:1").start();
        byte[] png = frame.getInputStream().readAllBytes();
        ShadowMediaMetadataRetriever.addFrame(path, 1000, BitmapFactory.decodeByteArray(png, 0, png.length));
    }

    /** Describes the videos on the device's storage that are not described yet (see describeVideo). */
    private void describeVideos(File folder) throws IOException {
        File[] files = folder.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory()) {
                describeVideos(files[i]);
            } else if (files[i].getName().matches(".*\\.(mp4|3gp|webm|mkv)") && described.add(files[i].getAbsolutePath())) {
                describeVideo(files[i].getAbsolutePath());
            }
        }
    }

    /** Starts the activity that the intent resolves to, as Android does. */
    public Activity launch(Intent intent) {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (intent.getComponent() == null && info != null) {
            intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        }
        try {
            describeVideos(storage());
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            stack.add(controller);
            requestCodes.add(-1);
            System.out.println("Activity reached: " + type.getSimpleName());
            return controller.get();
        } catch (ClassNotFoundException | IOException e) {
            throw new IllegalStateException("No activity for " + intent, e);
        }
    }

    /** Another app's ACTION_SEND or ACTION_EDIT of a file of that type to this app: the activity it starts. */
    public Activity send(String action, String type, File file) {
        return launch(new Intent(action).setType(type).setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)));
    }

    /** The main screen, started as the splash screen starts it, after 500 ms of its work. */
    public MainActivity startMain() {
        MainActivity main = (MainActivity) launch(new Intent(app, MainActivity.class));
        run(500);
        return main;
    }

    /** The launcher's start, through the splash (its Skip tapped once enabled) to the main screen, 8 s at most. */
    public MainActivity startFromLauncher() {
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()));
        for (int t = 0; t < 8000 && !(top() instanceof MainActivity); t += 500) {
            run(500);
            View skip = top().findViewById(R.id.ads_skip_button);
            if (skip != null && skip.isShown() && skip.isEnabled()) skip.performClick();
        }
        assertTrue(top() instanceof MainActivity);
        return (MainActivity) top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /**
     * Runs the main looper for this long (and lets worker threads go on), starting the activities
     * the app asks for and closing those that finish, with their results.
     */
    public void run(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
            follow();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // What the last idle started or finished is followed too, so no caller sees it half done.
        follow();
    }

    private void follow() {
        // Robolectric records each start in two queues, one of them with its request code (-1 for none).
        Intent next = shadowOf(app).getNextStartedActivity();
        ShadowActivity.IntentForResult forResult = next == null ? null : shadowOf(app).getNextStartedActivityForResult();
        if (next != null && next.getComponent() != null
                && next.getComponent().getPackageName().equals(app.getPackageName())) {
            launch(next);
            requestCodes.set(requestCodes.size() - 1, forResult != null ? forResult.requestCode : -1);
        } else if (next != null) {
            otherApps.add(forResult != null ? forResult : new ShadowActivity.IntentForResult(next, -1, null));
            starters.add(top());
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).get();
            if (!activity.isFinishing()) {
                continue;
            }
            int requestCode = requestCodes.remove(i);
            stack.remove(i).pause().stop().destroy();
            if (requestCode >= 0 && i > 0) {
                ShadowActivity shadow = shadowOf(activity);
                shadowOf(stack.get(i - 1).get()).receiveResult(new Intent(activity.getIntent()),
                        shadow.getResultCode(), shadow.getResultIntent());
            }
        }
    }

    /** Runs the main looper 100 ms at a time until the condition holds, ms at most: whether it holds. */
    public boolean await(BooleanSupplier condition, long ms) {
        for (long t = 0; t < ms && !condition.getAsBoolean(); t += 100) {
            run(100);
        }
        return condition.getAsBoolean();
    }

    /** A finger on view, through its window: down at the first point (held holdMs), moves 50 ms apart, up at the last (view coordinates). */
    public void touch(View view, long holdMs, float... xy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View root = view.getRootView();
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                    at[0] + xy[i], at[1] + xy[i + 1], 0);
            root.dispatchTouchEvent(event);
            event.recycle();
            run(i == 0 ? holdMs : 50);
        }
    }

    /**
     * Answers the last request the app made to another app with that request code, as that app
     * would, delivering the result to the activity that asked.
     */
    public void answer(int requestCode, int resultCode, Intent data) {
        for (int i = otherApps.size() - 1; i >= 0; i--) {
            if (otherApps.get(i).requestCode == requestCode) {
                shadowOf(starters.get(i)).receiveResult(otherApps.get(i).intent, resultCode, data);
                run(100);
                return;
            }
        }
        throw new IllegalStateException("Nothing was asked with request code " + requestCode);
    }

    /** The first view of that type under root (root included, parents before children), or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        return find(root, type, view -> true);
    }

    /** The first view of that type under root (root included, parents before children) that passes the test, or null. */
    public static <T extends View> T find(View root, Class<T> type, Predicate<? super T> test) {
        if (type.isInstance(root) && test.test(type.cast(root))) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type, test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Puts a solid w x h PNG of that colour (0xRRGGBB) at path on the device's storage. */
    public static File image(String path, int w, int h, int rgb) throws IOException {
        File file = new File(storage(), path);
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ImageIO.write(image, "png", file);
        return file;
    }

    /** Copies a test resource (a path under src/test/resources) to the file, making its folder. */
    public static File copy(String resource, File to) throws IOException {
        to.getParentFile().mkdirs();
        try (InputStream in = Host.class.getResourceAsStream(resource)) {
            Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return to;
    }

    /** The frames of a GIF (a File or its bytes), decoded by the JDK's GIF reader. */
    public static List<BufferedImage> gifFrames(Object gif) throws IOException {
        return gifFrames(gif, null);
    }

    /** The frames of a GIF (a File or its bytes) by the JDK's GIF reader; metadata, unless null, gets the stream's, then each frame's. */
    public static List<BufferedImage> gifFrames(Object gif, List<IIOMetadata> metadata) throws IOException {
        List<BufferedImage> frames = new ArrayList<>();
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(
                gif instanceof byte[] ? new ByteArrayInputStream((byte[]) gif) : gif)) {
            reader.setInput(in);
            if (metadata != null) {
                metadata.add(reader.getStreamMetadata());
            }
            for (int i = 0; i < reader.getNumImages(true); i++) {
                frames.add(reader.read(i));
                if (metadata != null) {
                    metadata.add(reader.getImageMetadata(i));
                }
            }
        }
        return frames;
    }

    /** What the view shows now, drawn into a bitmap of its size (1 px at least). */
    public static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Draws the activity's screen into a PNG under target/screens and returns the file. */
    public static File screenshot(Activity activity, String name) throws IOException {
        return screenshot(activity.getWindow().getDecorView(), name);
    }

    /** Draws a view (a window's decor view) into a PNG under target/screens and returns the file. */
    public static File screenshot(View view, String name) throws IOException {
        Bitmap bitmap = draw(view);
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
