package com.pelratra.studio.gifmaker.editor;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelratra.studio.gifmaker.Host;
import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.imagepicker.AlbumSelectActivity;
import com.pelratra.studio.gifmaker.imagepicker.model.ImageItem;
import com.pelratra.studio.gifmaker.view.seekbar.RangeSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.pelratra.studio.gifmaker.editor.Editor.BLUE;
import static com.pelratra.studio.gifmaker.editor.Editor.QUAD;
import static com.pelratra.studio.gifmaker.editor.Editor.RED;
import static com.pelratra.studio.gifmaker.editor.Editor.close;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J20: the frame manager reorders, removes and appends frames. */
@RunWith(RobolectricTestRunner.class)
public class EditorFramesTest {

    @Test
    public void dragRemoveAndAddChangeTheSavedFrames() throws Exception {
        Editor.put("magenta.png", "Pictures");
        Editor.put("cyan.png", "Pictures");
        File gif = Editor.put("four.gif", "Download");
        Host host = new Host();
        Activity editor = Editor.share(host, Intent.ACTION_SEND, "image/gif", gif);
        Editor.click(editor, R.id.btn_manager_images);
        host.run(400);
        // Frame 0 held, then dragged onto the last place: 1 2 3 0.
        View first = thumbnails(editor).get(0);
        float x = first.getWidth() / 2f, y = first.getHeight() / 2f, dx = thumbnails(editor).get(3).getLeft();
        host.touch(first, 700, x, y, x + dx / 3, y, x + 2 * dx / 3, y, x + dx, y, x + dx, y);
        host.run(400);
        // Removed: the first (1), then the second (3); two stay, the third remove is refused.
        for (int i : new int[]{0, 1, 1}) {
            thumbnails(editor).get(i).findViewById(R.id.image_item_remove).performClick();
            host.run(400);
        }
        assertEquals(2, thumbnails(editor).size());
        assertEquals(editor.getString(R.string.need_least_one_image), ShadowToast.getTextOfLatestToast());
        // Two images, then the frames of a GIF, picked as the user picks them.
        pick(host, editor, R.id.add_image_manager, "cyan.png", "magenta.png");
        pick(host, editor, R.id.add_gif_manager, "four.gif");
        assertEquals(8, thumbnails(editor).size());
        assertEquals(7, ((SeekBar) editor.findViewById(R.id.seekbar_play_controler)).getMax());
        assertEquals("8 " + editor.getString(R.string.image),
                ((TextView) editor.findViewById(R.id.label_image_manager_text)).getText().toString());
        Host.screenshot(editor, "editor_frames");

        Editor.Gif saved = Editor.save(host, editor);
        assertEquals(8, saved.frames.size());
        assertTrue(close(saved.pixel(0, 5, 5), BLUE));
        assertTrue(close(saved.pixel(1, 5, 5), RED));
        assertEquals(300, (int) saved.delays.get(0));
        assertEquals(100, (int) saved.delays.get(1));
        // Appended frames take frame 0's delay and are fitted into 40x30, centred.
        assertTrue(close(saved.pixel(2, 20, 15), 0x00FFFF));
        assertEquals(0, saved.pixel(2, 1, 15) >>> 24);
        assertTrue(close(saved.pixel(3, 20, 15), 0xFF00FF));
        assertEquals(0, saved.pixel(3, 20, 1) >>> 24);
        for (int k = 0; k < 4; k++) assertTrue(close(saved.pixel(4 + k, 5, 5), QUAD[k]));
        for (int i = 2; i < 8; i++) assertEquals(300, (int) saved.delays.get(i));
    }

    /**
     * Frames added while the Label tab lists a label: the loader's new frame count reaches it
     * safely, and the label's range bar then spans the new frames.
     */
    @Test
    public void framesAddWhileTheLabelTabIsOpen() throws Exception {
        Editor.put("cyan.png", "Pictures");
        Host host = new Host();
        Activity editor = Editor.share(host, Intent.ACTION_SEND, "image/gif", Editor.put("four.gif", "Download"));
        ((TabLayout) editor.findViewById(R.id.tab_button_bottom_gif)).getTabAt(4).select();
        host.run(300);
        Host.screenshot(editor, "editor_label_tab"); // the pager's page scroll ends as the screen is drawn
        Editor.click(editor, R.id.btn_add_label);
        host.run(500);
        ((EditText) editor.findViewById(R.id.text_preview)).setText("Hi");
        Editor.click(editor, R.id.btn_label_editor_done);
        host.run(500);
        Editor.click(editor, R.id.btn_manager_images);
        host.run(400);
        pick(host, editor, R.id.add_image_manager, "cyan.png");
        assertEquals(5, thumbnails(editor).size());
        assertEquals(4, ((SeekBar) editor.findViewById(R.id.seekbar_play_controler)).getMax());
        ViewGroup labels = editor.findViewById(R.id.scroll_label_content);
        assertEquals(4, ((RangeSeekBar) labels.getChildAt(0).findViewById(R.id.label_item_range_seek_bar)).getAbsoluteMaxValue());
        editor.finish(); // its listeners hear no later test
        host.run(100);
    }

    /** Taps button in the manager and picks the named files in the album picker it opens. */
    private static void pick(Host host, Activity editor, int button, String... names) {
        Editor.click(editor, button);
        host.run(1500);
        Activity picker = host.top();
        assertTrue(picker instanceof AlbumSelectActivity);
        GridView grid = picker.findViewById(R.id.grid_view_album_select);
        for (String name : names) {
            for (int i = 0; i < grid.getCount(); i++) {
                if (((ImageItem) grid.getItemAtPosition(i)).path.endsWith("/" + name)) {
                    grid.performItemClick(grid.getChildAt(i), i, grid.getItemIdAtPosition(i));
                }
            }
        }
        Editor.click(picker, R.id.btn_done_select_activity);
        Editor.loaded(host, editor);
        assertTrue(host.top() == editor);
    }

    /** The thumbnails in the manager, left to right and top to bottom. */
    private static List<View> thumbnails(Activity editor) {
        ViewGroup grid = editor.findViewById(R.id.button_control_layout);
        List<View> thumbs = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) thumbs.add(grid.getChildAt(i));
        thumbs.sort((a, b) -> a.getTop() != b.getTop() ? a.getTop() - b.getTop() : a.getLeft() - b.getLeft());
        return thumbs;
    }
}
