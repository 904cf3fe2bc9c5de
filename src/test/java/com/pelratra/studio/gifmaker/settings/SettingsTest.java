/*
 * Checks the settings screen reached from the main activity: changed values reach the image
 * picker, the GIF the editor saves, the frames taken from a video and the app language. Rows show
 * their defaults, and only confirmed choices are stored; feedback and privacy rows open their
 * screens. Test media is written under Host.storage, including an MP4 made by an external ffmpeg
 * process, and the saved GIF is decoded with javax.imageio to check its size and colours. Rows are
 * found by their visible titles, so after the switch to French the language row is tapped as
 * Langue.
 */
package com.pelratra.studio.gifmaker.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.pelratra.studio.gifmaker.Host;
import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.activities.GifActivity;
import com.pelratra.studio.gifmaker.activities.MainActivity;
import com.pelratra.studio.gifmaker.activities.PrivacyPolicyActivity;
import com.pelratra.studio.gifmaker.activities.SettingsActivity;
import com.pelratra.studio.gifmaker.imagepicker.model.ImageItem;
import com.pelratra.studio.gifmaker.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import static com.pelratra.studio.gifmaker.settings.User.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J34 settings and J36 feedback and privacy, from the main screen's settings button. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Sets the latest number dialog's picker, then closes it: 0 means back press, any other value
     * is a DialogInterface button constant such as BUTTON_POSITIVE (-1) or BUTTON_NEGATIVE (-2),
     * so 0 never collides with a button.
     */
    private static void pickFrames(Host host, int frames, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // setValue only moves the picker; whether the value is stored depends on how the dialog is
        // closed, which the second test checks.
        Host.find(dialog.getWindow().getDecorView(), NumberPicker.class).setValue(frames);
        if (button == 0) {
            dialog.onBackPressed();
        } else {
            dialog.getButton(button).performClick();
        }
        host.run(200);
    }

    /** J34: what is changed in the Settings screen is used by the next picker, editor and save. */
    @Test
    public void changedSettingsAreUsedByNextPickerEditorAndSave() throws Exception {
        // A 500x400 red and a 200x400 blue image; the tall one leaves side margins once fitted to
        // the output width, where the background shows.
        Host.image("Camera/wide.png", 500, 400, 0xFF0000);
        Host.image("Camera/tall.png", 200, 400, 0x0000FF);
        // The folder must exist to be chosen in the directory picker below.
        new File(Host.storage(), "Pictures").mkdirs();
        File video = new File(Host.storage(), "Movies/clip.mp4");
        video.getParentFile().mkdirs();
        // Renders a 4 s, 64x48 test pattern at 25 fps, so the clip holds 100 frames; exit code 0
        // means ffmpeg wrote it.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i",
                "testsrc=duration=4:size=64x48:rate=25", "-pix_fmt", "yuv420p", video.getPath()).start().waitFor());
        Host host = device();
        MainActivity main = host.startMain();
        Activity settings = open(host, R.id.btn_setting);
        tap(settings, "Maximum number of frames");
        pickFrames(host, 50, DialogInterface.BUTTON_POSITIVE);
        tap(settings, "Output size");
        choose("350 px");
        tap(settings, "Background colour");
        choose("White");
        tap(settings, "Save folder");
        folder("Pictures");
        dialog().findViewById(R.id.custom_dialog_directory_picker_btn_ok).performClick();
        host.run(300);
        Host.screenshot(settings, "settings-changed");
        // Choosing Pictures makes the editor save into this VideoToGif subfolder of it.
        File saveFolder = new File(Host.storage(), "Pictures/VideoToGif");
        // Leaving settings returns the same main activity; only the language change later restarts
        // it.
        assertEquals(main, leave(host, R.id.btn_back_settings));

        // The image picker takes at most 50, and the editor saves 350 px wide over white, there.
        open(host, R.id.btn_new);
        dialog().findViewById(R.id.btn_create_new_from_multi_image).performClick();
        host.run(1000);
        GridView grid = host.top().findViewById(R.id.grid_view_album_select);
        // Items are matched by name because the test does not fix the grid order; each match is
        // clicked once.
        for (String name : new String[]{"wide.png", "tall.png"}) {
            for (int i = 0; i < grid.getCount(); i++) {
                if (((ImageItem) grid.getItemAtPosition(i)).name.equals(name)) {
                    // performItemClick needs a view, so a fresh one is built from the adapter for
                    // that position.
                    grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
                }
            }
        }
        TextView done = host.top().findViewById(R.id.btn_done_select_activity);
        // The counter's limit shows the cap of 50 just stored.
        assertTrue(done.getText().toString(), done.getText().toString().endsWith("(2/50)"));
        done.performClick();
        host.run(3000);
        host.top().findViewById(R.id.btn_save).performClick();
        host.run(200);
        dialog().findViewById(R.id.btn_save_option_ok).performClick();
        host.run(3000);
        // Only .gif files count, and the single save must be the only one there.
        File[] saved = saveFolder.listFiles((dir, name) -> name.endsWith(".gif"));
        assertEquals(1, saved.length);
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(saved[0]));
        // Index 1 is the second frame, the tall blue image in pick order.
        BufferedImage tall = reader.read(1);
        assertEquals(350, tall.getWidth());
        // x = 2 at mid height falls in the margin beside the fitted 200x400 image in a 350 px
        // frame, so it must be opaque white, while the centre is the image's blue.
        assertEquals(0xFFFFFFFF, tall.getRGB(2, tall.getHeight() / 2));
        assertEquals(0xFF0000FF, tall.getRGB(tall.getWidth() / 2, tall.getHeight() / 2));

        // A 4 s video gives the editor 50 frames, not one per 50 ms.
        host.launch(new Intent(host.app, GifActivity.class).putExtra("path", video.getPath()).putExtra("mode", 250)
                .putExtra("start", 0).putExtra("end", 4000).putExtra("left", 0f).putExtra("top", 0f)
                .putExtra("right", 64f).putExtra("bottom", 48f));
        host.run(5000);
        // One frame per 50 ms over 4000 ms would be 80 frames; the stored cap of 50 must win, so
        // the last index is 49.
        assertEquals(50, ((GifActivity) host.top()).getLastFrameIndex() + 1);
        // The editor is closed so that settings opens again from the main screen.
        host.top().finish();
        host.run(300);

        // A language chosen restarts the main screen in it.
        settings = open(host, R.id.btn_setting);
        tap(settings, "Language");
        choose("Français");
        Activity restarted = leave(host, R.id.btn_back_settings);
        // A new main activity instance shows that the language change restarted the screen.
        assertNotSame(main, restarted);
        assertTrue(restarted instanceof MainActivity);
        assertEquals("fr", restarted.getResources().getConfiguration().locale.getLanguage());
        assertEquals("Créer un GIF", ((TextView) restarted.findViewById(R.id.btn_new)).getText().toString());
        settings = open(host, R.id.btn_setting);
        tap(settings, "Langue");
        choose("English");
        restarted = leave(host, R.id.btn_back_settings);
        assertEquals("Create GIF", ((TextView) restarted.findViewById(R.id.btn_new)).getText().toString());
    }

    /** The rows show the stored values and defaults; a picker left without OK or a choice stores nothing. */
    @Test
    public void rowsShowStoredDefaultsAndStoreOnlyWhatIsConfirmed() throws Exception {
        Host host = device();
        host.startMain();
        Activity settings = open(host, R.id.btn_setting);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        // A fresh device shows the defaults before anything is stored.
        assertEquals("At most 150 frames", summary(settings, "Maximum number of frames"));
        assertEquals(AppUtils.maxSize + " px", summary(settings, "Output size"));
        assertEquals("Transparent", summary(settings, "Background colour"));
        assertEquals("English", summary(settings, "Language"));
        assertEquals(new File(Host.storage(), "VideoToGif").getPath(), summary(settings, "Save folder"));

        tap(settings, "Maximum number of frames");
        pickFrames(host, 80, DialogInterface.BUTTON_POSITIVE);
        tap(settings, "Maximum number of frames");
        // 120 is left by back press and 200 by Cancel, so only the 80 confirmed with OK reaches
        // both the preference and AppUtils.maxFrames.
        pickFrames(host, 120, 0);
        tap(settings, "Maximum number of frames");
        pickFrames(host, 200, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(80, prefs.getInt("frame", 0));
        assertEquals(80, AppUtils.maxFrames);

        tap(settings, "Output size");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        tap(settings, "Save folder");
        dialog().findViewById(R.id.custom_dialog_directory_picker_btn_cancel).performClick();
        host.run(300);
        // Cancel left outputSize at its default, stored as the string form of maxSize.
        assertEquals(AppUtils.maxSize + "", prefs.getString("outputSize", null));
        assertEquals(new File(Host.storage(), "VideoToGif").getPath(), AppUtils.saveFolder);

        SwitchCompat notifications = row(settings.getWindow().getDecorView(), "Daily notification")
                .findViewById(R.id.settings_item_switch);
        // On by default; a tap on the row toggles the switch and stores "false" as a string, which
        // AppUtils then reads.
        assertTrue(notifications.isChecked());
        tap(settings, "Daily notification");
        assertFalse(notifications.isChecked());
        assertEquals("false", prefs.getString("turn_on_notification", null));
        assertFalse(AppUtils.isNotificationEnabled(host.app));
    }

    /** J36: feedback opens the e-mail chooser; the privacy row opens the policy, whose back button closes it. */
    @Test
    public void feedbackMailAndPrivacyPolicy() throws Exception {
        Host host = device();
        host.startMain();
        Activity settings = open(host, R.id.btn_setting);
        tap(settings, "Send feedback");
        host.run(300);
        // The last intent sent to another app is the chooser wrapping the mail.
        Intent chooser = host.otherApps.get(host.otherApps.size() - 1).intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"feedback@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("GIF Maker - GIF Editor 1.2.3 Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        tap(settings, "Privacy policy");
        host.run(300);
        Activity policy = host.top();
        assertTrue(policy instanceof PrivacyPolicyActivity);
        Host.screenshot(policy, "privacy-policy");
        // text returns null when no view in the tree shows the phrase, so it is found in the
        // policy and gone once back on settings.
        assertTrue(text(policy.getWindow().getDecorView(), "advertising identifier") != null);
        assertTrue(leave(host, R.id.btn_back_privacy) instanceof SettingsActivity);
        assertNull(text(host.top().getWindow().getDecorView(), "advertising identifier"));
    }
}
