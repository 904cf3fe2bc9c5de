/*
 * Runs each share and upload path end to end, the way a user does, from a Session whose GIF
 * preview is already open. Shares go out to other apps through host.otherApps and to the web
 * services through host.services. Byte checks read shared content Uris back through the content
 * resolver and fetch links over HTTP. Video outputs are counted with ffprobe through
 * Session.videoFrames, and the saved GIF is counted with Host.gifFrames; both are expected to hold
 * 6 frames. The Twitter and Facebook answers are fed into their WebViews by Session, after which
 * the app returns to MainActivity with a toast.
 */
package com.pelratra.studio.gifmaker.share;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.pelratra.studio.gifmaker.Host;
import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.activities.GifActivity;
import com.pelratra.studio.gifmaker.activities.MainActivity;
import com.pelratra.studio.gifmaker.shareupload.LoginTwitter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The share and upload jobs (J29-J33), each started as a user does: a GIF on storage, tapped in the
 * main screen's list, shared from its preview (or from the editor), to the other apps and to the
 * web services' stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /** J29: the editor's share asks for the target, then the save options, saves, then shares the saved GIF. */
    @Test
    public void editorSavesThenShares() throws Exception {
        Session session = new Session("anim.gif");
        // The preview's edit button opens the editor; its share dialog, not the preview's, is used
        // here.
        session.main.findViewById(R.id.btn_item_edit).performClick();
        session.host.run(3000);
        Activity editor = session.host.top();
        assertTrue(editor instanceof GifActivity);
        editor.findViewById(R.id.btn_share).performClick();
        session.host.run(500);
        session.tap(R.id.btn_share_more_option);
        // Picking the target sends nothing yet; the share waits for the save options.
        assertTrue(session.host.otherApps.isEmpty());
        session.tap(R.id.btn_save_option_ok);
        session.host.run(3000);

        // The first intent sent is a chooser that wraps the actual send intent.
        Intent send = session.host.otherApps.get(0).intent.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared Uri names the newly saved file, not the original anim.gif.
        assertTrue(stream.getLastPathSegment(), stream.getLastPathSegment().matches("videotogif_.*\\.gif"));
        assertEquals(6, Host.gifFrames(session.read(stream)).size());
    }

    /** J30: the chooser and Google+ get the GIF; Instagram and WhatsApp, after their notice, its mp4. */
    @Test
    public void otherAppsGetTheGifOrItsVideo() throws Exception {
        Session session = new Session("anim.gif");
        byte[] gif = Files.readAllBytes(session.gif.toPath());
        session.share(R.id.btn_share_more_option);
        // The second notice button is tapped on Instagram's notice before the mp4 share goes out.
        session.share(R.id.btn_share_instagram);
        session.tap(R.id.btn_custom_dialog_2);
        session.host.run(3000);
        session.share(R.id.btn_share_whatsapp);
        session.tap(R.id.btn_custom_dialog_whats_app_ok);
        session.host.run(3000);
        session.share(R.id.btn_share_google_plus);

        // The four intents come in share order: chooser, Instagram, WhatsApp, Google+.
        assertEquals(4, session.host.otherApps.size());
        Intent chooser = session.host.otherApps.get(0).intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent more = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", more.getType());
        assertArrayEquals(gif, session.read((Uri) more.getParcelableExtra(Intent.EXTRA_STREAM)));
        // Index 0 of both arrays is never read, because the loop starts at 1 and the chooser is
        // checked above it.
        String[] packages = {null, "com.instagram.android", "com.whatsapp", "com.google.android.apps.plus"};
        String[] types = {null, "video/*", "video/*", "image/*"};
        for (int i = 1; i < 4; i++) {
            Intent intent = session.host.otherApps.get(i).intent;
            assertEquals(Intent.ACTION_SEND, intent.getAction());
            assertEquals(packages[i], intent.getPackage());
            assertEquals(types[i], intent.getType());
            byte[] file = session.read((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
            // Indexes 1 and 2, Instagram and WhatsApp, get an mp4 that ffprobe decodes into 6
            // frames; Google+ gets the GIF's own bytes.
            if (i < 3) {
                assertEquals(6, Session.videoFrames(file));
            } else {
                assertArrayEquals(gif, file);
            }
        }
    }

    /** J30: save as video copies the GIF's mp4 into the folder the user picks, into the media store. */
    @Test
    public void saveAsVideoCopiesIntoTheChosenFolder() throws Exception {
        Session session = new Session("anim.gif");
        // The Movies folder is created so the folder picker lists it.
        new File(Host.storage(), "Movies").mkdirs();
        session.share(R.id.btn_share_to_video);
        ListView folders = ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_directory_picker_list_folder);
        int movies = -1;
        // The loop keeps the last index whose entry is "Movies", or -1 if none is.
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            movies = "Movies".equals(folders.getAdapter().getItem(i)) ? i : movies;
        }
        folders.performItemClick(null, movies, 0);
        session.tap(R.id.custom_dialog_directory_picker_btn_ok);

        // The video takes the GIF's base name with an mp4 extension inside the chosen folder.
        File video = new File(Host.storage(), "Movies/anim.mp4");
        assertEquals(6, Session.videoFrames(Files.readAllBytes(video.toPath())));
        // The media store row is found by its DATA path, which shows the copy was registered
        // there.
        try (Cursor row = session.host.app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.MIME_TYPE}, MediaStore.Video.Media.DATA + "=?",
                new String[]{video.getPath()}, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("video/mp4", row.getString(0));
        }
        assertEquals(session.host.app.getString(R.string.share_success), ShadowToast.getTextOfLatestToast());
    }

    /** J31: Giphy and Imgur uploads show the link, which serves the GIF back, copies, and shares. */
    @Test
    public void uploadsShowTheirLink() throws Exception {
        Session session = new Session("anim.gif");
        byte[] gif = Files.readAllBytes(session.gif.toPath());
        ClipboardManager clipboard = (ClipboardManager) session.host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        session.share(R.id.btn_upload_giphy);
        String giphy = session.shownLink();
        // The shown link is checked only for its ending, the Giphy media path, since its start
        // comes from the services base address.
        assertTrue(giphy, giphy.endsWith("/media.giphy.com/media/u1/giphy.gif"));
        assertArrayEquals(gif, Session.download(giphy));
        session.tap(R.id.btn_copy_url);
        assertEquals(giphy, clipboard.getText().toString());
        // Facebook is shared from the link dialog, and it receives the same link.
        session.tap(R.id.btn_share_facebook);
        assertEquals(giphy, session.facebookLink());
        session.answerFacebook();

        session.share(R.id.btn_upload_imgur);
        String imgur = session.shownLink();
        // Each service gives its own link, so the Imgur link must differ from the Giphy one.
        assertFalse(imgur.equals(giphy));
        assertArrayEquals(gif, Session.download(imgur));
        session.tap(R.id.btn_copy_url);
        assertEquals(imgur, clipboard.getText().toString());
        // Twitter from the link dialog still needs the sign-in first, since this session is not
        // logged in.
        session.tap(R.id.btn_share_twitter);
        session.answerTwitter(true);
        session.tweet("link");
        // The services hold exactly one tweet, the status plus " \n " and the Imgur link.
        assertEquals(Arrays.asList("link \n " + imgur), session.host.services.tweets);
    }

    /** J32: Facebook gets the link of the uploaded GIF; Facebook's answer comes back as shared. */
    @Test
    public void facebookSharesTheGifLink() throws Exception {
        Session session = new Session("anim.gif");
        session.share(R.id.btn_share_facebook);
        assertTrue(session.host.top().getClass().getName().equals("com.facebook.FacebookActivity"));
        // Facebook gets a link, and that link serves the original GIF bytes.
        assertArrayEquals(Files.readAllBytes(session.gif.toPath()), Session.download(session.facebookLink()));
        session.answerFacebook();
        assertTrue(session.host.top() instanceof MainActivity);
        assertEquals(session.host.app.getString(R.string.share_success), ShadowToast.getTextOfLatestToast());
    }

    /** J33: not logged in, Twitter's sign-in comes first, then the post dialog, then the tweet with the GIF. */
    @Test
    public void twitterLogsInAndTweetsTheGif() throws Exception {
        Session session = new Session("anim.gif");
        session.share(R.id.btn_share_twitter);
        // A new session is logged out, so the sign-in screen opens before any post dialog.
        assertTrue(session.host.top() instanceof LoginTwitter);
        session.answerTwitter(true);
        assertTrue(session.host.top() instanceof MainActivity);
        session.tweet("My GIF");
        // A GIF under the size switch is tweeted as media, so the tweet text is the status alone.
        assertEquals(Arrays.asList("My GIF"), session.host.services.tweets);
        assertArrayEquals(Files.readAllBytes(session.gif.toPath()), session.host.services.tweetMedia.get(0));
        assertEquals(session.host.app.getString(R.string.share_success), ShadowToast.getTextOfLatestToast());
    }

    /** J32, J33 from the Giphy tab: Facebook and Twitter share the GIF's page link, which answers. */
    @Test
    public void giphyItemSharesItsPageLink() throws Exception {
        Session session = new Session("anim.gif");
        // The copy in giphyFolder, named wave.gif, becomes the item the Giphy tab lists.
        Files.copy(session.gif.toPath(), new File(session.host.giphyFolder, "wave.gif").toPath());
        ((TabLayout) session.main.findViewById(R.id.main_tablayout)).getTabAt(1).select();
        session.host.run(500);
        // The try-again button starts the tab's loading, which fills the grid.
        View page = Host.find(session.main.getWindow().getDecorView(), View.class,
                view -> view.getId() == R.id.btn_giphy_try_again && view.isShown());
        page.performClick();
        session.host.run(3000);
        GridView grid = Host.find(session.main.getWindow().getDecorView(), GridView.class,
                view -> view.getId() == R.id.grid_view && view.isShown());
        grid.getChildAt(0).performClick();
        session.host.run(1000);

        // A Giphy item's link is its page on the services, formed from its name, not a media file
        // link.
        String link = session.host.services.getBase() + "/giphy.com/gifs/wave";
        // Share is tapped directly because a Giphy item's share opens the link dialog, whose link
        // is read before any button is tapped.
        session.main.findViewById(R.id.btn_item_share).performClick();
        session.host.run(500);
        assertEquals(link, session.shownLink());
        session.tap(R.id.btn_share_facebook);
        assertEquals(link, session.facebookLink());
        // The page link answers with a page that mentions the GIF's file name.
        assertTrue(new String(Session.download(link)).contains("wave.gif"));
        session.answerFacebook();
        // A second share reopens the link dialog, and its Twitter button leads to the sign-in.
        session.share(R.id.btn_share_twitter);
        session.answerTwitter(true);
        session.tweet("link");
        assertEquals(Arrays.asList("link \n " + link), session.host.services.tweets);
    }
}
