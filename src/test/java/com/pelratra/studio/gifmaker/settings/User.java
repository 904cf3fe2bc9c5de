package com.pelratra.studio.gifmaker.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelratra.studio.gifmaker.Host;
import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.activities.MainActivity;
import com.pelratra.studio.gifmaker.billing.BillingManager;
import com.pelratra.studio.gifmaker.util.AdManager;
import com.pelratra.studio.gifmaker.util.AppUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The user's side: images on the device, screens opened and left, rows tapped, pickers answered. */
final class User {

    /** The device, once its files are on it; the app's singletons start again, as in a new process. */
    static Host device() throws Exception {
        BillingManager.instance = null;
        ReflectionHelpers.setStaticField(AdManager.class, "instance", null);
        AdManager.initialize(RuntimeEnvironment.getApplication());
        AppUtils.saveFolder = new File(Host.storage(), "VideoToGif").getPath();
        AppUtils.maxFrames = 150;
        AppUtils.maxSize = 450;
        AppUtils.backgroundColor = 0;
        AppUtils.language = "en";
        return new Host();
    }

    /** A solid w x h image at path on the device's storage. */
    static File image(String path, int w, int h, int rgb) throws Exception {
        File file = new File(Host.storage(), path);
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(new Color(rgb));
        graphics.fillRect(0, 0, w, h);
        ImageIO.write(image, "png", file);
        return file;
    }

    /** The main screen, started as the splash screen starts it. */
    static MainActivity main(Host host) {
        host.launch(new Intent(host.app, MainActivity.class));
        host.run(500);
        return (MainActivity) host.top();
    }

    /** Taps the view with this id; when another screen opens over it, the one below stops. */
    static Activity open(Host host, int id) {
        ActivityController<?> below = host.stack.get(host.stack.size() - 1);
        assertTrue(below.get().findViewById(id).performClick());
        host.run(500);
        if (host.top() != below.get()) {
            below.pause().stop();
        }
        return host.top();
    }

    /** Taps the view with this id that closes the screen; the screen below starts again. */
    static Activity leave(Host host, int id) {
        assertTrue(host.top().findViewById(id).performClick());
        host.run(300);
        host.stack.get(host.stack.size() - 1).restart().resume();
        host.run(500);
        return host.top();
    }

    /** Taps the settings row with this title. */
    static void tap(Activity settings, String title) {
        View row = row(settings.getWindow().getDecorView(), title);
        assertNotNull(title, row);
        assertTrue(((ViewGroup) row).getChildAt(0).performClick());
    }

    static View row(View view, String title) {
        if (view instanceof SettingsPreference || view instanceof NumberOfFramePreference) {
            TextView label = view.findViewById(R.id.settings_item_label);
            return label.getText().toString().equals(title) ? view : null;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = row(((ViewGroup) view).getChildAt(i), title);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static String summary(Activity settings, String title) {
        return ((TextView) row(settings.getWindow().getDecorView(), title).findViewById(R.id.settings_item_summary)).getText().toString();
    }

    /** Taps the entry with this text in the list dialog shown. */
    static void choose(String entry) {
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (entry.equals(list.getItemAtPosition(i).toString())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("No " + entry);
    }

    /** Taps the folder with this name in the folder picker shown. */
    static void folder(String name) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_directory_picker_list_folder);
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(list.getItemAtPosition(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("No folder " + name);
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first text shown under view that contains this, or null. */
    static String text(View view, String containing) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(containing)) {
            return ((TextView) view).getText().toString();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String found = text(((ViewGroup) view).getChildAt(i), containing);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }
}
