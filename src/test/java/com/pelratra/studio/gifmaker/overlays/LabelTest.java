/*
 * Drives the label editor as a user would, typing text and choosing a colour, alpha and font, then
 * places, moves and frame-limits the label and edits it again. The first test checks the saved GIF
 * by colour. The second reads the stored LabelOverlay through the activity's EditorDataProvider
 * and reaches the edit handle by tapping on the screen.
 */
package com.pelratra.studio.gifmaker.overlays;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.pelratra.studio.gifmaker.Host;
import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.fragment.BottomTabsController;
import com.pelratra.studio.gifmaker.labeleditor.EditItem;
import com.pelratra.studio.gifmaker.model.item.LabelOverlay;
import com.pelratra.studio.gifmaker.view.dialog.ColorPickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** J25: labels typed in the label editor, put on the GIF, moved, edited and limited to frames. */
@RunWith(RobolectricTestRunner.class)
public class LabelTest {

    private static final int RED = 0xF44336;       // color_picker_03
    private static final int EDIT = 0xDFA91F;      // ic_handler_edit, top right of a selected label

    /** Types the text and picks the preset colour, alpha and font in the open label editor. */
    static void type(Editor e, String text, int colorId, int alpha, int styleId) {
        ((EditText) e.view(R.id.text_preview)).setText(text);
        // A colorId of 0 skips the preset tap, so a colour already chosen, such as one from the
        // picker dialog, is kept; the second test relies on this.
        if (colorId != 0) {
            e.tap(colorId);
        }
        ((SeekBar) e.view(R.id.alpha_seekBar)).setProgress(alpha);
        e.tap(styleId);
    }

    @Test
    public void labelTypedInEditorIsSavedWhereMovedAndInItsRange() throws Exception {
        Editor e = new Editor();
        e.tab(4);
        e.tap(R.id.btn_add_label);
        // Red preset, full alpha 255 and font style 05; the RED search below finds the text by
        // that preset's colour.
        type(e, "HI", R.id.color_picker_03, 255, R.id.tv_style_05);
        e.tap(R.id.btn_label_editor_done);
        float[] s = Editor.find(e.screen(), RED);
        assertTrue(s[0] > 50);
        e.drag(e.view(R.id.mask_content_view), s[1], s[2], s[1] - 60, s[2] - 40);
        // The start thumb goes from frame 0 to 1 and then the end thumb from 3 to 2, so the label
        // covers frames 1 and 2 only, which the saved-frame check expects.
        e.range(R.id.scroll_label_content, R.id.label_item_range_seek_bar, 0, 1);
        e.range(R.id.scroll_label_content, R.id.label_item_range_seek_bar, 3, 2);
        Host.screenshot(e.activity, "overlays-label");

        List<BufferedImage> frames = Host.gifFrames(e.save());
        assertEquals(4, frames.size());
        float[] there = e.inGif(s[1] - 60, s[2] - 40);
        for (int i = 0; i < 4; i++) {
            float[] label = Editor.find(frames.get(i), RED);
            // Only frames 1 and 2 hold red, centred where the drag put it, within 3 GIF pixels;
            // every other frame must have none.
            if (i == 1 || i == 2) {
                assertTrue(label[0] > 20);
                assertEquals(there[0], label[1], 3);
                assertEquals(there[1], label[2], 3);
            } else {
                assertEquals(0, label[0], 0);
            }
        }
    }

    @Test
    public void editorTakesCustomColourAlphaFontAndEditHandleReopensIt() throws Exception {
        Editor e = new Editor();
        e.tab(4);
        e.tap(R.id.btn_add_label);
        assertEquals(View.VISIBLE, e.view(R.id.layout_label_editor_main).getVisibility());
        ((EditText) e.view(R.id.text_preview)).setText("A");
        // The last colour opens the colour picker: pure blue.
        e.tap(R.id.color_picker_18);
        // Hue 240 with saturation and value at 100 give opaque pure blue, which is stored below as
        // textColor 0xFF0000FF.
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker instanceof ColorPickerDialog && picker.isShowing());
        ((SeekBar) picker.findViewById(R.id.color_picker_hue)).setProgress(240);
        ((SeekBar) picker.findViewById(R.id.color_picker_saturation)).setProgress(100);
        ((SeekBar) picker.findViewById(R.id.color_picker_value)).setProgress(100);
        picker.findViewById(R.id.color_picker_ok).performClick();
        // A colorId of 0 keeps the picked blue; alpha 128 and style 07 come back below as alpha
        // 128 and fontIndex 7.
        type(e, "A", 0, 128, R.id.tv_style_07);
        e.tap(R.id.btn_label_editor_done);
        assertEquals(View.GONE, e.view(R.id.layout_label_editor_main).getVisibility());

        // getImages(4) gives the Label tab's items; position 4 is the Label tab, as in Editor.tab.
        List<EditItem> labels = ((BottomTabsController.EditorDataProvider) e.activity).getImages(4);
        assertEquals(1, labels.size());
        LabelOverlay label = (LabelOverlay) labels.get(0);
        assertEquals("A", label.text);
        assertEquals(0xFF0000FF, label.textColor);
        assertEquals(128, label.alpha);
        assertEquals(7, label.fontIndex);

        // Tapped, the label shows its edit handle, which opens the editor on it again.
        View mask = e.view(R.id.mask_content_view);
        float[] s = Editor.find(e.screen(), 0x0000FF);
        // A drag that starts and ends at the same point works as a tap, and it selects the label
        // so that its handles are drawn.
        e.drag(mask, s[1], s[2], s[1], s[2]);
        float[] edit = Editor.find(e.screen(), EDIT);
        // The edit handle must lie to the right of and above the label's centre.
        assertTrue(edit[0] > 0 && edit[1] > s[1] && edit[2] < s[2]);
        e.drag(mask, edit[1], edit[2], edit[1], edit[2]);
        assertEquals(View.VISIBLE, e.view(R.id.layout_label_editor_main).getVisibility());
        assertEquals("A", ((EditText) e.view(R.id.text_preview)).getText().toString());
        assertEquals(128, ((SeekBar) e.view(R.id.alpha_seekBar)).getProgress());
        ((EditText) e.view(R.id.text_preview)).setText("AB");
        e.tap(R.id.btn_label_editor_done);
        labels = ((BottomTabsController.EditorDataProvider) e.activity).getImages(4);
        assertEquals(1, labels.size());
        // Editing changes the same LabelOverlay object in place rather than adding a second one.
        assertSame(label, labels.get(0));
        assertEquals("AB", label.text);
        assertEquals(0xFF0000FF, label.textColor);

        // An edit closed with Back leaves the label as it was; Add text then adds a new one.
        edit = Editor.find(e.screen(), EDIT);
        e.drag(mask, edit[1], edit[2], edit[1], edit[2]);
        // Back closes the reopened editor without applying it, so the text is still "AB" after a
        // new label "C" is added.
        e.activity.onBackPressed();
        e.host.run(300);
        e.tap(R.id.btn_add_label);
        ((EditText) e.view(R.id.text_preview)).setText("C");
        e.tap(R.id.btn_label_editor_done);
        labels = ((BottomTabsController.EditorDataProvider) e.activity).getImages(4);
        assertEquals(2, labels.size());
        assertEquals("AB", label.text);
    }
}
