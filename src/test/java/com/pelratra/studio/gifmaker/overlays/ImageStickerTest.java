/*
 * Puts a picked still image and a picked GIF onto the editor from the Add-image tab, moves the
 * image aside, limits the first row to frames 2 and 3, then saves and checks each of the 4 saved
 * frames by colour.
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

/** J27: a picked image and a picked GIF file as stickers, with a range from the Add-image tab. */
@RunWith(RobolectricTestRunner.class)
public class ImageStickerTest {

    private static final int BLUE = 0x0000FF;      // blue.png
    private static final int YELLOW = 0xFFFF00;    // yc2.gif, frame 0
    private static final int CYAN = 0x00FFFF;      // yc2.gif, frame 1

    @Test
    public void pickedImageAndGifAreSavedInTheirFramesAndRange() throws Exception {
        Editor e = new Editor();
        e.tab(6);
        e.tap(R.id.sub_btn_add_image);
        e.pick();
        float[] s = Editor.find(e.screen(), BLUE);
        assertTrue(s[0] > 100);
        // Moved aside, so that the GIF sticker, placed in the middle too, does not cover it.
        e.drag(e.view(R.id.mask_content_view), s[1], s[2], s[1] - 80, s[2] - 45);
        e.tap(R.id.sub_btn_add_gif);
        e.pick();
        // Dragging the first row's start thumb from frame 0 to frame 2 keeps that row on frames 2
        // and 3 only, which is what the blue check below expects of the image.
        e.range(R.id.scroll_add_image_content, R.id.sticker_item_range_seek_bar, 0, 2);
        Host.screenshot(e.activity, "overlays-image");

        List<BufferedImage> frames = Host.gifFrames(e.save());
        assertEquals(4, frames.size());
        // The drop point in view pixels, mapped into the fitted 160x120 GIF, is where the image's
        // centre must land, within 2 pixels.
        float[] there = e.inGif(s[1] - 80, s[2] - 45);
        for (int i = 0; i < 4; i++) {
            float[] image = Editor.find(frames.get(i), BLUE);
            if (i >= 2) {
                assertEquals(there[0], image[1], 2);
                assertEquals(there[1], image[2], 2);
            } else {
                assertEquals(0, image[0], 0);
            }
            // The unmoved GIF overlay loops its 2 frames, so even frames show yellow and no cyan
            // and odd frames the reverse, always centred at (80, 60).
            float[] gif = Editor.find(frames.get(i), i % 2 == 0 ? YELLOW : CYAN);
            assertTrue(gif[0] > 100);
            assertEquals(0, Editor.find(frames.get(i), i % 2 == 0 ? CYAN : YELLOW)[0], 0);
            assertEquals(80, gif[1], 2);
            assertEquals(60, gif[2], 2);
        }
    }
}
