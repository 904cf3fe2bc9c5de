/*
 * Tests the multi-image album picker opened from the create dialog, using images that Host.image
 * and Host.copy write to device storage. The helpers read the picker's views: tap finds a grid
 * cell by ImageItem name, albums and openAlbum work on the album column's laid-out children, and
 * doneText and stripSize read the Next button and the selection strip. The tests cover the frame
 * order the editor gets, the frame limit with a removal and a pause-resume reload, when a reload
 * changes the album list, and the images-only versus GIFs-only listing.
 */
package com.pelratra.studio.gifmaker.create;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.pelratra.studio.gifmaker.Host;
import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.activities.GifActivity;
import com.pelratra.studio.gifmaker.activities.MainActivity;
import com.pelratra.studio.gifmaker.imagepicker.AlbumSelectActivity;
import com.pelratra.studio.gifmaker.imagepicker.model.ImageItem;
import com.pelratra.studio.gifmaker.util.AppHelper;
import com.pelratra.studio.gifmaker.util.AppUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.pelratra.studio.gifmaker.create.CreateSteps.create;
import static com.pelratra.studio.gifmaker.create.CreateSteps.frameColours;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J13: images picked in the album picker open in the editor as frames, in the order chosen. */
@RunWith(RobolectricTestRunner.class)
public class CreateFromImagesTest {
    private static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, YELLOW = 0xFFFF00;
    /**
     * JUnit builds a new instance for each test, so this holds the static limit as it was before
     * the test, and restoreSetting writes it back afterwards.
     */
    private final int maxFrames = AppUtils.maxFrames;

    @After
    public void restoreSetting() {
        AppUtils.maxFrames = maxFrames;
    }

