package com.pelratra.studio.gifmaker.overlays;

import android.view.View;
import android.widget.RelativeLayout;

import com.pelratra.studio.gifmaker.Host;
import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.effect.EffectCatalog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J24 decorative frames and J23 effects, saved. */
@RunWith(RobolectricTestRunner.class)
public class FrameAndEffectTest {

    private static final int FRAME_5 = 0x1FDF7F;   // raw frame5, a band around its edge

    @Test
    public void decorativeFrameIsSavedAroundThePicture() throws Exception {
        Editor e = new Editor();
        e.tab(3);
        e.tap(R.id.frame_5);
        // The Frame tab's marker moves onto the slot.
        RelativeLayout.LayoutParams marker = (RelativeLayout.LayoutParams) e.view(R.id.frame_check).getLayoutParams();
        assertEquals(e.view(R.id.frame_5).getLeft(), marker.leftMargin);
        Host.screenshot(e.activity, "overlays-frame");

        List<BufferedImage> frames = Host.gifFrames(e.save());
        assertEquals(4, frames.size());
        for (int i = 0; i < 4; i++) {
            BufferedImage frame = frames.get(i);
            float[] band = Editor.find(frame, FRAME_5);
            // All round the edge, and nowhere else: the picture keeps its grey inside.
            assertEquals(0, band[3], 0);
            assertEquals(0, band[4], 0);
            assertEquals(159, band[5], 0);
            assertEquals(119, band[6], 0);
            assertTrue(band[0] < 0.3 * 160 * 120);
            int grey = Editor.GREYS[i];
            assertTrue(Editor.find(frame, grey << 16 | grey << 8 | grey)[0] > 0.6 * 160 * 120);
        }
    }

    @Test
    public void effectIsChosenAndSavedWithoutGpu() throws Exception {
        Editor e = new Editor();
        e.tab(2);
        assertEquals(View.VISIBLE, e.view(EffectCatalog.NONE).findViewById(R.id.effect_check).getVisibility());
        e.tap(EffectCatalog.GRAYSCALE);
        // The check mark moves to the effect picked.
        assertEquals(View.VISIBLE, e.view(EffectCatalog.GRAYSCALE).findViewById(R.id.effect_check).getVisibility());
        assertEquals(View.GONE, e.view(EffectCatalog.NONE).findViewById(R.id.effect_check).getVisibility());
        Host.screenshot(e.activity, "overlays-effect");

        // With no GPU the frames are written as they are; grey stays grey through the gray effect.
        List<BufferedImage> frames = Host.gifFrames(e.save());
        assertEquals(4, frames.size());
        for (int i = 0; i < 4; i++) {
            int grey = Editor.GREYS[i];
            assertEquals(160 * 120, Editor.find(frames.get(i), grey << 16 | grey << 8 | grey)[0], 0);
        }
    }
}
