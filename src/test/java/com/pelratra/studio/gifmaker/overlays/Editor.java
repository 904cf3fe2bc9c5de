package com.pelratra.studio.gifmaker.overlays;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.pelratra.studio.gifmaker.Host;
import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.util.AppUtils;

import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.IntBinaryOperator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * What a user does in the editor in these tests: share a GIF into it, tap, drag on a view, pick a
 * file in the picker and save.
 */
class Editor {

    /** The fixture: 4 frames of 160x120, plain greys 40, 80, 120 and 160. */
    static final int[] GREYS = {40, 80, 120, 160};

    final Host host;
    final Activity activity;

    /** Puts the fixtures on the device's storage and shares grey4.gif into the editor. */
    Editor() throws Exception {
        fixture("blue.png");
        fixture("yc2.gif");
        host = new Host();
        // Shared from another app's own folder, so the picker does not list it.
        File gif = Host.copy("/overlays/grey4.gif", new File(host.app.getCacheDir(), "grey4.gif"));
        activity = host.send(Intent.ACTION_SEND, "image/gif", gif);
        host.run(1500);
    }

    /** A fixture put in the device's Stickers album. */
    static void fixture(String name) throws Exception {
        Host.copy("/overlays/" + name, new File(Host.storage(), "Stickers/" + name));
    }

    View view(int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        return view;
    }

    /** Taps a view the user sees. */
    void tap(int id) {
        assertTrue(view(id).isShown());
        assertTrue(view(id).performClick());
        host.run(300);
    }

    /** Selects a bottom tab: 2 Effects, 3 Frame, 4 Label, 5 Sticker, 6 Add image. */
    void tab(int position) {
        ((android.support.design.widget.TabLayout) view(R.id.tab_button_bottom_gif)).getTabAt(position).select();
        host.run(300);
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger put down at (x1, y1), moved in steps to (x2, y2) and lifted. */
    void drag(View view, float x1, float y1, float x2, float y2) {
        touch(view, MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= 4; i++) {
            touch(view, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4);
        }
        touch(view, MotionEvent.ACTION_UP, x2, y2);
        host.run(100);
    }

    /** In the picker the editor opened, taps the first file of the first album and Done. */
    void pick() {
        Activity picker = host.top();
        assertTrue(picker.getClass().getSimpleName(), picker != activity);
        host.run(500);
        GridView grid = picker.findViewById(R.id.grid_view_album_select);
        assertTrue(grid.getCount() > 0);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        picker.findViewById(R.id.btn_done_select_activity).performClick();
        host.run(1000);
    }

    /** Opens a sticker panel with its button in the Sticker tab and taps the sticker of that name. */
    void sticker(int button, int panel, String name) {
        tab(5);
        tap(button);
        View cell = Host.find(view(panel), View.class, view -> name.equals(view.getTag()));
        assertTrue(name, cell != null && cell.isShown());
        assertTrue(cell.performClick());
        host.run(300);
    }

    /** What the overlay view shows now. */
    Bitmap screen() {
        return Host.draw(view(R.id.mask_content_view));
    }

    /**
     * The pixels near the colour, each channel within 20: {count, centre x, centre y, left, top,
     * right, bottom}.
     */
    static float[] find(Bitmap bitmap, int rgb) {
        return find(bitmap.getWidth(), bitmap.getHeight(), bitmap::getPixel, rgb);
    }

    static float[] find(BufferedImage image, int rgb) {
        return find(image.getWidth(), image.getHeight(), image::getRGB, rgb);
    }

    private static float[] find(int w, int h, IntBinaryOperator pixel, int rgb) {
        float[] r = {0, 0, 0, Float.MAX_VALUE, Float.MAX_VALUE, -1, -1};
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = pixel.applyAsInt(x, y);
                if (Math.abs((p >> 16 & 255) - (rgb >> 16 & 255)) <= 20
                        && Math.abs((p >> 8 & 255) - (rgb >> 8 & 255)) <= 20
                        && Math.abs((p & 255) - (rgb & 255)) <= 20) {
                    r[0]++;
                    r[1] += x;
                    r[2] += y;
                    r[3] = Math.min(r[3], x);
                    r[4] = Math.min(r[4], y);
                    r[5] = Math.max(r[5], x);
                    r[6] = Math.max(r[6], y);
                }
            }
        }
        if (r[0] > 0) {
            r[1] /= r[0];
            r[2] /= r[0];
        }
        return r;
    }

    /** Where a point of the overlay view lies in the saved 160x120 GIF, which it shows fitted. */
    float[] inGif(float x, float y) {
        View view = view(R.id.mask_content_view);
        float scale = Math.min(view.getWidth() / 160f, view.getHeight() / 120f);
        return new float[]{(x - (view.getWidth() - 160 * scale) / 2) / scale,
                (y - (view.getHeight() - 120 * scale) / 2) / scale};
    }

    /** Drags a thumb of the first row's range bar (barId), over frames 0..3, in the list listId. */
    void range(int listId, int barId, int from, int to) {
        View bar = ((ViewGroup) view(listId)).getChildAt(0).findViewById(barId);
        float pad = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_play_thumb_press).getWidth() / 2f;
        float step = (bar.getWidth() - 2 * pad) / 3;
        drag(bar, pad + from * step, bar.getHeight() / 2f, pad + to * step, bar.getHeight() / 2f);
    }

    /** Save, original size: returns the GIF written. */
    File save() {
        File folder = new File(AppUtils.saveFolder);
        String[] before = folder.list();
        tap(R.id.btn_save);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_save_option_ok).performClick();
        assertTrue("the editor finishes after its save", host.await(activity::isFinishing, 10000));
        // The GIF is the file the save added.
        List<String> added = new ArrayList<>(Arrays.asList(folder.list()));
        added.removeAll(before == null ? Collections.emptyList() : Arrays.asList(before));
        assertEquals(1, added.size());
        return new File(folder, added.get(0));
    }
}
