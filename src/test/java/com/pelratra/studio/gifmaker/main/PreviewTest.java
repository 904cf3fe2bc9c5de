/*
 * Checks the preview that opens when a main-screen grid cell is tapped, capture of its shown frame
 * to Pictures, and deletes from both the preview and a long-press selection. Each test writes its
 * GIFs under Host.storage() before building the Host, so MainActivity's first load finds them.
 * Frames are solid COLORS, so shownFrame and nearest can tell which frame is showing from its
 * centre pixel. current() looks only at the ViewPager page whose left edge matches the pager's
 * scroll, since other pages sit beside it. Many asserts check both the files on disk and the
 * controller's lists and groups, as well as the grids drawn from them.
 */
package com.pelratra.studio.gifmaker.main;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelratra.studio.gifmaker.Host;
import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.gif.model.GifGroup;
import com.pelratra.studio.gifmaker.gif.ui.DatedGifsFragment;
import com.pelratra.studio.gifmaker.gif.ui.AlbumGifsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** J5 the preview, J6 capture of the shown frame and J7 delete, from the main screen's lists. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest extends MainScreen {
    /** The frames' colours: red, green, blue, yellow. */
    private static final int[] COLORS = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00};

    @Test
    public void tappedGifPlaysPausesOnTapAndShowsItsDetails() throws Exception {
        // A 48x32 GIF of four frames in VideoToGif, which the first tab lists.
        File file = gif(new File(Host.storage(), "VideoToGif/colors.gif"), at(2024, 3, 5, 10), 48, 32, COLORS);
        host = new Host();
        open();
        View preview = openPreview(DatedGifsFragment.class);
        assertTrue(preview.isShown());
        GifDrawable drawable = (GifDrawable) current(preview, GifImageView.class, R.id.main_gif_preview).getDrawable();
        // Four frames, as written.
        assertEquals(4, drawable.getNumberOfFrames());
        assertTrue(drawable.isPlaying());
        int frame = shownFrame(drawable);
        host.run(150);
        // Frames are 100 ms apart, so after 150 ms a different frame shows.
        assertNotEquals(frame, shownFrame(drawable));

        // A tap on the GIF pauses it on the frame shown and brings up the frame seek bar.
        View image = current(preview, GifImageView.class, R.id.main_gif_preview);
        tap(image, image.getWidth() / 2f, image.getHeight() / 2f);
        assertFalse(drawable.isPlaying());
        frame = shownFrame(drawable);
        assertTrue(current(preview, View.class, R.id.play_control_layout).isShown());
        SeekBar seekBar = current(preview, SeekBar.class, R.id.seek_bar_play_control);
        // The seek bar's range is the frame count minus one: four frames give a maximum of 3. Its
        // progress is the paused frame's index.
        assertEquals(3, seekBar.getMax());
        assertEquals(frame, seekBar.getProgress());
        assertEquals(String.valueOf(frame), current(preview, TextView.class, R.id.tv_play_position).getText().toString());
        Host.screenshot(activity, "main-preview-paused");
        // A tap at the seek bar's end shows the last frame.
        tap(seekBar, seekBar.getWidth() - 1, seekBar.getHeight() / 2f);
        assertEquals(3, shownFrame(drawable));
        assertEquals("3", current(preview, TextView.class, R.id.tv_play_position).getText().toString());

        preview.findViewById(R.id.action_bar_button_detail).performClick();
        host.run(600);
        assertTrue(shown(R.id.main_detail_more_info_gif_layout));
        // The size is the byte count divided by 1048576 and shown with two decimals, so 52428
        // bytes shows as 0.05MB. The rows that follow are resolution, frame count, folder and
        // modified time.
        assertEquals(asList("colors.gif", String.format("%.2fMB", file.length() / 1048576f), "48x32", "4",
                file.getParent(), new Date(file.lastModified()).toString()),
                asList(text(R.id.more_detail_title), text(R.id.more_detail_size), text(R.id.more_detail_resolution),
                        text(R.id.more_detail_number_of_frame), text(R.id.more_detail_path), text(R.id.more_detail_date)));
        // The rows fade in on the frames drawn.
        drawFrameAfter(50);
        // Two frames drawn, 50 ms and then 300 ms later, let the fade-in run.
        drawFrameAfter(300);
        Host.screenshot(activity, "main-preview-details");
    }

    @Test
    public void captureSavesTheShownFrameToPicturesAndTheGallery() throws Exception {
        // Movies is an album, so the file is opened from the album tab.
        gif(new File(Host.storage(), "Movies/colors.gif"), at(2024, 3, 5, 10), 48, 32, COLORS);
        host = new Host();
        open();
        View preview = openPreview(AlbumGifsFragment.class);
        // Capture stays hidden while the GIF plays; the tap that pauses it brings capture up.
        assertFalse(shown(R.id.action_bar_button_capture_image));
        View image = current(preview, GifImageView.class, R.id.main_gif_preview);
        tap(image, image.getWidth() / 2f, image.getHeight() / 2f);
        // The frame is read after the pause, so the capture must show this same frame.
        int frame = shownFrame((GifDrawable) ((GifImageView) image).getDrawable());
        assertTrue(shown(R.id.action_bar_button_capture_image));

        activity.findViewById(R.id.action_bar_button_capture_image).performClick();
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The toast marks the end of the save.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        // Names hold the capture time as year.month.day_hour.minute.second; exactly one must
        // match.
        File[] pictures = folder.listFiles((dir, name) -> name.matches(
                "capture_gif_\\d{4}\\.\\d\\d\\.\\d\\d_\\d\\d\\.\\d\\d\\.\\d\\d\\.png"));
        assertEquals(1, pictures.length);
        BufferedImage png = ImageIO.read(pictures[0]);
        assertEquals(48, png.getWidth());
        assertEquals(32, png.getHeight());
        // The PNG's centre pixel (24, 16) maps to the same frame index as the paused drawable.
        assertEquals(frame, nearest(png.getRGB(24, 16)));
        // A MediaStore row whose _data is the file's path, with a png mime type, shows the capture
        // reached the gallery.
        try (Cursor row = host.app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{"mime_type"}, "_data = ?", new String[]{pictures[0].getPath()}, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("image/png", row.getString(0));
        }
        assertEquals("Saved : " + pictures[0].getName(), ShadowToast.getTextOfLatestToast());

        // Two captures asked at once show one saving dialog, which closes when they are done.
        activity.findViewById(R.id.action_bar_button_capture_image).performClick();
        // Two clicks in a row, before the looper runs, ask for two captures at once.
        activity.findViewById(R.id.action_bar_button_capture_image).performClick();
        host.run(2000);
        // After 2 s, no progress dialog may still be showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    @Test
    public void deleteFromThePreviewAfterConfirmRemovesTheFileAndItsItem() throws Exception {
        // Two GIFs in one album; first.gif is newer and so sits in the first cell that openPreview
        // taps.
        File first = stored("Apes/first.gif", at(2024, 3, 5, 10));
        stored("Apes/second.gif", at(2024, 3, 4, 10));
        host = new Host();
        open();
        View preview = openPreview(AlbumGifsFragment.class);
        preview.findViewById(R.id.btn_item_delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.are_you_sure_delete_this_item),
                ((TextView) confirm.findViewById(R.id.custom_dialog_message)).getText().toString());
        // Dialog button 1 confirms the delete.
        confirm.findViewById(R.id.btn_custom_dialog_1).performClick();
        host.run(1000);
        assertFalse(first.exists());
        // The preview stays open because one item is left.
        assertTrue(preview.isShown());
        assertEquals(1, ((ViewPager) preview.findViewById(R.id.main_detail_viewpager)).getAdapter().getCount());
        assertEquals(asList("second.gif"), names(activity.getGifListController().getOtherList()));
        assertEquals(asList("second.gif"), names(activity.getGifListController().getGroups().get(0).getGifs()));
        // The album's grid now holds only second.gif.
        assertEquals(asList(asList("second.gif")), grids(page(AlbumGifsFragment.class)));
    }

    @Test
    public void longPressSelectsGifsAndTheBarDeletesThem() throws Exception {
        // first is on one day and second and third on the day before, so the tab shows two grids.
        File first = stored("VideoToGif/first.gif", at(2024, 3, 5, 10));
        File second = stored("VideoToGif/second.gif", at(2024, 3, 4, 10));
        stored("VideoToGif/third.gif", at(2024, 3, 4, 9));
        host = new Host();
        open();
        View page = page(DatedGifsFragment.class);
        // A long press starts the selection with first.gif.
        cell(page, 0, 0).performLongClick();
        assertTrue(shown(R.id.delete_layout));
        assertEquals("1 image", text(R.id.text_delete_information));
        // During a selection a tap on second.gif's cell adds it to the selection instead of
        // opening the preview.
        cell(page, 1, 0).performClick();
        assertEquals("2 image", text(R.id.text_delete_information));
        assertFalse(shown(R.id.main_detail_preview));
        host.run(300);
        Host.screenshot(activity, "main-selection");

        activity.findViewById(R.id.btn_snackbar_delete).performClick();
        host.run(500);
        assertFalse(first.exists() || second.exists());
        assertFalse(shown(R.id.delete_layout));
        // Only third.gif's day is left as a label.
        assertEquals(asList("4/3/2024"), labels(page(DatedGifsFragment.class)));
        assertEquals(asList(asList("third.gif")), grids(page(DatedGifsFragment.class)));
    }

    /** Cancel and a swipe to another tab end the selection, also when the page built, "Other GIF", is empty. */
    @Test
    public void cancelAndATabSwipeEndTheSelection() throws Exception {
        // A single GIF in the first tab; the second tab stays empty.
        stored("VideoToGif/mine.gif", at(2024, 3, 5, 10));
        host = new Host();
        open();
        View page = page(DatedGifsFragment.class);
        cell(page, 0, 0).performLongClick();
        activity.findViewById(R.id.btn_snackbar_cancel).performClick();
        host.run(500);
        assertFalse(shown(R.id.delete_layout));
        // Cancel must also clear the item's selected flag.
        assertFalse(activity.getGifListController().getLocalList().get(0).selected);

        cell(page, 0, 0).performLongClick();
        ((ViewPager) activity.findViewById(R.id.main_viewpager)).setCurrentItem(1, true);
        host.run(500);
        assertFalse(shown(R.id.delete_layout));
        assertFalse(activity.getGifListController().getLocalList().get(0).selected);
        // The second tab's page was built, even though it is empty.
        assertTrue(page(AlbumGifsFragment.class) != null);
    }

    /**
     * A delete takes the item out of every list and album it is in: an album left empty leaves
     * the screen, a cancelled confirm keeps the file, and deleting the preview's last item closes
     * the preview.
     */
    @Test
    public void deletedGifsLeaveEveryListTheyAreIn() throws Exception {
        // Apes holds ape.gif and kept.gif, Birds holds bird.gif, and VideoToGif holds mine.gif.
        File ape = stored("Apes/ape.gif", at(2024, 3, 5, 10));
        stored("Apes/kept.gif", at(2024, 3, 4, 10));
        File bird = stored("Birds/bird.gif", at(2024, 3, 5, 10));
        File mine = stored("VideoToGif/mine.gif", at(2024, 3, 5, 10));
        host = new Host();
        open();
        tab(2);
        View page = page(AlbumGifsFragment.class);
        // In the album tab, grid 0 is Apes with ape.gif in cell 0, and grid 1 is Birds with
        // bird.gif.
        cell(page, 0, 0).performLongClick();
        cell(page, 1, 0).performClick();
        activity.findViewById(R.id.btn_snackbar_delete).performClick();
        host.run(500);
        assertFalse(ape.exists() || bird.exists());
        assertEquals(asList("kept.gif"), names(activity.getGifListController().getOtherList()));
        List<String> albums = new ArrayList<>();
        for (GifGroup group : activity.getGifListController().getGroups()) {
            albums.add(group.name + names(group.getGifs()));
        }
        // The controller keeps Birds as an empty group, but the tab no longer shows it.
        assertEquals(asList("Apes[kept.gif]", "Birds[]"), albums);
        assertEquals(asList("Apes"), labels(page(AlbumGifsFragment.class)));

        View preview = openPreview(DatedGifsFragment.class);
        preview.findViewById(R.id.btn_item_delete).performClick();
        // Dialog button 2 cancels, so mine.gif must survive.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_custom_dialog_2).performClick();
        host.run(500);
        assertTrue(mine.exists());
        preview.findViewById(R.id.btn_item_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_custom_dialog_1).performClick();
        host.run(500);
        assertFalse(mine.exists());
        // mine.gif was the preview's only item, so deleting it closes the preview.
        assertFalse(preview.isShown());
        assertEquals(0, activity.getGifListController().getLocalList().size());
        // The first tab falls back to its no-GIF notice.
        assertTrue(texts(page(DatedGifsFragment.class)).contains(activity.getString(R.string.main_no_gif_yet)));
    }

    /** Taps the first GIF of a tab and returns the preview it opens. */
    private View openPreview(Class<? extends Fragment> tab) {
        // Albums are tab 2; any other fragment is opened from tab 0.
        tab(tab == AlbumGifsFragment.class ? 2 : 0);
        cell(page(tab), 0, 0).performClick();
        // One second lets the preview open.
        host.run(1000);
        return activity.findViewById(R.id.main_detail_preview);
    }

    /** The view with that id on the preview's current page. */
    private static <T extends View> T current(View preview, Class<T> type, int id) {
        ViewPager pager = preview.findViewById(R.id.main_detail_viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The shown page is the child whose left edge equals the pager's scroll offset.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return find(pager.getChildAt(i), type, id).get(0);
            }
        }
        // Thrown when no child lines up with the scroll, for example while the pager is still
        // moving.
        throw new AssertionError("No current page");
    }

    /** The index of the frame the drawable shows, told by its colour. */
    private static int shownFrame(GifDrawable drawable) {
        Bitmap frame = drawable.getCurrentFrame();
        // The frame's centre pixel decides which frame is showing.
        return nearest(frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2));
    }

    /** The index of the frame colour nearest to this pixel. */
    private static int nearest(int pixel) {
        int best = 0;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < COLORS.length; i++) {
            int distance = 0;
            // Sums the blue, green and red byte differences, skipping alpha. For example,
            // 0xFFFE0102 is 1+1+2 = 4 away from red, which gives index 0.
            for (int shift = 0; shift < 24; shift += 8) {
                distance += Math.abs(((pixel >> shift) & 255) - ((COLORS[i] >> shift) & 255));
            }
            // A strict less-than keeps the lower index on a tie.
            if (distance < bestDistance) {
                best = i;
                bestDistance = distance;
            }
        }
        return best;
    }
}
