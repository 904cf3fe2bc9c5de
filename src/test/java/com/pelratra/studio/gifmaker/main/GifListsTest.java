/*
 * Checks how the main screen lists the device's GIFs. The dated page groups some of them by day,
 * newest day first, and the album page groups the rest by folder. Each test stores timestamped
 * files, creates a new Host, and opens the screen, and tab(2) switches to the album page. labels
 * and grids read each page's section headers and the file names in each grid. Two tests change the
 * media store after loading, by deleting a file or inserting a row, and then check when the shown
 * lists follow.
 */
package com.pelratra.studio.gifmaker.main;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;

import com.pelratra.studio.gifmaker.Host;
import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.gif.model.GifItem;
import com.pelratra.studio.gifmaker.gif.ui.DatedGifsFragment;
import com.pelratra.studio.gifmaker.gif.ui.AlbumGifsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J2 "Your GIF" and J3 "Other GIF": the device's GIFs as the main screen lists them. */
@RunWith(RobolectricTestRunner.class)
public class GifListsTest extends MainScreen {
    /**
     * The media store's external images table, whose rows these tests edit or add.
     */
    private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    @Test
    public void yourGifShowsSavedGifsByDayNewestFirst() throws Exception {
        stored("VideoToGif/saved.gif", at(2024, 3, 5, 10));
        stored("Download/videotogif_early.gif", at(2024, 3, 5, 8));
        stored("Download/videotogif_older.gif", at(2024, 3, 4, 20));
        // Camera/other.gif is the newest file, yet the dated page lists only the VideoToGif file
        // and the videotogif_-named ones.
        stored("Camera/other.gif", at(2024, 3, 6, 9));
        host = new Host();
        open();
        View page = page(DatedGifsFragment.class);
        // Headers are written day/month/year, with the newest day first.
        assertEquals(asList("5/3/2024", "4/3/2024"), labels(page));
        assertEquals(asList(asList("saved.gif", "videotogif_early.gif"), asList("videotogif_older.gif")), grids(page));
        Host.screenshot(activity, "main-your-gif");
    }

    /** A reload of the media store changes the lists the screen shows on the main thread, once it is done. */
    @Test
    public void reloadedListsChangeOnTheMainThread() throws Exception {
        stored("Apes/ape.gif", at(2024, 3, 5, 10));
        // Kept so it can be deleted after the first load has listed it.
        File gone = stored("Apes/gone.gif", at(2024, 3, 4, 10));
        host = new Host();
        open();
        List<GifItem> shown = activity.getGifListController().getOtherList();
        assertEquals(asList("ape.gif", "gone.gif"), names(shown));
        assertTrue(gone.delete());
        // The loader and its background thread are private fields, so reflection is used to reach
        // them.
        MediaLoader loader = ReflectionHelpers.getField(activity.getGifListController(), "dataStore");
        loader.startLocalLoad();
        ((Thread) ReflectionHelpers.getField(loader, "localThread")).join(10000);
        // The thread has finished, but the shown list is still unchanged; the new list only takes
        // effect when the main looper runs.
        assertEquals(asList("ape.gif", "gone.gif"), names(shown));
        host.run(500);
        assertEquals(asList("ape.gif"), names(shown));
    }

    @Test
    public void otherGifShowsOneGridPerAlbumSortedByName() throws Exception {
        stored("zoo/lion.gif", at(2024, 3, 5, 10));
        stored("Birds/owl.gif", at(2024, 3, 5, 9));
        stored("Birds/crow.gif", at(2024, 3, 6, 9));
        stored("apes/gorilla.gif", at(2024, 3, 1, 9));
        // The VideoToGif file is left out of the album page.
        stored("VideoToGif/mine.gif", at(2024, 3, 1, 9));
        host = new Host();
        open();
        tab(2);
        View page = page(AlbumGifsFragment.class);
        // Albums sort by name without regard to case, so apes comes before Birds and zoo.
        assertEquals(asList("apes", "Birds", "zoo"), labels(page));
        assertEquals(asList(asList("gorilla.gif"), asList("crow.gif", "owl.gif"), asList("lion.gif")), grids(page));
        Host.screenshot(activity, "main-other-gif");
    }

