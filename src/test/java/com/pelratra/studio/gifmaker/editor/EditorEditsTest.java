package com.pelratra.studio.gifmaker.editor;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.SeekBar;

import com.pelratra.studio.gifmaker.Host;
import com.pelratra.studio.gifmaker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static com.pelratra.studio.gifmaker.editor.Editor.QUAD;
import static com.pelratra.studio.gifmaker.editor.Editor.close;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J19, J21, J22: the Speed tab, the Adjust panel and background removal change the saved GIF. */
@RunWith(RobolectricTestRunner.class)
public class EditorEditsTest {

    private Activity open(Host host) throws Exception {
        return Editor.share(host, Intent.ACTION_EDIT, "image/gif", Editor.put("four.gif", "Download"));
    }

    @Test
    public void speedTabGivesEveryFrameOneDelay() throws Exception {
        Host host = new Host();
        Activity editor = open(host);
        ((TabLayout) editor.findViewById(R.id.tab_button_bottom_gif)).getTabAt(1).select();
        host.run(300);
        Host.screenshot(editor, "editor_speed_tab"); // the pager's page scroll ends as the screen is drawn
        SeekBar speed = editor.findViewById(R.id.seek_bar_speed);
        assertEquals(900, speed.getProgress());
        host.touch(speed, 50, speed.getWidth() * 0.75f, speed.getHeight() / 2f,
                speed.getWidth() * 0.75f, speed.getHeight() / 2f);
        int delay = 1000 - speed.getProgress();
        assertTrue(String.valueOf(delay), delay > 200 && delay < 400);
        Host.screenshot(editor, "editor_speed");
        Editor.Gif saved = Editor.save(host, editor);
        assertEquals(4, saved.frames.size());
        for (int ms : saved.delays) assertEquals((delay + 5) / 10 * 10, ms);
    }

    @Test
    public void adjustCropsSquareRotatesAndFlips() throws Exception {
        Host host = new Host();
        Activity editor = open(host);
        Editor.click(editor, R.id.btn_adjustment);
        host.run(400);
        // A turn and a flip undone by Reset; then 1:1, a quarter turn and Flip H.
        for (int id : new int[]{R.id.btn_adjustment_rotate, R.id.btn_adjustment_flip_vertical, R.id.btn_adjustment_reset,
                R.id.btn_adjustment_ratio, R.id.btn_ration_1_1, R.id.btn_adjustment_rotate, R.id.btn_adjustment_flip_horizontal}) {
            Editor.click(editor, id);
            host.run(100);
        }
        Host.screenshot(editor, "editor_adjust");
        Editor.click(editor, R.id.adjustment_btn_apply);
        host.run(400);
        Editor.Gif saved = Editor.save(host, editor);
        assertEquals(4, saved.frames.size());
        assertTrue(Math.abs(saved.width - saved.height) <= 1 && saved.width >= 29 && saved.width <= 31);
        // Turned a quarter clockwise, then mirrored left to right: the old top-left stays, the old
        // top-right is bottom-left.
        int w = saved.width, h = saved.height;
        for (int k = 0; k < 4; k++) {
            assertTrue(close(saved.pixel(k, 5, 5), QUAD[k]));
            assertTrue(close(saved.pixel(k, w - 5, 5), QUAD[(k + 2) % 4]));
            assertTrue(close(saved.pixel(k, 5, h - 5), QUAD[(k + 1) % 4]));
            assertTrue(close(saved.pixel(k, w - 5, h - 5), QUAD[(k + 3) % 4]));
        }
    }

    @Test
    public void brushStrokesBecomeTransparentInEveryFrame() throws Exception {
        Host host = new Host();
        Activity editor = open(host);
        Editor.click(editor, R.id.btn_remove_bg);
        host.run(400);
        View brush = editor.findViewById(R.id.remove_bg_view);
        // The 40x30 picture is fitted and centred in the view: its pixel (x, y) is at
        // (left + x * scale, top + y * scale).
        float scale = Math.min(brush.getWidth() / 40f, brush.getHeight() / 30f);
        float left = (brush.getWidth() - 40 * scale) / 2, top = (brush.getHeight() - 30 * scale) / 2;
        SeekBar size = editor.findViewById(R.id.remove_seek_bar_size);
        host.touch(size, 50, size.getWidth() - 1, size.getHeight() / 2f, size.getWidth() - 1, size.getHeight() / 2f);
        // The widest brush: erased and cleared, erased along the top and the bottom, then the top's
        // left part restored.
        stroke(host, brush, left, top, scale, 20, 40);
        Editor.click(editor, R.id.btn_clear_all_remove_bg);
        stroke(host, brush, left, top, scale, 4, 40);
        stroke(host, brush, left, top, scale, 26, 40);
        Editor.click(editor, R.id.btn_delete_remove_bg);
        stroke(host, brush, left, top, scale, 4, 14);
        Host.screenshot(editor, "editor_remove_bg");
        Editor.click(editor, R.id.remove_bg_apply);
        host.run(300);
        Editor.Gif saved = Editor.save(host, editor);
        for (int k = 0; k < 4; k++) {
            assertEquals(0, saved.pixel(k, 30, 4) >>> 24);
            assertEquals(0, saved.pixel(k, 20, 27) >>> 24);
            assertTrue(close(saved.pixel(k, 4, 4), QUAD[k]));
            assertTrue(close(saved.pixel(k, 5, 13), QUAD[k]));
            assertTrue(close(saved.pixel(k, 35, 17), QUAD[(k + 3) % 4]));
        }
    }

    /**
     * The brush opened again shows the parts removed before, also for a picture of the brush
     * view's own width, and applying it again keeps them removed.
     */
    @Test
    public void removedPartsStayWhenTheBrushIsOpenedAgain() throws Exception {
        File file = new File(Host.storage(), "Download/wide.gif");
        file.getParentFile().mkdirs();
        BufferedImage red = new BufferedImage(320, 40, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 320; x++) for (int y = 0; y < 40; y++) red.setRGB(x, y, 0xFF0000);
        ImageIO.write(red, "gif", file);
        Host host = new Host();
        Activity editor = Editor.share(host, Intent.ACTION_SEND, "image/gif", file);
        Editor.click(editor, R.id.btn_remove_bg);
        host.run(400);
        View brush = editor.findViewById(R.id.remove_bg_view);
        // The picture is shown at its own size: the brush's mask and the frame are both 320x40.
        assertEquals(320, brush.getWidth());
        float top = (brush.getHeight() - 40) / 2f;
        stroke(host, brush, 0, top, 1, 20, 100);
        Editor.click(editor, R.id.remove_bg_apply);
        host.run(300);
        Editor.click(editor, R.id.btn_remove_bg);
        host.run(400);
        Editor.click(editor, R.id.remove_bg_apply);
        host.run(300);
        Editor.Gif saved = Editor.save(host, editor);
        assertEquals(0, saved.pixel(0, 50, 20) >>> 24);
        assertTrue(close(saved.pixel(0, 250, 20), Editor.RED));
    }

    /** A stroke along row y of the picture from its left edge to column end. */
    private static void stroke(Host host, View brush, float left, float top, float scale, int y, int end) {
        float[] xy = new float[end + 2];
        for (int x = 0; x <= end; x += 2) {
            xy[x] = left + x * scale;
            xy[x + 1] = top + y * scale;
        }
        host.touch(brush, 0, xy);
    }
}
