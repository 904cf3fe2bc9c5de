package com.pelratra.studio.gifmaker.overlays;

import android.view.View;

import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.fragment.BottomTabsController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules the overlays rest on: frame ranges in the preview, and GIF stickers in step. */
@RunWith(RobolectricTestRunner.class)
public class OverlayRulesTest {

    private static final int LIME = 0x8FDF1F;      // sticker wow_3
    private static final int RED = 0xDF1F1F;       // the moving square of GIF sticker gif_cute_cat_girl_0
    private static final int REMOVE = 0xDF1F1F;    // ic_handler_remove, shown while selected

    /** Drags the Play tab's seek bar to the frame. */
    static void seek(Editor e, int frame) {
        e.tab(0);
        View bar = e.view(R.id.seekbar_play_controler);
        float from = bar.getPaddingLeft(), to = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * frame / 3f;
        e.drag(bar, from, bar.getHeight() / 2f, from + 20, bar.getHeight() / 2f);
        e.drag(bar, from + 20, bar.getHeight() / 2f, to, bar.getHeight() / 2f);
    }

    @Test
    public void stickerOutsideItsRangeIsNeitherShownNorTouched() throws Exception {
        Editor e = new Editor();
        e.sticker(R.id.sub_btn_add_image_sticker, R.id.sticker_panel_layout, "wow_3");
        e.range(R.id.scroll_sticker_content, R.id.sticker_item_range_seek_bar, 3, 1);
        // The thumb shows the range's end frame, where the sticker is.
        assertEquals(1, ((BottomTabsController.EditorDataProvider) e.activity).getCurrentPosition());
        float[] s = Editor.find(e.screen(), LIME);
        assertTrue(s[0] > 100);

        seek(e, 3);
        assertEquals(3, ((BottomTabsController.EditorDataProvider) e.activity).getCurrentPosition());
        assertEquals(0, Editor.find(e.screen(), LIME)[0], 0);
        View mask = e.view(R.id.mask_content_view);
        e.drag(mask, s[1], s[2], s[1] + 30, s[2]);

        seek(e, 1);
        float[] back = Editor.find(e.screen(), LIME);
        assertEquals(s[1], back[1], 1);
        assertEquals(0, Editor.find(e.screen(), REMOVE)[0], 0);
    }
    @Test
    public void gifStickerShowsTheFrameOfTheGifFrameShown() throws Exception {
        Editor e = new Editor();
        e.sticker(R.id.sub_btn_add_gif_sticker, R.id.sub_sticker_panel_layout, "gif_cute_cat_girl_0");
        seek(e, 0);
        // Its red square moves right by 12 of 96 px a frame, and is 45 px wide.
        float[] first = Editor.find(e.screen(), RED);
        float step = 12 * (first[5] - first[3] + 1) / 45;
        for (int frame = 1; frame <= 3; frame++) {
            seek(e, frame);
            assertEquals(frame * step, Editor.find(e.screen(), RED)[3] - first[3], 1.5);
        }
        // Played and paused, it shows the frame the player stopped at.
        e.tap(R.id.btn_play_gif);
        e.host.run(250);
        e.tap(R.id.btn_play_gif);
        int shown = ((BottomTabsController.EditorDataProvider) e.activity).getCurrentPosition();
        assertEquals(shown * step, Editor.find(e.screen(), RED)[3] - first[3], 1.5);
    }
}
