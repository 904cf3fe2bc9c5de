package com.pelratra.studio.gifmaker.editor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import com.pelratra.studio.gifmaker.Host;
import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.encoder.GifEncoder;
import com.pelratra.studio.gifmaker.frame.FrameSequence;
import com.pelratra.studio.gifmaker.util.AppUtils;
import com.pelratra.studio.gifmaker.view.crop.CropGifItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import static com.pelratra.studio.gifmaker.editor.Editor.QUAD;
import static com.pelratra.studio.gifmaker.editor.Editor.close;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules the editor's jobs rest on: frame transforms, the native encoder, ping-pong saving. */
@RunWith(RobolectricTestRunner.class)
public class EditorRulesTest {

    /**
     * Every rotation and flip of the Adjust panel's crop view, with its 1:1 crop: the frame the
     * editor plays and saves holds what the preview showed inside the crop, and a pixel removed
     * by the background brush is transparent wherever it lands.
     */
    @Test
    public void framesAreReadAsTheCropPreviewShowsThem() {
        AppUtils.initSettings(RuntimeEnvironment.getApplication());
        int[] colors = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00, 0xFF00FFFF, 0xFFFF00FF, 0xFFFFFFFF, 0xFF808080};
        Bitmap source = Bitmap.createBitmap(colors, 4, 2, Bitmap.Config.ARGB_8888);
        FrameSequence sequence = new FrameSequence(null);
        sequence.addFrame(source, 100);
        int[] mask = new int[8];
        Arrays.fill(mask, -1);
        mask[0] = 0;
        sequence.setTransparencyMask(mask);
        CropGifItemView preview = new CropGifItemView(RuntimeEnvironment.getApplication());
        preview.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        preview.layout(0, 0, 400, 400);
        preview.setImageBitmap(source);
        for (int turns = 0; turns < 4; turns++) {
            for (int flips = 0; flips < 4; flips++) {
                preview.reset();
                preview.setRatio(101);
                for (int t = 0; t < turns; t++) preview.rotateClockwise();
                if ((flips & 1) != 0) preview.flipHorizontal();
                if ((flips & 2) != 0) preview.flipVertical();
                Rect crop = preview.getFinalRect();
                sequence.setCropAdjustment(crop, preview.getFlipHorizontal(), preview.getFlipVertical(), preview.getRotate());
                assertEquals(2, sequence.getWidth());
                assertEquals(2, sequence.getHeight());
                int[] frame = sequence.getFramePixels(0);
                Bitmap shown = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
                preview.draw(new Canvas(shown));
                // The turned 4x2 (or 2x4) image is drawn 100 px a pixel, centred in the view.
                int left = turns % 2 == 0 ? 0 : 100, top = turns % 2 == 0 ? 100 : 0;
                for (int y = crop.top; y < crop.bottom; y++) {
                    for (int x = crop.left; x < crop.right; x++) {
                        int seen = shown.getPixel(left + 100 * x + 50, top + 100 * y + 50);
                        int read = frame[(y - crop.top) * 2 + x - crop.left];
                        assertTrue(turns + "/" + flips, close(seen, colors[0]) ? read == 0 : close(read, seen) && read >>> 24 == 0xFF);
                    }
                }
            }
        }
    }

    /** A cleared sequence (the editor clears its own as it closes) takes and shows frames again. */
    @Test
    public void clearedSequenceShowsNewFrames() {
        AppUtils.initSettings(RuntimeEnvironment.getApplication());
        FrameSequence sequence = new FrameSequence(null);
        sequence.addFrame(Bitmap.createBitmap(new int[]{0xFFFF0000, 0xFFFF0000}, 2, 1, Bitmap.Config.ARGB_8888), 100);
        sequence.getFramePreview(0);
        sequence.renderPreview(false);
        sequence.clear();
        sequence.addFrame(Bitmap.createBitmap(new int[]{0xFF0000FF, 0xFF0000FF}, 2, 1, Bitmap.Config.ARGB_8888), 100);
        assertEquals(0xFF0000FF, sequence.getFramePreview(0).getPixel(1, 0));
        assertEquals(0xFF0000FF, sequence.renderPreview(false).getPixel(1, 0));
    }

    /**
     * The native encoder: a frame of more than 256 colours gets a close palette, one of few
     * colours keeps them exactly; transparency 0 makes only alpha-0 pixels transparent (black
     * stays black), -1 makes none; closing a file never opened does nothing.
     */
    @Test
    public void encoderKeepsColoursAndTransparency() throws Exception {
        new GifEncoder().close();
        File file = new File(Host.storage(), "encoded.gif");
        int[] many = new int[20 * 20], few = new int[20 * 20], clear = new int[20 * 20];
        for (int i = 0; i < many.length; i++) {
            int x = i % 20, y = i / 20;
            many[i] = 0xFF000000 | (x * 13) << 16 | (y * 13) << 8 | (x + y) * 6;
            few[i] = QUAD[(x / 5 + y / 5) % 4] | 0xFF000000;
            clear[i] = x < 10 ? 0x00FF0000 : 0xFF000000;
        }
        for (int transparent : new int[]{-1, 0}) {
            GifEncoder encoder = new GifEncoder();
            encoder.open(null, 20, 20, file.getPath());
            encoder.setRepeat(0);
            encoder.setQuality(10);
            encoder.setTransparent(transparent);
            assertTrue(encoder.addFrame(many, 100));
            assertTrue(encoder.addFrame(few, 200));
            assertTrue(encoder.addFrame(clear, 300));
            encoder.close();
            Editor.Gif gif = new Editor.Gif(file);
            assertEquals(Arrays.asList(100, 200, 300), gif.delays);
            for (int i = 0; i < many.length; i++) {
                int x = i % 20, y = i / 20;
                assertTrue(close(gif.pixel(0, x, y), many[i]));
                assertEquals(few[i], gif.pixel(1, x, y));
                assertEquals(x < 10 && transparent == 0 ? 0 : 0xFF, gif.pixel(2, x, y) >>> 24);
                if (x >= 10) assertEquals(0xFF000000, gif.pixel(2, x, y));
            }
        }
    }

    /** Ping-pong saves the frames out and back, 0 1 2 3 2 1 0, each with its own delay. */
    @Test
    public void pingPongSavesFramesOutAndBack() throws Exception {
        Host host = new Host();
        Activity editor = Editor.share(host, Intent.ACTION_SEND, "image/gif", Editor.put("four.gif", "Download"));
        Editor.click(editor, R.id.btn_repeat_mode);
        Editor.Gif saved = Editor.save(host, editor);
        int[] order = {0, 1, 2, 3, 2, 1, 0};
        assertEquals(order.length, saved.frames.size());
        for (int i = 0; i < order.length; i++) {
            assertTrue(close(saved.pixel(i, 5, 5), QUAD[order[i]]));
            assertEquals(100 * (order[i] + 1), (int) saved.delays.get(i));
        }
    }
}
