/*
 * Checks, under Robolectric, that the app's choice dialogs hand fixed integer codes to the
 * listener they are shown with, and that the picker help pages through and records that it was
 * seen. One main activity from a fresh device owns every dialog. Codes from all dialogs land in
 * one list, cleared between dialogs so each group compares as an ordered list. Each dialog is
 * shown again before each button click, and host.run gives the main looper time to show and
 * dismiss it between steps.
 */
package com.pelratra.studio.gifmaker.settings;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;

import com.pelratra.studio.gifmaker.Host;
import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.activities.MainActivity;
import com.pelratra.studio.gifmaker.help.HelpDialog;
import com.pelratra.studio.gifmaker.view.dialog.CreateNewDialog;
import com.pelratra.studio.gifmaker.view.dialog.ShareUploadDialog;
import com.pelratra.studio.gifmaker.view.dialog.ShowUrlDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.pelratra.studio.gifmaker.settings.User.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The dialogs of view/dialog and the help open with their layouts and send the codes their callers handle. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    @Test
    public void dialogsSendTheCodesTheirCallersHandle() throws Exception {
        Host host = device();
        MainActivity main = host.startMain();
        // codes::add is the listener, so codes fill in click order and each id array below must
        // keep the order of its expected list.
        List<Integer> codes = new ArrayList<>();

        // MainActivity.handleAction: device video 250, images 252, video link 253, GIF link 255, recorder 257.
        CreateNewDialog create = new CreateNewDialog(main);
        // Clicked in this order, the first button should give 250 and the last 257.
        for (int id : new int[]{R.id.btn_create_new_from_device_video, R.id.btn_create_new_from_multi_image,
                R.id.btn_create_new_from_link_video, R.id.btn_create_new_from_gif_link, R.id.btn_create_new_from_recorder}) {
            // Shown anew for every button because a click dismisses the dialog, as the assertion
            // after it checks.
            create.showWithListener(codes::add);
            host.run(300);
            create.findViewById(id).performClick();
            host.run(400);
            assertFalse(create.isShowing());
        }
        assertEquals(Arrays.asList(250, 252, 253, 255, 257), codes);

        // ShareManager: facebook 4 ... to video 12.
        codes.clear();
        ShareUploadDialog share = new ShareUploadDialog(main);
        for (int id : new int[]{R.id.btn_share_facebook, R.id.btn_share_twitter, R.id.btn_upload_giphy,
                R.id.btn_upload_imgur, R.id.btn_share_more_option, R.id.btn_share_instagram,
                R.id.btn_share_google_plus, R.id.btn_share_whatsapp, R.id.btn_share_to_video}) {
            // Shown again per button as well, though here nothing asserts that a click closes the
            // dialog.
            share.showWithListener(codes::add);
            host.run(300);
            share.findViewById(id).performClick();
            host.run(400);
        }
        // Nine buttons give 4 through 12 with no gap, so a reordered id array or a shifted code
        // fails here.
        assertEquals(Arrays.asList(4, 5, 6, 7, 8, 9, 10, 11, 12), codes);

        // The uploaded link: copied (the dialog stays), or shared to Facebook 4 or Twitter 5.
        codes.clear();
        ShowUrlDialog url = new ShowUrlDialog(main);
        url.showWithUrl("Giphy", "https://giphy.example/abc.gif", codes::add);
        host.run(300);
        // Copy goes to the system clipboard and raises a toast without calling the listener, which
        // is why codes stays empty until the share buttons.
        url.findViewById(R.id.btn_copy_url).performClick();
        assertEquals("https://giphy.example/abc.gif",
                ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        assertEquals(main.getString(R.string.copy_success), ShadowToast.getTextOfLatestToast());
        assertTrue(url.isShowing());
        for (int id : new int[]{R.id.btn_share_facebook, R.id.btn_share_twitter}) {
            // The first argument is null this time, and the two share codes are still expected.
            url.showWithUrl(null, "https://giphy.example/abc.gif", codes::add);
            host.run(300);
            url.findViewById(id).performClick();
            host.run(400);
        }
        assertEquals(Arrays.asList(4, 5), codes);

        // The video picker's help: three pages, OK on the last, remembered once closed.
        HelpDialog help = new HelpDialog();
        // Shown through the fragment manager, so getDialog has a dialog only after the looper has
        // run.
        help.showHelp(main.getSupportFragmentManager(), "help", HelpDialog.HELP_TYPE_PICKER);
        host.run(300);
        Dialog shown = help.getDialog();
        TextView next = shown.findViewById(R.id.help_btn_next_or_ok);
        // Two Next clicks move from the first page to the third and last one.
        next.performClick();
        host.run(300);
        next.performClick();
        host.run(300);
        assertEquals(main.getString(R.string.press_and_move_to_crop_video),
                ((TextView) shown.findViewById(R.id.help_guide_text)).getText().toString());
        assertEquals(main.getString(R.string.ok), next.getText().toString());
        // On the last page the close button is hidden and the help is not yet recorded; only the
        // final OK below records it.
        assertFalse(shown.findViewById(R.id.help_btn_close).isShown());
        assertFalse(HelpDialog.hasShownHelp(main, HelpDialog.HELP_TYPE_PICKER));
        next.performClick();
        host.run(300);
        assertFalse(shown.isShowing());
        assertTrue(HelpDialog.hasShownHelp(main, HelpDialog.HELP_TYPE_PICKER));
    }
}
