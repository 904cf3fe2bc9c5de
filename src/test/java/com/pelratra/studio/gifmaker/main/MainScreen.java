package com.pelratra.studio.gifmaker.main;

import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.pelratra.studio.gifmaker.Host;
import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.activities.MainActivity;
import com.pelratra.studio.gifmaker.encoder.GifEncoder;
import com.pelratra.studio.gifmaker.gif.model.GifItem;

import org.junit.After;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the main-screen tests share: GIF files written with the app's own encoder, the main screen
 * opened as SplashActivity opens it, and the views a user looks at and taps.
 */
abstract class MainScreen {
    Host host;
    MainActivity activity;

    /** Closes the activities a test started, so that their listeners hear no later test. */
    @After
    public void closeActivities() {
        for (int i = host == null ? -1 : host.stack.size() - 1; i >= 0; i--) {
            host.stack.get(i).pause().stop().destroy();
        }
    }

    /** Writes a GIF of solid frames, one ARGB colour each, 100 ms apart, dated at modified. */
    static File gif(File file, long modified, int width, int height, int... colors) throws Exception {
        file.getParentFile().mkdirs();
        GifEncoder encoder = new GifEncoder();
        encoder.open(null, width, height, file.getAbsolutePath());
        encoder.setRepeat(0);
        for (int color : colors) {
            int[] pixels = new int[width * height];
            Arrays.fill(pixels, color);
            encoder.addFrame(pixels, 100);
        }
        encoder.close();
        file.setLastModified(modified);
        return file;
    }

    /** An 8x8 red and green GIF at that path of the device's storage. */
    static File stored(String path, long modified) throws Exception {
        return gif(new File(Host.storage(), path), modified, 8, 8, 0xFFFF0000, 0xFF00FF00);
    }

    /** A local time in milliseconds. */
    static long at(int year, int month, int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, hour, 0);
        return calendar.getTimeInMillis();
    }

    /** MainActivity started as SplashActivity starts it, with its media loaded. */
    MainActivity open() {
        activity = host.startMain();
        await(() -> activity.getGifListController().isLocalLoaded() && activity.getGifListController().isGiphyLoaded());
        return activity;
    }

    /** Runs the app until the condition holds (work on other threads is done), 20 s at most. */
    void await(BooleanSupplier condition) {
        host.await(condition, 20000);
        host.run(100);
    }

    void tab(int position) {
        ((TabLayout) activity.findViewById(R.id.main_tablayout)).getTabAt(position).select();
        host.run(500);
    }

    /** The view of the fragment of that type: a tab's page. */
    View page(Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.getView() != null) {
                return fragment.getView();
            }
        }
        return null;
    }

    /** The cell of a page's grid, as laid out on screen. */
    static View cell(View page, int grid, int position) {
        return find(page, GridView.class, R.id.grid_view).get(grid).getChildAt(position);
    }

    /** Every view under root (root included) of that type, with that id unless it is 0. */
    static <T extends View> List<T> find(View root, Class<T> type, int id) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root) && (id == 0 || root.getId() == id)) {
            found.add(type.cast(root));
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(find(((ViewGroup) root).getChildAt(i), type, id));
        }
        return found;
    }

    /** The labels (days or albums) of a page, top to bottom. */
    static List<String> labels(View page) {
        List<String> texts = new ArrayList<>();
        for (TextView label : find(page, TextView.class, R.id.main_label_time)) {
            texts.add(label.getText().toString());
        }
        return texts;
    }

    /** The texts shown under root. */
    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (TextView view : find(root, TextView.class, 0)) {
            if (view.isShown()) {
                texts.add(view.getText().toString());
            }
        }
        return texts;
    }

    /** The file names in each grid of a page, top to bottom. */
    static List<List<String>> grids(View page) {
        List<List<String>> grids = new ArrayList<>();
        for (GridView grid : find(page, GridView.class, R.id.grid_view)) {
            List<GifItem> items = new ArrayList<>();
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                items.add((GifItem) grid.getAdapter().getItem(i));
            }
            grids.add(names(items));
        }
        return grids;
    }

    static List<String> names(List<GifItem> items) {
        List<String> names = new ArrayList<>();
        for (GifItem item : items) {
            names.add(new File(item.filePath).getName());
        }
        return names;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return activity.findViewById(id).isShown();
    }

    /** A finger's tap on the view at x, y. */
    void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        host.run(500);
    }

    /**
     * Lets this long pass before the looper runs again and draws the screen at that frame's time,
     * as a display does. The host runs view animations itself but ends them without calling
     * View.onAnimationEnd, on which SwipeRefreshLayout waits to refresh; a drawn frame calls it.
     */
    void drawFrameAfter(long millis) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        View screen = host.top().getWindow().getDecorView();
        ReflectionHelpers.setField(ReflectionHelpers.getField(screen, "mAttachInfo"), "mDrawingTime",
                SystemClock.uptimeMillis());
        Host.draw(screen).recycle();
    }
}
