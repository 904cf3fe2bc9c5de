package com.pelratra.studio.gifmaker.editor;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelratra.studio.gifmaker.Host;
import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.activities.GifActivity;
import com.pelratra.studio.gifmaker.activities.MainActivity;
import com.pelratra.studio.gifmaker.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.pelratra.studio.gifmaker.editor.Editor.QUAD;
import static com.pelratra.studio.gifmaker.editor.Editor.close;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J16, J18, J28: a GIF or images shared into the editor, or a GIF edited from the main screen,
 * open, play and are saved as they came; Back asks first; a bad file is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorSaveTest {

    @Test
    public void sharedGifPlaysLoopAndPingPongAndSavesUnchanged() throws Exception {
        File gif = Editor.put("four.gif", "Download");
        Host host = new Host();
        Activity editor = Editor.share(host, Intent.ACTION_SEND, "image/gif", gif);
        assertTrue(editor instanceof GifActivity);
        Host.screenshot(editor, "editor_opened");
        SeekBar seek = editor.findViewById(R.id.seekbar_play_controler);
        assertEquals(3, seek.getMax());
        assertTrue(steps(host, seek).contains("3>0"));
        // Paused and played again; then a seek two frames on, and the play goes on from there.
        Editor.click(editor, R.id.btn_play_gif);
        assertTrue(steps(host, seek).isEmpty());
        Editor.click(editor, R.id.btn_play_gif);
        int frame = (seek.getProgress() + 2) % 4;
        float x = seek.getPaddingLeft() + (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight()) * frame / 3f;
        float from = x < seek.getWidth() / 2f ? x + 40 : x - 40;
        host.touch(seek, 0, from, 5, (3 * from + x) / 4, 5, (from + x) / 2, 5, x, 5, x, 5);
        assertEquals((frame + 1) % 4, seek.getProgress());
        Editor.click(editor, R.id.btn_repeat_mode);
        List<String> pingPong = steps(host, seek);
        assertTrue(pingPong.toString(), pingPong.contains("3>2") && pingPong.contains("1>0") && !pingPong.contains("3>0"));
        Editor.click(editor, R.id.btn_forward_mode);

        Editor.Gif saved = Editor.save(host, editor);
        // Written to the save folder under the time's name, and added to the gallery.
        File file = Editor.saved();
        assertTrue(file.getName().matches("videotogif_\\d{4}(\\.\\d\\d){2}_\\d\\d(\\.\\d\\d){2}\\.gif"));
        try (Cursor row = host.app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, "_data = ?", new String[]{file.getPath()}, null)) {
            assertEquals(1, row.getCount());
        }
        assertEquals(40, saved.width);
        assertEquals(30, saved.height);
        assertEquals(4, saved.frames.size());
        for (int k = 0; k < 4; k++) {
            assertEquals(100 * (k + 1), (int) saved.delays.get(k));
            assertTrue(close(saved.pixel(k, 5, 5), QUAD[k]));
            assertTrue(close(saved.pixel(k, 35, 5), QUAD[(k + 1) % 4]));
            assertTrue(close(saved.pixel(k, 5, 25), QUAD[(k + 2) % 4]));
            assertTrue(close(saved.pixel(k, 35, 25), QUAD[(k + 3) % 4]));
        }
    }

    @Test
    public void editFromMainScreenThenBackAsksCancelBackOrSave() throws Exception {
        Editor.put("four.gif", "Download");
        Host host = new Host();
        Activity main = host.launch(new Intent(host.app, MainActivity.class));
        host.run(1500);
        ((TabLayout) main.findViewById(R.id.main_tablayout)).getTabAt(2).select();
        host.run(500);
        Host.screenshot(main, "editor_from_main"); // the pager's page scroll ends as the screen is drawn
        // The one GIF of "Other GIF" tapped, then Edit in its preview.
        host.touch(Host.find(main.getWindow().getDecorView(), GridView.class, View::isShown).getChildAt(0), 50, 10, 10, 10, 10);
        GifActivity editor = edit(host, main);
        assertEquals(251, editor.getIntent().getIntExtra("mode", -1));
        // Cancel stays, Back leaves without a file, Save asks the size and saves.
        assertEquals(editor, back(host, editor, R.id.btn_custom_dialog_1));
        assertTrue(back(host, editor, R.id.btn_custom_dialog_2) == main);
        assertEquals(0, new File(AppUtils.saveFolder).list((dir, name) -> name.endsWith(".gif")).length);
        editor = edit(host, main);
        back(host, editor, R.id.btn_custom_dialog_3);
        assertEquals(4, Editor.saveWith(host, editor, ShadowDialog.getLatestDialog()).frames.size());
        assertTrue(host.top() == main);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        main.finish(); // its listeners hear no later test
        host.run(100);
    }

    @Test
    public void badFilesShowDecodeFailAndClose() throws Exception {
        File broken = new File(Host.storage(), "Download/broken.gif");
        broken.getParentFile().mkdirs();
        Files.write(broken.toPath(), "not a GIF".getBytes());
        Host host = new Host();
        Intent lost = new Intent(Intent.ACTION_SEND).setType("image/gif").setPackage(host.app.getPackageName())
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/999"));
        // One file shared is read as a GIF: a broken GIF, and a Uri that leads to no file.
        for (int i = 0; i < 2; i++) {
            Activity editor = i == 0 ? Editor.share(host, Intent.ACTION_EDIT, "image/gif", broken) : host.launch(lost);
            host.run(1000);
            assertTrue(editor.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
            assertEquals(editor.getString(R.string.decode_fail), ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
    }

    @Test
    public void sharedImagesOpenAsFrames() throws Exception {
        Editor.put("magenta.png", "Pictures");
        Editor.put("cyan.png", "Pictures");
        Host host = new Host();
        // A gallery app shares the media store's Uris of the two images.
        ArrayList<Uri> images = new ArrayList<>();
        try (Cursor rows = host.app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id"}, null, null, "_data")) {
            while (rows.moveToNext()) {
                images.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.getLong(0)));
            }
        }
        Activity editor = host.launch(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .setPackage(host.app.getPackageName()).putParcelableArrayListExtra(Intent.EXTRA_STREAM, images));
        Editor.loaded(host, editor);
        // Saved at a smaller size, in high quality.
        Editor.click(editor, R.id.btn_save);
        host.run(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.option_re_size).performClick();
        dialog.findViewById(R.id.option_high_quality).performClick();
        host.run(100);
        SeekBar size = dialog.findViewById(R.id.seekbar_re_size);
        host.touch(size, 0, size.getWidth() * 0.45f, 5, size.getWidth() * 0.45f, 5);
        String chosen = ((TextView) dialog.findViewById(R.id.re_size_text_view)).getText().toString();
        Editor.Gif saved = Editor.saveWith(host, editor, dialog);
        // The frame box is the largest image (60x30); each image is fitted into it and shown 200 ms.
        assertEquals(saved.width + "x" + saved.height, chosen);
        assertTrue(chosen, saved.width >= 27 && saved.width <= 33 && saved.height == saved.width / 2);
        assertEquals(2, saved.frames.size());
        assertEquals(Arrays.asList(200, 200), saved.delays);
        assertTrue(close(saved.pixel(0, saved.width / 2, saved.height / 2), 0x00FFFF));
        assertEquals(0, saved.pixel(0, 2, saved.height / 2) >>> 24);
        assertTrue(close(saved.pixel(1, 2, saved.height / 2), 0xFF00FF));
    }

    private static GifActivity edit(Host host, Activity main) {
        main.findViewById(R.id.btn_item_edit).performClick();
        host.run(500);
        assertTrue(host.top() instanceof GifActivity);
        Editor.loaded(host, host.top());
        return (GifActivity) host.top();
    }

    /** Back in the editor, then the leave dialog's button: the activity on top afterwards. */
    private static Activity back(Host host, Activity editor, int button) {
        editor.onBackPressed();
        host.run(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(editor.getString(R.string.save_change_before_back),
                ((TextView) dialog.findViewById(R.id.custom_dialog_message)).getText().toString());
        dialog.findViewById(button).performClick();
        host.run(500);
        return host.top();
    }

    /** The Play tab's seek bar positions over 2.5 s of play, as "from>to" steps. */
    private static List<String> steps(Host host, SeekBar seek) {
        List<String> steps = new ArrayList<>();
        int last = seek.getProgress();
        for (int t = 0; t < 2500; t += 50) {
            host.run(50);
            if (seek.getProgress() != last) steps.add(last + ">" + (last = seek.getProgress()));
        }
        return steps;
    }
}
