/*
 * Adds stickers from the static and GIF sticker panels, saves, and checks the saved 160x120 frames
 * by colour. One test checks that a moved static sticker lands at the mapped drop point and only
 * in its range. The other checks that a GIF sticker advances one of its own frames per saved
 * frame.
 */
package com.pelratra.studio.gifmaker.overlays;

import com.pelratra.studio.gifmaker.Host;
import com.pelratra.studio.gifmaker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J26: stickers from the static and GIF sticker panels, in the saved GIF. */
@RunWith(RobolectricTestRunner.class)
public class StickerTest {

    private static final int LIME = 0x8FDF1F;      // sticker wow_3
    private static final int RED = 0xDF1F1F;       // the moving square of GIF sticker gif_cute_cat_girl_0

    @Test
    public void staticStickerIsSavedWhereMovedAndInItsRange() throws Exception {
        Editor e = new Editor();
        e.sticker(R.id.sub_btn_add_image_sticker, R.id.sticker_panel_layout, "wow_3");
        float[] s = Editor.find(e.screen(), LIME);
        assertTrue(s[0] > 100);
        e.drag(e.view(R.id.mask_content_view), s[1], s[2], s[1] + 50, s[2] + 20);
        // The end thumb is dragged from frame 3 to frame 1, so the sticker covers frames 0 and 1
        // only.
        e.range(R.id.scroll_sticker_content, R.id.sticker_item_range_seek_bar, 3, 1);
        Host.screenshot(e.activity, "overlays-sticker");

        List<BufferedImage> frames = Host.gifFrames(e.save());
        assertEquals(4, frames.size());
        float[] there = e.inGif(s[1] + 50, s[2] + 20);
        for (int i = 0; i < 4; i++) {
            float[] sticker = Editor.find(frames.get(i), LIME);
            // Frames 0 and 1 must show the sticker centred at the mapped drop point, within 2
            // pixels; frames 2 and 3 must have no lime at all.
            if (i <= 1) {
                assertTrue(sticker[0] > 100);
                assertEquals(there[0], sticker[1], 2);
                assertEquals(there[1], sticker[2], 2);
            } else {
                assertEquals(0, sticker[0], 0);
            }
        }
    }

    @Test
    public void gifStickerIsSavedInStepWithTheGifFrames() throws Exception {
        Editor e = new Editor();
        e.sticker(R.id.sub_btn_add_gif_sticker, R.id.sub_sticker_panel_layout, "gif_cute_cat_girl_0");
        Host.screenshot(e.activity, "overlays-gif-sticker");

        List<BufferedImage> frames = Host.gifFrames(e.save());
        assertEquals(4, frames.size());
        // Its red square, 45 of 96 px wide, moves right by 12 px a frame: frame i shows its frame i.
        float[] first = Editor.find(frames.get(0), RED);
        assertTrue(first[0] > 50);
        // The square's measured width rescales its 12 px shift per frame into saved pixels: a 15
        // px wide square gives 12 * 15 / 45 = 4 px per frame.
        float step = 12 * (first[5] - first[3] + 1) / 45;
        for (int i = 1; i < 4; i++) {
            // The left edge of frame i must lie i steps right of frame 0, within 1.5 pixels.
            assertEquals(i * step, Editor.find(frames.get(i), RED)[3] - first[3], 1.5);
        }
    }
}
