package com.pelratra.studio.gifmaker.overlays;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;

import com.pelratra.studio.gifmaker.Host;
import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.fragment.BottomTabsController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * J25-J27 by touch on the overlay view: a tap selects a sticker and shows its handles, the body
 * drags it, the resize/rotate handle scales and turns it, the remove handle removes it.
 */
@RunWith(RobolectricTestRunner.class)
public class TouchTest {

    private static final int LIME = 0x8FDF1F;      // sticker wow_3, a triangle pointing up
    private static final int REMOVE = 0xDF1F1F;    // ic_handler_remove, top left
    private static final int ROTATE = 0x23DF1F;    // ic_handler_rotate, bottom right
    private static final int HANDLE = 0x1F83DF;    // ic_handler, bottom left
    private static final int EDIT = 0xDFA91F;      // ic_handler_edit, top right (labels only)

    @Test
    public void stickerIsMovedScaledRotatedAndRemovedByItsHandles() throws Exception {
        Editor e = new Editor();
        e.sticker(R.id.sub_btn_add_image_sticker, R.id.sticker_panel_layout, "wow_3");
        View mask = e.view(R.id.mask_content_view);
        float[] s = Editor.find(e.screen(), LIME);
        assertTrue(s[0] > 100);
        assertEquals(0, Editor.find(e.screen(), REMOVE)[0], 0);

        // A tap on it selects it: its handles show, with no edit handle on a sticker.
        e.drag(mask, s[1], s[2], s[1], s[2]);
        Bitmap screen = e.screen();
        float[] remove = Editor.find(screen, REMOVE);
        float[] rotate = Editor.find(screen, ROTATE);
        assertTrue(remove[0] > 0 && rotate[0] > 0 && Editor.find(screen, HANDLE)[0] > 0);
        assertEquals(0, Editor.find(screen, EDIT)[0], 0);
        assertTrue(remove[1] < s[1] && remove[2] < s[2] && rotate[1] > s[1] && rotate[2] > s[2]);

        // Dragging its body moves it.
        e.drag(mask, s[1], s[2], s[1] + 30, s[2] + 10);
        float[] moved = Editor.find(e.screen(), LIME);
        assertEquals(s[1] + 30, moved[1], 1);
        assertEquals(s[2] + 10, moved[2], 1);
        assertEquals(s[0], moved[0], s[0] * 0.05);

        // Dragging the bottom right handle a quarter turn clockwise, 1.5 times as far from the
        // centre, scales it 1.5 times and turns the triangle to point right.
        Bitmap selected = e.screen();
        rotate = Editor.find(selected, ROTATE);
        remove = Editor.find(selected, REMOVE);
        float cx = (rotate[1] + remove[1]) / 2, cy = (rotate[2] + remove[2]) / 2;
        float dx = rotate[1] - cx, dy = rotate[2] - cy;
        e.drag(mask, rotate[1], rotate[2], cx - 1.5f * dy, cy + 1.5f * dx);
        float[] turned = Editor.find(e.screen(), LIME);
        Host.screenshot(e.activity, "overlays-touch");
        assertEquals(2.25 * s[0], turned[0], s[0] * 0.25);
        assertEquals((turned[3] + turned[5]) / 2 - (turned[5] - turned[3]) / 6, turned[1], 2);
        assertEquals((turned[4] + turned[6]) / 2, turned[2], 2);

        // A tap on the remove handle removes it, and the Sticker tab's list empties.
        remove = Editor.find(e.screen(), REMOVE);
        e.drag(mask, remove[1], remove[2], remove[1], remove[2]);
        assertEquals(0, Editor.find(e.screen(), LIME)[0], 0);
        assertEquals(0, ((BottomTabsController.EditorDataProvider) e.activity).getImages(5).size());
        assertEquals(View.VISIBLE, e.view(R.id.btn_add_sticker_fragment).getVisibility());
    }
}