    @Test
    public void emptyListsShowTheirNotices() throws Exception {
        host = new Host();
        open();
        View yours = page(DatedGifsFragment.class);
        assertTrue(texts(yours).contains(activity.getString(R.string.main_no_gif_yet)));
        assertTrue(yours.findViewById(R.id.btn_new).isShown());
        tab(2);
        View others = page(AlbumGifsFragment.class);
        assertTrue(texts(others).contains(activity.getString(R.string.main_no_other_gif)));
        assertEquals(0, find(others, GridView.class, 0).size());
    }

    /**
     * The media store's rows as MediaLoader sorts them: days by the file's date (across midnight,
     * and the same day a year apart, are other days), an upper-case extension, other images, albums
     * by name in any case, a row without an album name, a row whose file is gone.
     */
    @Test
    public void localGifsAreGroupedByDayAndByAlbum() throws Exception {
        stored("VideoToGif/late.gif", at(2024, 3, 4, 23));
        // The 23:00 and 00:00 files fall on different days, and the upper-case .GIF extension is
        // still listed.
        stored("VideoToGif/after_midnight.GIF", at(2024, 3, 5, 0));
        stored("VideoToGif/year_before.gif", at(2023, 3, 5, 12));
        // A PNG is listed on neither page.
        stored("VideoToGif/picture.png", at(2024, 3, 6, 12));
        stored("cats/tom.gif", at(2024, 3, 1, 12));
        stored("Cats2/kit.gif", at(2024, 3, 1, 12));
        File gone = stored("cats/gone.gif", at(2024, 3, 1, 12));
        File unnamed = stored("unnamed/x.gif", at(2024, 3, 1, 12));
        host = new Host();
        // The file is deleted after the Host is made, so its row stays in the media store while
        // the file is gone, and it is not listed.
        gone.delete();
        ContentValues row = new ContentValues();
        row.putNull(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
        // With the album name set to null, the row is shown under an empty header that sorts
        // before every other album.
        host.app.getContentResolver().update(IMAGES, row, "_data = ?", new String[]{unnamed.getPath()});
        open();
        View yours = page(DatedGifsFragment.class);
        // The same day and month a year earlier makes a separate section, placed last.
        assertEquals(asList("5/3/2024", "4/3/2024", "5/3/2023"), labels(yours));
        assertEquals(asList(asList("after_midnight.GIF"), asList("late.gif"), asList("year_before.gif")), grids(yours));
        tab(2);
        View others = page(AlbumGifsFragment.class);
        assertEquals(asList("", "cats", "Cats2"), labels(others));
        assertEquals(asList(asList("x.gif"), asList("tom.gif"), asList("kit.gif")), grids(others));
    }

    /** A GIF another app adds while the main screen is in the background is listed on return. */
    @Test
    public void gifAddedInTheBackgroundIsListedOnReturn() throws Exception {
        stored("zoo/lion.gif", at(2024, 3, 5, 10));
        host = new Host();
        open();
        tab(2);
        // The main activity goes through pause, state save and stop, as it would when moved to the
        // background.
        host.stack.get(0).pause().saveInstanceState(new Bundle()).stop();
        File owl = stored("Birds/owl.gif", at(2024, 3, 6, 10));
        ContentValues row = new ContentValues();
        row.put("_data", owl.getPath());
        row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Birds");
        // The row is inserted by hand with its path and album name, as another app's insert would
        // be.
        host.app.getContentResolver().insert(IMAGES, row);
        host.run(1000);
        // When the screen comes back to the front, the lists pick up the new Birds album.
        host.stack.get(0).restart().start().resume();
        host.run(500);
        assertEquals(asList("Birds", "zoo"), labels(page(AlbumGifsFragment.class)));
    }
}
