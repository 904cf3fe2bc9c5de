/*
 * Tests, one at a time, the rules the video jobs depend on. These are FrameExtractor's frame
 * count, delay and refusals, and how touches on the trim bar and crop view map to milliseconds and
 * video pixels in the Intent that Apply sends. They also cover the thumbnail strip dropping an
 * earlier source, and the help, Cancel and not-a-video cases. Each test builds its own host and
 * clips. AppUtils.maxFrames is static, so the test that changes it restores it in finally, and
 * later tests still see the default.
 */
package com.pelratra.studio.gifmaker.video;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.pelratra.studio.gifmaker.Host;
import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.activities.GifActivity;
import com.pelratra.studio.gifmaker.process.FrameExtractor;
import com.pelratra.studio.gifmaker.util.AppUtils;
import com.pelratra.studio.gifmaker.videopicker.PreviewFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the video jobs rest on: frame budget, trim times, crop mapping, refusals, help, Cancel. */
@RunWith(RobolectricTestRunner.class)
public class VideoRulesTest {

    @Test
    public void frameBudgetIsOneFramePer50MsOfTheRangeAtMostMaxFrames() throws Exception {
        File video = Video.make(new File(Host.storage(), "Movies/clip.mp4"));
        Application app = Video.host().app;
        // The original cap is kept here, because the static value outlives this test.
        int maxFrames = AppUtils.maxFrames;
        try {
            int[] delay = new int[1];
            List<Integer> progress = new ArrayList<>();
            // 500 ms to 1500 ms is 1000 ms; at one frame per 50 ms that is 20 frames with a 50 ms
            // delay. The progress callback's last report is the frame count.
            List<String> frames = FrameExtractor.extractFrames(app, video.getPath(), 500, 1500, delay, progress::add);
            assertEquals(20, frames.size());
            assertEquals(50, delay[0]);
            assertEquals(20, (int) progress.get(progress.size() - 1));
            // Frames 0.5 s .. 1.45 s: green 30 .. 87 in the black quarter.
            assertTrue(Video.near(ImageIO.read(new File(frames.get(0))).getRGB(300, 200), 0, 30, 0));
            // Frame 19 is at 500+19*50 = 1450 ms, and 1.45 s at 60 green per second is 87.
            assertTrue(Video.near(ImageIO.read(new File(frames.get(19))).getRGB(300, 200), 0, 87, 0));

            // At 50 ms, the 3000 ms clip would need 60 frames. Capping at 30 instead stretches the
            // delay to 3000/30 = 100 ms, which puts frame 29 at 2900 ms, or green 174.
            AppUtils.maxFrames = 30;
            frames = FrameExtractor.extractFrames(app, video.getPath(), 0, 3000, delay, null);
            assertEquals(30, frames.size());
            assertEquals(100, delay[0]);
            assertTrue(Video.near(ImageIO.read(new File(frames.get(29))).getRGB(300, 200), 0, 174, 0));

            // A 40 ms range, shorter than one 50 ms step, gives null rather than an empty list.
            assertNull(FrameExtractor.extractFrames(app, video.getPath(), 1000, 1040, delay, null));
            File text = new File(Host.storage(), "notes.mp4");
            Files.write(text.toPath(), "no video".getBytes());
            // A file named .mp4 that holds text also gives null, without an exception.
            assertNull(FrameExtractor.extractFrames(app, text.getPath(), 0, 1000, delay, null));
        } finally {
            // The cap is restored even when an assertion above fails.
            AppUtils.maxFrames = maxFrames;
        }
    }