    /** Taps the grid cell of the image with this name in the album shown. */
    private static void tap(Activity picker, String name) {
        GridView grid = picker.findViewById(R.id.grid_view_album_select);
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((ImageItem) adapter.getItem(i)).name.equals(name)) {
                // getView with a null convert view builds a cell even when the grid has not laid
                // one out; the position is also passed as the item id.
                grid.performItemClick(adapter.getView(i, null, grid), i, i);
                return;
            }
        }
        // A name missing from the open album fails the test here instead of tapping nothing.
        throw new AssertionError("No " + name + " in the grid");
    }

    /** The names in the album column. */
    private static List<String> albums(Activity picker) {
        ViewGroup list = picker.findViewById(R.id.list_album);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.text_view_album_name)).getText().toString());
        }
        return names;
    }

    private static void openAlbum(Activity picker, String name) {
        ViewGroup list = picker.findViewById(R.id.list_album);
        // The name must be in the column: the child at its index in albums() is clicked through
        // its album_item_view.
        list.getChildAt(albums(picker).indexOf(name)).findViewById(R.id.album_item_view).performClick();
    }

    private static String doneText(Activity picker) {
        return ((TextView) picker.findViewById(R.id.btn_done_select_activity)).getText().toString();
    }

    private static int stripSize(Activity picker) {
        return ((ViewGroup) picker.findViewById(R.id.list_select)).getChildCount();
    }

    @Test
    public void threeImagesPickedBecomeThreeFramesInEditor() throws Exception {
        // Three 60x40 single-colour images in one album; frameColours later samples each frame's
        // centre.
        Host.image("Camera/red.png", 60, 40, RED);
        Host.image("Camera/green.png", 60, 40, GREEN);
        Host.image("Camera/blue.png", 60, 40, BLUE);
        Host host = new Host();
        Activity main = host.startMain();
        create(host, main, R.id.btn_create_new_from_multi_image);
        Activity picker = host.top();
        assertTrue(picker instanceof AlbumSelectActivity);
        // The taps run blue, red, green, unlike the name order, so the expected frames [BLUE, RED,
        // GREEN] show that the tap order is kept.
        tap(picker, "blue.png");
        tap(picker, "red.png");
        tap(picker, "green.png");
        picker.findViewById(R.id.btn_done_select_activity).performClick();
        host.run(3000);
        assertTrue(host.top() instanceof GifActivity);
        // getIntExtra defaults to 0, so the mode extra must be present and equal to 252.
        assertEquals(252, host.top().getIntent().getIntExtra("mode", 0));
        assertEquals(Arrays.asList(BLUE, RED, GREEN), frameColours(host.top()));
    }

    @Test
    public void selectionStopsAtTheLimitAndKeepsTheOrderChosen() throws Exception {
        Host.image("Camera/red.png", 60, 40, RED);
        Host.image("Camera/green.png", 60, 40, GREEN);
        Host.image("Camera/blue.png", 60, 40, BLUE);
        Host.image("Screenshots/yellow.png", 60, 40, YELLOW);
        Host host = new Host();
        // The frame limit the settings screen keeps, which the create dialog gives the picker.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putInt("frame", 2).commit();
        Activity main = host.startMain();
        create(host, main, R.id.btn_create_new_from_multi_image);
        Activity picker = host.top();
        openAlbum(picker, "Camera");
        tap(picker, "green.png");
        tap(picker, "red.png");
        // With two of two chosen, the third tap must bring the limit toast and leave the strip at
        // two items.
        assertEquals("Next(2/2)", doneText(picker));
        tap(picker, "blue.png");
        assertEquals("You can choose at most 2 images", ShadowToast.getTextOfLatestToast());
        assertEquals(2, stripSize(picker));
        // Green's Remove button in the strip frees a place; yellow, from another album, takes it.
        ((ViewGroup) picker.findViewById(R.id.list_select)).getChildAt(0)
                .findViewById(R.id.btn_remove_select_item).performClick();
        // Removing child 0, green (the first chosen), frees one place; red stays selected.
        assertEquals("Next(1/2)", doneText(picker));
        openAlbum(picker, "Screenshots");
        tap(picker, "yellow.png");
        // The user leaves the app and comes back: the picker reloads the media store.
        ActivityController<?> controller = host.stack.get(host.stack.size() - 1);
        controller.pause().stop();
        controller.restart().start().resume();
        host.run(1000);
        // The selection survives the reload: red and yellow, two of two, and the editor receives
        // them in that order.
        assertEquals("Next(2/2)", doneText(picker));
        picker.findViewById(R.id.btn_done_select_activity).performClick();
        host.run(3000);
        assertTrue(host.top() instanceof GifActivity);
        assertEquals(Arrays.asList(RED, YELLOW), frameColours(host.top()));
    }

    /** A reload of the media store changes the picker's albums on the main thread, once it is done. */
    @Test
    public void reloadedAlbumsChangeOnTheMainThread() throws Exception {
        Host.image("Camera/red.png", 60, 40, RED);
        File yellow = Host.image("Screenshots/yellow.png", 60, 40, YELLOW);
        Host host = new Host();
        Activity main = host.startMain();
        create(host, main, R.id.btn_create_new_from_multi_image);
        Activity picker = host.top();
        // The list object read here is checked again after the reload's loader thread has
        // finished.
        List<?> albums = ReflectionHelpers.getField(picker, "albums");
        assertEquals(2, albums.size());
        assertTrue(yellow.delete());
        ReflectionHelpers.callInstanceMethod(picker, "startLoading");
        ((Thread) ReflectionHelpers.getField(picker, "loaderThread")).join(10000);
        // After waiting up to 10 s for the loader thread, the list read earlier still holds two
        // albums, even though Screenshots lost its only image. Only after the main thread runs
        // does the column show Camera alone.
        assertEquals(2, albums.size());
        host.run(500);
        assertEquals(Arrays.asList("Camera"), albums(picker));
    }

    @Test
    public void pickerListsImagesOrOnlyGifsAndBackCancels() throws Exception {
        Host.image("Camera/red.png", 60, 40, RED);
        Host.copy("/create/rgb.gif", new File(Host.storage(), "Downloads/rgb.gif"));
        Host host = new Host();
        Activity main = host.startMain();
        create(host, main, R.id.btn_create_new_from_multi_image);
        Activity picker = host.top();
        // Downloads holds only the GIF, so it is not listed when images are picked.
        assertEquals(Arrays.asList("Camera"), albums(picker));
        tap(picker, "red.png");
        // Red is selected before Back, so the cancel discards a selection and no editor opens.
        picker.findViewById(R.id.btn_back_select_activity).performClick();
        host.run(1000);
        assertTrue(host.top() instanceof MainActivity);
        // The editor's "add a GIF" asks the same picker for GIFs only.
        AppHelper.pickGif(main, 1106);
        host.run(1000);
        // The picker opened through pickGif with request code 1106 lists only Downloads, the
        // folder holding the GIF, and not Camera.
        assertEquals(Arrays.asList("Downloads"), albums(host.top()));
        host.top().onBackPressed();
        host.run(1000);
        // Leaving the GIF picker with Back also ends with just the main screen on the stack.
        assertEquals(1, host.stack.size());
    }
}
