/*
 * Routes a share request for a GIF or its video to a destination chosen by an integer target code.
 * The destinations are link shares through the Facebook ShareDialog, posts through twitter4j,
 * uploads through ImgurUploader, and intents to other apps. Link and upload paths run AsyncTasks
 * that show a progress dialog, check reachability or encode a video, and end in showResultToast or
 * a share-options dialog. The Twitter path may detour through a login activity, keeping the path
 * in mPendingShareTwitterPath until handleLoginResult is called. Facebook results arrive only if
 * the hosting activity forwards them to onActivityResult. Many methods cast the context to
 * Activity, so it must be one.
 */
package com.pelratra.studio.gifmaker.shareupload;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.process.EncodeProgressListener;
import com.pelratra.studio.gifmaker.process.FrameExtractor;
import com.pelratra.studio.gifmaker.util.AdManager;
import com.pelratra.studio.gifmaker.util.AppUtils;
import com.pelratra.studio.gifmaker.util.Logger;
import com.pelratra.studio.gifmaker.util.NetworkUtils;
import com.pelratra.studio.gifmaker.gif.model.GifItem;
import com.pelratra.studio.gifmaker.view.DialogHelper;
import com.pelratra.studio.gifmaker.view.dialog.DirectoryPickerDialog;
import com.pelratra.studio.gifmaker.view.dialog.ShowUrlDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class ShareManager {
    /**
     * Request code passed to startActivityForResult when shareToTwitter launches LoginTwitter.
     */
    public static int TWITTER_LOGIN_REQUEST = 3212;

    private ShowUrlDialog mShareOptionDialog;
    private Context mContext;
    private ImgurUploader mUploader;

    private ShareDialog mShareDialog;
    /**
     * Created lazily in shareToFacebook together with mShareDialog; until then onActivityResult
     * forwards nothing.
     */
    private CallbackManager mCallbackManager;

    /**
     * Set only when shareToTwitter has to start a login first; handleLoginResult posts this path
     * after a successful login.
     */
    private String mPendingShareTwitterPath;

    /**
     * Item from the latest shareItem call. uploadAndShare writes uploaded URLs back into it, so a
     * later share of the same item skips the upload.
     */
    private GifItem item;

    public ShareManager(Context context) {
        mContext = context;
        mUploader = new ImgurUploader(mContext);
        mShareOptionDialog = new ShowUrlDialog(context);
        // The SDK is initialized with the application context before any ShareDialog or
        // CallbackManager is created in shareToFacebook.
        FacebookSdk.sdkInitialize(mContext.getApplicationContext());
    }

    private void uploadFile(String path, final ImgurUploader.UploadListener listener) {
        // ImgurUploader holds one listener, so this replaces any listener set by uploadAndShare.
        // Despite the uploader's name, this path always goes through uploadToGiphy.
        mUploader.setListener(listener);
        if (NetworkUtils.isNetworkConnected(mContext)) {
            mUploader.uploadToGiphy(path);
            return;
        }
        Toast.makeText(mContext, mContext.getString(R.string.no_internet_access), Toast.LENGTH_LONG).show();
    }

    private void showShareOptions(String title, final String url) {
        // Dialog result ids reuse the target codes: 4 shares the URL as a Facebook link, 5 posts
        // it to Twitter, and any other id does nothing.
        mShareOptionDialog.showWithUrl(title, url, new DialogHelper.DialogResultListener() {
            @Override
            public void onResult(int id) {
                switch (id) {
                    case 4:
                        shareLink(url, null);
                        break;
                    case 5:
                        shareToTwitter(url);
                        break;
                }
            }
        });
    }

    /**
     * Callers include postToTwitter, which runs in a background thread, so the toast and ad are
     * posted to the UI thread.
     */
    private void showResultToast(boolean success) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, (success) ? mContext.getString(R.string.share_success) : mContext.getString(R.string.share_fail), Toast.LENGTH_LONG).show();
                // The interstitial follows successful shares only.
                if (success) AdManager.getInstance().showInterstitial(null);
            }
        });
    }

    /**
     * Target 6 uploads through uploadToGiphy and target 7 through uploadToImgur. The resulting
     * URL is cached on item: giphyUploadUrl for 6, imgurUploadUrl for 7. For any other target the
     * listener is set but nothing is uploaded.
     */
    private void uploadAndShare(final int shareTarget, final String file) {
        mUploader.setListener(new ImgurUploader.UploadListener() {
            @Override
            public void onFailure() {
                Toast.makeText(mContext, mContext.getString(R.string.upload_fail), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(String url) {
                // item is still null when shareFile was called directly, before any shareItem
                // call.
                if (item!=null) {
                    if (shareTarget==6) item.giphyUploadUrl=url;
                    else if (shareTarget==7) item.imgurUploadUrl=url;
                }
                // A null title; the options dialog then lets the user share the new URL as a link
                // or a tweet.
                showShareOptions(null, url);
            }
        });
        if (NetworkUtils.isNetworkConnected(mContext)) {
            if (shareTarget == 6) {
                mUploader.uploadToGiphy(file);
                return;
            }

            if (shareTarget == 7) {
                mUploader.uploadToImgur(file);
            }
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.no_internet_access), Toast.LENGTH_LONG).show();
        }
    }

    private void shareLink(String videoUrl, String localVideoPath) {
        // With no URL, the local file is uploaded first. The uploaded URL then takes the same
        // reachability check and Facebook share as a URL that was passed in.
        if (videoUrl == null) {
            uploadFile(localVideoPath, new ImgurUploader.UploadListener() {
                @Override
                public void onFailure() {
                    Toast.makeText(mContext, mContext.getString(R.string.share_fail), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSuccess(String url) {
                    // Only a reachable URL reaches shareToFacebook; an unreachable one ends in a
                    // failure toast from ConnectionCheckTask.
                    new ConnectionCheckTask(mContext, url, new ShareCallback() {
                        @Override
                        public void onFinished(Boolean result) {
                            Logger.logVerboseTagged("j.doe", "onFinsihed " + result);
                            showResultToast(result);
                        }
                    }).execute();
                }
            });
            return;
        }

        new ConnectionCheckTask(mContext, videoUrl, new ShareCallback() {
            @Override
            public void onFinished(Boolean result) {
                Logger.logVerboseTagged("j.doe", "onFinsihed " + result);
                showResultToast(result);
            }
        }).execute();
    }

    /**
     * Completion hook for the share tasks, where true means success. postToTwitter can invoke it
     * from a background thread, so the implementations here route UI work through showResultToast.
     */
    interface ShareCallback {
        void onFinished(Boolean result);
    }

    /**
     * Runs postToTwitter off the UI thread behind a non-cancelable dialog. The listener is called
     * from the background thread before onPostExecute dismisses the dialog.
     */
    public class TwitterUploadTask extends AsyncTask<Void, Void, Void> {
        private Context context;
        private String path;
        private String status;
        private ProgressDialog bar;
        private ShareCallback listener;

        public TwitterUploadTask(Context context, String path, String status, ShareCallback listener) {
            this.context = context;
            this.path = path;
            this.status = status;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            postToTwitter(context, path, status, listener);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            bar.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            bar = ProgressDialog.show(context, null, context.getString(R.string.uploading), true, false);
        }
    }

    /**
     * Checks URL reachability in the background. Back on the UI thread, it either opens the
     * Facebook share dialog for the URL or shows a failure toast.
     */
    public class ConnectionCheckTask extends AsyncTask<Void, Void, Boolean> {
        private Context context;
        private String path;
        private ShareCallback listener;
        private ProgressDialog dialog;

        public ConnectionCheckTask(Context context, String url, ShareCallback listener) {
            this.context = context;
            this.path = url;
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return NetworkUtils.isUrlReachable(path);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // The progress dialog is dismissed only after shareToFacebook returns, so the Facebook
            // dialog is requested while this one is still on screen.
            if (aBoolean) {
                shareToFacebook(context, path, listener);
            } else {
                showResultToast(false);
            }
            dialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialog.show(context, null, context.getString(R.string.uploading), true, false);
        }
    }

    /**
     * Params are [sourcePath, destinationPath]. Copies the encoded video, registers the copy with
     * the gallery, then deletes the source, only once both have succeeded.
     */
    class FileCopyTask extends AsyncTask<String, Integer, Boolean> {
        private ProgressDialog bar;
        private String toPath;

        @Override
        protected Boolean doInBackground(String... params) {
            return copyFile(params[0], params[1]);
        }

        protected Boolean copyFile(String fromPath, String toPath) {
            this.toPath = toPath;
            try {
                // An existing file at the destination is deleted first, so the copy replaces it.
                if (new File(toPath).exists()) {
                    new File(toPath).delete();
                }

                InputStream inStream = new FileInputStream(fromPath);
                OutputStream outStream = new FileOutputStream(toPath);
                byte[] buffer = new byte[1024];
                int length;
                int totalLength = 0;
                // The stream's available() count at the start serves as the total size when
                // computing the percentage below.
                int byteCount = inStream.available();
                while ((length = inStream.read(buffer)) != -1) {
                    totalLength += length;
                    outStream.write(buffer, 0, length);

                    // Example: 2048 bytes copied of a byteCount of 8192 gives 2048/8192*100 = 25.
                    int p = (int) ((float) totalLength / byteCount * 100);
                    publishProgress(p);
                }
                inStream.close();
                outStream.flush();
                outStream.close();

                // The gallery learns of the copy before the source is deleted. An exception
                // anywhere earlier returns false and leaves the source in place.
                AppUtils.addVideoToGallery(mContext, toPath);
                new File(fromPath).delete();
                return true;
            } catch (FileNotFoundException fnfe1) {
                fnfe1.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            onCopyResult(aBoolean);
        }

        protected void onCopyResult(Boolean aBoolean) {
            // Dismissed only if it is still showing; the result toast, with its ad on success,
            // follows in both cases.
            if (bar != null && bar.isShowing()) bar.dismiss();
            showResultToast(aBoolean);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            bar = new ProgressDialog(mContext);
            bar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            bar.setCancelable(false);
            bar.setMessage(mContext.getString(R.string.loading));
            // Starts indeterminate; updateProgress switches it to a 0–100 bar when the first
            // percentage is published.
            bar.setIndeterminate(true);
            bar.setMax(100);
            bar.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }

        protected void updateProgress(Integer[] values) {
            super.onProgressUpdate(values);
            bar.setIndeterminate(false);
            bar.setProgress(values[0]);
        }
    }

    /**
     * Encodes a GIF to an .mp4 named after the GIF's base name in the video folder, then hands the
     * file to the handler for sharePlatform. Code 101 goes to shareToInstagram, 102 to
     * shareToWhatsApp and 103 to shareViaChooser.
     */
    public class ShareTask extends AsyncTask<Void, Integer, Boolean> {
        private Context context;
        private String gifPath;
        private String outputPath;
        private int sharePlatform;
        private File outputFile;
        private ProgressDialog bar;
        private int frameCount;

        public ShareTask(Context context, String gifPath, int sharePlatform) {
            this.context = context;
            this.gifPath = gifPath;
            // Example: if getGifBaseName returns cat, the output is cat.mp4 inside
            // AppUtils.getVideoFolder().
            this.outputPath = AppUtils.getVideoFolder() + File.separator + AppUtils.getGifBaseName(gifPath) + ".mp4";
            this.outputFile = new File(outputPath);
            this.sharePlatform = sharePlatform;
            frameCount=0;
            // The frame count is read here, on the constructing thread, to size the progress bar.
            // A decode failure leaves it at 0, which makes encodeVideo return false without
            // encoding.
            try {
                pl.droidsonroids.gif.GifDrawable gifDecoder = new pl.droidsonroids.gif.GifDrawable(gifPath);
                frameCount=gifDecoder.getNumberOfFrames();
                gifDecoder.recycle();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return encodeVideo(params);
        }

        protected Boolean encodeVideo(Void[] params) {
            if (frameCount == 0) return false;
            // An existing output file is reused without re-encoding, so sharing the same GIF again
            // goes straight to onEncodeResult.
            if (outputFile.exists()) return true;

            return FrameExtractor.encodeToVideo(context, gifPath, outputPath, new EncodeProgressListener() {
                @Override
                public void onProgress(int progress) {
                    publishProgress(progress);
                }
            });
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            onEncodeResult(aBoolean);
        }

        protected void onEncodeResult(Boolean aBoolean) {
            bar.dismiss();
            // Success needs both the encoder's result and the file on disk. Platform codes other
            // than 101–103 do nothing even on success.
            if (aBoolean && outputFile.exists()) {
                switch (sharePlatform) {
                    case 101:
                        shareToInstagram();
                        break;
                    case 102:
                        shareToWhatsApp();
                        break;
                    case 103:
                        shareViaChooser();
                        break;
                }
            } else {
                Toast.makeText(context, context.getString(R.string.share_fail), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            bar = new ProgressDialog(context);
            bar.setTitle(null);
            bar.setMessage(context.getString(R.string.uploading));
            bar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            bar.setIndeterminate(true);
            // The maximum is the frame count, so the values the encoder publishes are drawn
            // against it.
            bar.setMax(frameCount);
            bar.setCancelable(false);
            bar.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }

        protected void updateProgress(Integer[] values) {
            bar.setIndeterminate(false);
            bar.setProgress(values[0]);
            super.onProgressUpdate(values);
        }

        private void shareToInstagram() {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("video/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, AppUtils.getFileUri(context, outputFile));
            shareIntent.setPackage("com.instagram.android");
            // If no app with that package can take the intent, startActivityForResult throws
            // ActivityNotFoundException and the store page for the package is opened instead.
            try {
                ((Activity) context).startActivityForResult(shareIntent, 1108);
            } catch (ActivityNotFoundException e) {
                AppUtils.openAppInMarket(context, "com.instagram.android");
            }
        }

        private void shareToWhatsApp() {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("video/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, AppUtils.getFileUri(context, outputFile));
            shareIntent.setPackage("com.whatsapp");
            try {
                ((Activity) context).startActivityForResult(shareIntent, 1108);
            } catch (ActivityNotFoundException e) {
                AppUtils.openAppInMarket(context, "com.whatsapp");
            }
        }

        private void shareViaChooser() {
            // The picker starts at AppUtils.saveFolder and suggests the output file name.
            // FileCopyTask then copies the video to the chosen path and deletes the original.
            DirectoryPickerDialog dialog = new DirectoryPickerDialog(context, AppUtils.saveFolder, outputFile.getName(), new DirectoryPickerDialog.OnDirectorySelectedListener() {
                @Override
                public void onPathSelected(String newPath) {
                    new FileCopyTask().execute(outputFile.getAbsolutePath(), newPath);
                }
            });
            dialog.show();
        }
    }

    public void handleLoginResult(int resultCode) {
        // On a successful login, the post dialog opens and mPendingShareTwitterPath is posted with
        // the typed text. Any other result code shows a login-failure toast.
        if (resultCode == LoginTwitter.RESULT_LOGGED_IN) {
            DialogHelper.showTwitterPostDialog(mContext, new DialogHelper.TwitterShareListener() {
                @Override
                public void onShare(String tweets) {
                    new TwitterUploadTask(mContext, mPendingShareTwitterPath, tweets, new ShareCallback() {
                        @Override
                        public void onFinished(Boolean result) {
                            showResultToast(result);
                        }
                    }).execute();
                }
            });
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.login_fail), Toast.LENGTH_LONG).show();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Gives Facebook's activity result to the CallbackManager so the callback registered in
        // shareToFacebook can fire.
        if (mCallbackManager != null)
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Targets 4 and 5 prefer getUploadedUrl() over filePath. Targets 6 and 7 reuse a cached URL when
     * present. Every other code goes to shareFile with filePath.
     */
    public void shareItem(int target, GifItem item) {
        this.item=item;
        String uploadedUrl=item.getUploadedUrl();
        switch (target) {
            case 4:
                if (uploadedUrl!=null) shareLink(uploadedUrl,null);
                else shareLink(null,item.filePath);
                break;
            case 5:
                // A URL string does not name an existing file, so shareVideo passes it straight to
                // shareToTwitter. Only a large local file gets uploaded first.
                shareVideo(uploadedUrl==null?item.filePath:uploadedUrl);
                break;
            case 6:
                if (item.giphyUploadUrl!=null) showShareOptions(null, item.giphyUploadUrl);
                else uploadAndShare(target, item.filePath);
                break;
            case 7:
                if (item.imgurUploadUrl!=null) showShareOptions(null, item.imgurUploadUrl);
                else uploadAndShare(target, item.filePath);
                break;
            default:
                shareFile(target, item.filePath);
        }
    }

    public void shareFile(int shareTarget, String localVideoPath) {
        // Targets 8 and 12 work on the local file alone and run before the connectivity check.
        // Every later target returns early with a toast when offline.
        if (shareTarget == 8) {
            shareViaIntent(localVideoPath);
            return;
        } else if (shareTarget == 12) {
            shareViaChooser(localVideoPath);
            return;
        }

        if (!NetworkUtils.isNetworkConnected(mContext)) {
            Toast.makeText(mContext, mContext.getString(R.string.no_internet_access), Toast.LENGTH_LONG).show();
            return;
        }

        // Codes not listed here do nothing once the network check passes.
        switch (shareTarget) {
            case 4:
                shareLink(null, localVideoPath);
                break;
            case 5:
                shareVideo(localVideoPath);
                break;
            case 6:
            case 7:
                uploadAndShare(shareTarget, localVideoPath);
                break;
            case 9:
                shareToInstagram(localVideoPath);
                break;
            case 10:
                shareToGooglePlus(localVideoPath);
                break;
            case 11:
                shareToWhatsApp(localVideoPath);
                break;
        }
    }

    /**
     * The dialog and callback manager are created once and reused, while the callback is
     * registered again on every call with the current listener.
     */
    public void shareToFacebook(Context context, String videoUrl, final ShareCallback listener) {
        if (mShareDialog == null) mShareDialog = new ShareDialog((Activity) context);
        if (mCallbackManager == null) mCallbackManager = CallbackManager.Factory.create();
        mShareDialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                listener.onFinished(true);
            }

            @Override
            public void onCancel() {
                listener.onFinished(false);
            }

            @Override
            public void onError(FacebookException error) {
                error.printStackTrace();
                listener.onFinished(false);
            }
        });

        // If the link dialog cannot be shown, the listener gets false at once, which for
        // ConnectionCheckTask's listener means a failure toast.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentTitle("Video to Gif")
                    .setContentDescription("Example Apps")
                    .setContentUrl(Uri.parse(videoUrl))
                    .build();

            mShareDialog.show(linkContent);
        } else {
            Logger.logVerboseTagged("j.doe", "canShow");
            listener.onFinished(false);
        }
    }

    /**
     * Runs inside TwitterUploadTask's background step and makes blocking network calls. Consumer
     * credentials come from string resources and access tokens from LoginTwitter.
     */
    public void postToTwitter(Context context, String videoPath, String status, ShareCallback listener) {
        boolean success=false;
        if (LoginTwitter.isLoggedIn(context)) {

            ConfigurationBuilder cb = LoginTwitter.createConfigurationBuilder(context);
            cb.setOAuthConsumerKey(context.getResources().getString(R.string.twitter_consumer_key));
            cb.setOAuthConsumerSecret(context.getResources().getString(R.string.twitter_consumer_secret));

            cb.setOAuthAccessToken(LoginTwitter.getAccessToken(context));
            cb.setOAuthAccessTokenSecret(LoginTwitter.getTokenSecret(context));

            Configuration config = cb.build();
            Twitter twitter = new TwitterFactory(config).getInstance();

            // An existing local file is attached as media. Otherwise videoPath is treated as a URL
            // and, if reachable, appended to the status text.
            if (videoPath != null) {
                File file = new File(videoPath);

                try {
                    if (file.exists()) {
                        StatusUpdate upd = new StatusUpdate(status);
                        upd.setMedia(file);
                        twitter.updateStatus(upd);
                        success=true;
                    } else if (NetworkUtils.isUrlReachable(videoPath)) {
                        twitter.updateStatus(new StatusUpdate(status + " \n " + videoPath));
                        success = true;
                    }

                } catch (TwitterException e1) {
                    e1.printStackTrace();
                }
            }
        }
        // Reached on every path. The result is false unless an updateStatus call returned: not
        // logged in, a null path, an unreachable URL or a TwitterException all give false.
        listener.onFinished(success);
    }

    public void shareToTwitter(final String videoPath) {
        if (!LoginTwitter.isLoggedIn(mContext)) {
            // Saved because the login result arrives later through the host activity, and
            // handleLoginResult needs the path then.
            mPendingShareTwitterPath = videoPath;
            ((Activity) mContext).startActivityForResult(new Intent(mContext, LoginTwitter.class), TWITTER_LOGIN_REQUEST);
            return;
        }

        DialogHelper.showTwitterPostDialog(mContext, new DialogHelper.TwitterShareListener() {
            @Override
            public void onShare(String tweets) {
                new TwitterUploadTask(mContext, videoPath, tweets, new ShareCallback() {
                    @Override
                    public void onFinished(Boolean result) {
                        showResultToast(result);
                    }
                }).execute();
            }
        });
    }

    public void shareGeneric(String url) {
        showShareOptions(mContext.getString(R.string.share), url);
    }

    public void shareVideo(final String videoPath) {
        File file = new File(videoPath);
        // Files over 3 * 1024 * 1024 = 3,145,728 bytes are uploaded first and the resulting URL is
        // tweeted. Smaller files, missing files and URLs go to shareToTwitter unchanged.
        if (file.exists() && file.length() > 3 * 1024 * 1024) {
            uploadFile(videoPath, new ImgurUploader.UploadListener() {
                @Override
                public void onFailure() {
                    showResultToast(false);
                }

                @Override
                public void onSuccess(String url) {
                    shareToTwitter(url);
                }
            });
            return;
        }
        shareToTwitter(videoPath);
    }

    private void shareViaIntent(String path) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, AppUtils.getFileUri(mContext, new File(path)));
        shareIntent.setType("image/*");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(shareIntent, mContext.getResources().getString(R.string.share_via));
        ((Activity) mContext).startActivity(chooser);
    }

    private void shareViaChooser(String path) {
        // Code 103 makes ShareTask encode the GIF to video and then open the folder picker.
        new ShareTask(mContext, path, 103).execute();
    }

    private void shareToWhatsApp(String path) {
        // Once the stored preference is true, the notice dialog is skipped and the share starts at
        // once.
        if (AppUtils.getBooleanPref(mContext, "notice_whats_app")) {
            new ShareTask(mContext, path, 102).execute();
            return;
        }
        DialogHelper.showWhatsAppDialog(mContext, new DialogHelper.DialogResultListener() {
            @Override
            public void onResult(int id) {
                // Result id 2 stores the preference so later calls skip the dialog; any result
                // still starts the share.
                if (id == 2)
                    AppUtils.saveBooleanPref(mContext, "notice_whats_app", true);
                new ShareTask(mContext, path, 102).execute();
            }
        });
    }

    private void shareToGooglePlus(String path) {
        com.google.android.gms.plus.PlusShare.Builder builder = new com.google.android.gms.plus.PlusShare.Builder(mContext);
        // the CharSequence cast picks the text overload, not the String (type) one
        builder.setText((CharSequence) "Gif maker - GIf Editor _ Example Apps");
        builder.setStream(AppUtils.getFileUri(mContext, new File(path)));
        builder.setType("image/*");
        try {
            ((Activity) mContext).startActivityForResult(builder.getIntent(), 1108);
        } catch (ActivityNotFoundException e) {
            AppUtils.openAppInMarket(mContext, "com.google.android.apps.plus");
        }
    }

    private void shareToInstagram(String path) {
        // Same notice flow as shareToWhatsApp: a stored true preference skips the dialog, and
        // otherwise the share starts after any dialog result.
        if (AppUtils.getBooleanPref(mContext, "notice_instagram")) {
            new ShareTask(mContext, path, 101).execute();
            return;
        }
        DialogHelper.showCustomDialog(mContext, mContext.getResources().getString(R.string.notice) + " !",
                mContext.getResources().getString(R.string.notice_instagram),
                mContext.getResources().getString(R.string.ok),
                mContext.getResources().getString(R.string.do_not_show_again), null,
                false,
                new DialogHelper.DialogResultListener() {
                    @Override
                    public void onResult(int id) {
                        if (id == 2)
                            AppUtils.saveBooleanPref(mContext, "notice_instagram", true);
                        new ShareTask(mContext, path, 101).execute();
                    }
                });
    }
}
