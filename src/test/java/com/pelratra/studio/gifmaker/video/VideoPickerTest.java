/*
 * Runs the whole video-to-GIF path end to end. A generated clip is shared into the picker, and the
 * first-run help is stepped through. The thumbnail strip is then checked pixel by pixel, a 1 s to
 * 2 s trim and a crop are set, and Apply opens the editor, whose saved GIF is read back frame by
 * frame. Each step acts on whatever screen the previous one left on top of the host, so the order
 * cannot change. In the sampled bottom-right quarter, the clip's green rises by 60 for each second
 * of video.
 */
package com.pelratra.studio.gifmaker.video;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelratra.studio.gifmaker.Host;
import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.activities.GifActivity;
import com.pelratra.studio.gifmaker.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J17: VideoPicker trims and crops a video into the editor, which saves it as a GIF. */
@RunWith(RobolectricTestRunner.class)
public class VideoPickerTest {

    @Test
    public void trimOneToTwoSecondsWithCropGivesThoseFramesCroppedInTheSavedGif() throws Exception {
        File video = Video.make(new File(Host.storage(), "Movies/clip.mp4"));
        Host host = Video.host();
        Activity picker = Video.share(host, video, "video/mp4");

        // The help shows by itself the first time: 3 pages, Next, Next, OK.
        DialogFragment help = Video.help(picker);
        // The pager must hold three pages, so the three clicks that follow go Next, Next, then OK
        // on the last page.
        assertEquals(3, ((ViewPager) help.getDialog().findViewById(R.id.help_viewpager)).getAdapter().getCount());
        for (int i = 0; i < 3; i++) help.getDialog().findViewById(R.id.help_btn_next_or_ok).performClick();
        // Dismissal is not immediate: the dialog may be gone or only hidden, and either passes.
        host.run(300);
        assertTrue(help.getDialog() == null || !help.getDialog().isShowing());

        // The strip tiles frames of 0 s to 3 s left to right: the green of each tile's bottom right grows.
        View strip = picker.findViewById(R.id.image_preview_frame);
        // step is one tile's width, the strip height scaled by 320:240. A strip 60 px high gives
        // step 80. With a strip 320 px wide, 320/80+1 = 5 tiles split the 3000 ms clip, so
        // interval is 600 ms.
        int step = 320 * strip.getHeight() / 240, interval = 3000 / (int) ((float) strip.getWidth() / step + 1);
        Bitmap drawn = Bitmap.createBitmap(strip.getWidth(), strip.getHeight(), Bitmap.Config.ARGB_8888);
        // Frames load in the background, so this redraws the strip until the third tile shows its
        // colour: green 60 per second times 2*interval ms.
        assertTrue(host.await(() -> {
            strip.draw(new Canvas(drawn));
            return Video.near(drawn.getPixel(2 * step + step * 3 / 4, strip.getHeight() * 3 / 4), 0, 120 * interval / 1000, 0);
        }, 60000));
        // drawn still holds the last poll's picture, so tiles 0 and 1 are checked as already
        // loaded.
        for (int i = 0; i < 2; i++) {
            assertTrue(Video.near(drawn.getPixel(i * step + step * 3 / 4, strip.getHeight() * 3 / 4), 0, 60 * i * interval / 1000, 0));
        }
        Host.screenshot(picker, "video_picker");

        pickTime(host, picker, R.id.tv_start_time, 1);
        pickTime(host, picker, R.id.tv_end_time, 2);
        assertEquals("00:00:01", ((TextView) picker.findViewById(R.id.tv_start_time)).getText().toString());
        assertEquals("00:00:02", ((TextView) picker.findViewById(R.id.tv_end_time)).getText().toString());

        // The crop rectangle covers the 320x240 video at (0, y0): its left and top edges go to the middle.
        View crop = picker.findViewById(R.id.crop_video_view);
        // y0 is the top of the unscaled 320x240 video, centred vertically in the crop view, with
        // its left edge at x 0.
        float y0 = (crop.getHeight() - 240) / 2f;
        // Dragging the left edge from 0 to 160 and then the top edge from y0 to y0+120 leaves the
        // crop at 160,120 to 320,240, which is 160x120 of the video.
        host.touch(crop, 50, 0, y0 + 120, 30, y0 + 120, 160, y0 + 120, 160, y0 + 120);
        host.touch(crop, 50, 240, y0, 240, y0 + 30, 240, y0 + 120, 240, y0 + 120);
        Host.screenshot(picker, "video_picker_cropped");

        Video.clickText(picker, picker.getString(R.string.video_picker_apply));
        host.run(500);
        Activity editor = host.top();
        assertTrue(editor instanceof GifActivity);
        SeekBar frameBar = editor.findViewById(R.id.seekbar_play_controler);
        // A max of 19 means 20 frames: a 1000 ms range at one frame per 50 ms.
        assertTrue(host.await(() -> frameBar.getMax() == 19, 60000));
        Host.screenshot(editor, "video_editor");

        editor.findViewById(R.id.btn_save).performClick();
        host.run(200);
        // The save-options dialog appears only after the run, so it is taken as the latest dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_save_option_ok).performClick();
        assertTrue(host.await(editor::isFinishing, 60000));
        // Exactly one videotogif_ file may be in the save folder, so a second save or none fails.
        File[] gifs = new File(AppUtils.saveFolder).listFiles((dir, name) -> name.startsWith("videotogif_"));
        assertEquals(1, gifs.length);
        List<BufferedImage> frames = Host.gifFrames(gifs[0]);
        assertEquals(20, frames.size());
        for (int i = 0; i < 20; i++) {
            assertEquals(160, frames.get(i).getWidth());
            assertEquals(120, frames.get(i).getHeight());
            // The middle of the 160x120 crop is video pixel 240,180. Frame i is at 1000+50i ms, so
            // its green is 60+3i; frame 19, for example, gives 117.
            int pixel = frames.get(i).getRGB(80, 60);
            assertTrue(i + ": " + Integer.toHexString(pixel), Video.near(pixel, 0, 60 + 3 * i, 0));
        }
        // Apply ended the picker as well as opening the editor.
        assertTrue(picker.isFinishing());
    }

    /** Taps a time label, turns the dialog's seconds to the value and taps OK. */
    private static void pickTime(Host host, Activity picker, int label, int seconds) {
        picker.findViewById(label).performClick();
        // The time dialog needs this run before getLatestDialog can return it. The run after OK
        // lets the label update.
        host.run(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.second_picker)).setValue(seconds);
        dialog.findViewById(R.id.btn_custom_dialog_ok).performClick();
        host.run(200);
    }
}