    @Test
    public void trimBarTimesAndCropRectangleMapToTheVideosTimesAndPixels() throws Exception {
        // 480x240 shows as 320x160; the trim track runs from 32 to 288 px for 3000 ms (mdpi).
        File video = Video.make(new File(Host.storage(), "Movies/wide.mp4"), "480x240");
        Host host = Video.host();
        Activity picker = Video.share(host, video, "video/mp4");
        View bar = picker.findViewById(R.id.seekbar_controller);
        // The left thumb dragged from 32 to 96 px: 750 ms, shown rounded to the second.
        host.touch(bar, 50, 24, 56, 40, 56, 88, 56, 88, 56);
        // The track is 256 px for 3000 ms, so 64 px past its start is 64*3000/256 = 750 ms.
        assertEquals("00:00:01", ((TextView) picker.findViewById(R.id.tv_start_time)).getText().toString());
        // The right thumb dragged to 100 px (796 ms) pushes the left one from 96 px (750 ms) to 500 ms
        // before it, the shortest range.
        host.touch(bar, 50, 296, 56, 200, 56, 108, 56, 108, 56);

        // Play dragged to the range's end, then played: it loops back to the range's start.
        host.touch(bar, 50, 96, 10, 110, 10, 130, 10, 130, 10);
        VideoView player = picker.findViewById(R.id.videoView);
        // Dragging the play marker past the range end stops it at the right thumb, 796 ms, give or
        // take 12.
        assertEquals(796, player.getCurrentPosition(), 12);
        picker.findViewById(R.id.btn_play).performClick();
        // Playback runs from 796 ms and must wrap to the range start, 296 ms, within 20 s.
        assertTrue(host.await(() -> Math.abs(player.getCurrentPosition() - 296) <= 12, 20000));

        // The crop starts as the middle 16:9 of the 2:1 video; its left edge moves to 120 px (180 in the video).
        View crop = picker.findViewById(R.id.crop_video_view);
        // 480x240 is shown scaled by 2/3 as 320x160, centred vertically.
        float y0 = (crop.getHeight() - 160) / 2f;
        // The starting 16:9 crop is 240*16/9 ≈ 426.7 video px wide, with its left edge at about
        // 26.7, which is about 18 on screen. Moving it to 120 screen px gives 120*3/2 = 180 in the
        // video.
        host.touch(crop, 50, 18, y0 + 80, 40, y0 + 80, 120, y0 + 80, 120, y0 + 80);
        Video.clickText(picker, picker.getString(R.string.video_picker_apply));
        host.run(200);
        Intent opened = host.top().getIntent();
        assertTrue(host.top() instanceof GifActivity);
        // Start and the length of the range are checked rather than end alone, so a 296 ms start
        // must come with a 500 ms range.
        assertEquals(296, opened.getIntExtra("start", 0), 12);
        assertEquals(500, opened.getIntExtra("end", 0) - opened.getIntExtra("start", 0), 1);
        assertEquals(180, opened.getFloatExtra("left", 0), 1);
        assertEquals(0, opened.getFloatExtra("top", -1), 1);
        // The right edge is untouched, about (480+426.7)/2 ≈ 453.3.
        assertEquals((480 + 240 * 16 / 9f) / 2, opened.getFloatExtra("right", 0), 1);
        assertEquals(240, opened.getFloatExtra("bottom", 0), 1);
    }

    /** Another video given to the thumbnail strip while the first one's frames load: the strip holds only its frames. */
    @Test
    public void stripGivenAnotherVideoHoldsOnlyThatVideosFrames() throws Exception {
        File first = Video.make(new File(Host.storage(), "Movies/clip.mp4"));
        File white = Video.encode(new File(Host.storage(), "Movies/white.mp4"), "color=c=white:s=320x240:d=3:r=25");
        Host host = Video.host();
        Activity picker = host.send(Intent.ACTION_SEND, "video/mp4", first);
        host.run(300);
        PreviewFrame strip = picker.findViewById(R.id.image_preview_frame);
        // The white clip is set while the first clip's frames may still be loading.
        strip.setSource(white.getPath(), 320, 240);
        // frameCount and frames are private, so they are read by reflection. The list is the
        // strip's own, so it can be polled as it fills.
        int count = ReflectionHelpers.getField(strip, "frameCount");
        List<Bitmap> frames = ReflectionHelpers.getField(strip, "frames");
        assertTrue(host.await(() -> frames.size() == count, 60000));
        // After the list is full, another second gives any frames of the first clip that are still
        // pending a chance to arrive. The size check after it catches them.
        host.run(1000);
        assertEquals(count, frames.size());
        for (Bitmap frame : frames) {
            // A quarter in from the corner, every frame must be white, so none of the first clip's
            // frames may remain.
            assertTrue(Video.near(frame.getPixel(frame.getWidth() / 4, frame.getHeight() / 4), 255, 255, 255));
        }
    }

    @Test
    public void helpShowsByItselfOnceCancelClosesAndNoVideoIsRefused() throws Exception {
        File video = Video.make(new File(Host.storage(), "Movies/clip.mp4"));
        File text = new File(Host.storage(), "Download/notes.mp4");
        text.getParentFile().mkdirs();
        Files.write(text.toPath(), "no video".getBytes());
        Host host = Video.host();
        Activity picker = Video.share(host, video, "video/mp4");
        // On the first share, the help opens by itself and is closed with its close button.
        Video.help(picker).getDialog().findViewById(R.id.help_btn_close).performClick();
        host.run(300);
        Video.clickText(picker, picker.getString(R.string.cancel));
        assertTrue(picker.isFinishing());

        picker = Video.share(host, video, "video/mp4");
        // On the second share, the help stays closed until the help action asks for it.
        assertNull(Video.help(picker));
        Video.clickText(picker, picker.getString(R.string.video_picker_help));
        host.run(300);
        assertEquals(3, ((ViewPager) Video.help(picker).getDialog().findViewById(R.id.help_viewpager)).getAdapter().getCount());

        // The text file shared as video/mp4 makes the picker finish at once and show the
        // not_support_this_video toast.
        Activity refused = Video.share(host, text, "video/mp4");
        assertTrue(refused.isFinishing());
        assertEquals(picker.getString(R.string.not_support_this_video), ShadowToast.getTextOfLatestToast());
    }
}
