package com.pelratra.studio.gifmaker.settings;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelratra.studio.gifmaker.Host;
import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.billing.BillingManager;
import com.pelratra.studio.gifmaker.util.AdManager;
import com.pelratra.studio.gifmaker.util.AppUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The user's side: images on the device, screens opened and left, rows tapped, pickers answered. */
final class User {

    /** The device, once its files are on it; the app's singletons start again, as in a new process. */
    static Host device() throws Exception {
        BillingManager.instance = null;
        ReflectionHelpers.setStaticField(AdManager.class, "instance", null);
        AdManager.initialize(RuntimeEnvironment.getApplication());
        AppUtils.maxFrames = 150;
        AppUtils.maxSize = 450;
        AppUtils.backgroundColor = 0;
        AppUtils.language = "en";
        return new Host();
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
        return Host.find(view, View.class, row -> (row instanceof SettingsPreference || row instanceof NumberOfFramePreference)
                && ((TextView) row.findViewById(R.id.settings_item_label)).getText().toString().equals(title));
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

    /** The first text shown under view that contains this, or null. */
    static String text(View view, String containing) {
        TextView found = Host.find(view, TextView.class, text -> text.isShown() && text.getText().toString().contains(containing));
        return found == null ? null : found.getText().toString();
    }

    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }
}
