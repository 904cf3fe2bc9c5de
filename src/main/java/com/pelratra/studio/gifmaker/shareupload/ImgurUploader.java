/*
 * Uploads a local file to one of two hosts and reports the resulting URL or a failure to one
 * UploadListener, with a blocking dialog and a toast around each upload. uploadToGiphy runs a
 * GiphyUploadTask: its background step calls GiphyUploader.upload, and its post-execute step reads
 * isSuccess and getGifUrl. uploadToImgur hands ImgurUpload a freshly built callback. Both paths
 * hold the shared screen-bright wake lock during the upload and release it only if it is still
 * held. The listener, dialogs and wake lock are instance fields, so overlapping uploads on one
 * instance overwrite each other's state.
 */
package com.pelratra.studio.gifmaker.shareupload;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.widget.Toast;

import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.util.NetworkUtils;
import com.pelratra.studio.gifmaker.view.DialogHelper;

import java.io.File;

/**
 * Two upload paths share one listener: uploadToGiphy uses GiphyUploader and uploadToImgur
 * uses ImgurUpload. setListener replaces the previous listener, so only the latest caller is
 * notified.
 */
public class ImgurUploader {
    private Context context;
    private GiphyUploader giphyUploader;
    private ImgurUpload imgurUpload;
    private UploadListener listener;
    private Dialog loadingDialog;
    private ProgressDialog progressDialog;
    private ImgurUpload.UploadCallback uploadCallback;
    /**
     * Created once in the constructor and reused for every upload. The Giphy path acquires it on
     * the background thread; uploadToImgur acquires it on the calling thread.
     */
    PowerManager.WakeLock wakeLock;

    class GiphyUploadTask extends AsyncTask<String, Void, Void> {
        GiphyUploadTask() {
        }

        /**
         * The wake lock is taken even when there is no internet access. The upload is then
         * skipped, and onUploadFinished reports a failure (each upload has a new GiphyUploader).
         */
        protected Void uploadInBackground(String... params) {
            ImgurUploader.this.wakeLock.acquire();
            if (NetworkUtils.hasInternetAccess()) {
                ImgurUploader.this.giphyUploader.upload(new File(params[0]));
            }
            if (ImgurUploader.this.wakeLock.isHeld()) {
                ImgurUploader.this.wakeLock.release();
            }
            return null;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // Kept on the outer instance so that onUploadFinished can dismiss it once the
            // background step ends.
            ImgurUploader.this.loadingDialog = DialogHelper.showUploadGiphyDialog(ImgurUploader.this.context);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onUploadFinished(aVoid);
        }

        protected void onUploadFinished(Void aVoid) {
            super.onPostExecute(aVoid);
            // The dialog closes even when no listener is set, but the toasts below are shown only
            // when a listener exists.
            ImgurUploader.this.loadingDialog.dismiss();
            if (ImgurUploader.this.listener != null) {
                // Reads the uploader assigned in uploadToGiphy, so the flag and URL come from the
                // upload call made in uploadInBackground.
                if (ImgurUploader.this.giphyUploader.isSuccess()) {
                    ImgurUploader.this.listener.onSuccess(ImgurUploader.this.giphyUploader.getGifUrl());
                    Toast.makeText(ImgurUploader.this.context, ImgurUploader.this.context.getString(R.string.upload_success), Toast.LENGTH_LONG).show();
                    return;
                }
                ImgurUploader.this.listener.onFailure();
                Toast.makeText(ImgurUploader.this.context, ImgurUploader.this.context.getString(R.string.upload_fail), Toast.LENGTH_LONG).show();
            }
        }

        protected Void doInBackground(String... params) {
            return uploadInBackground(params);
        }
    }

    public ImgurUploader(Context context) {
        this.giphyUploader = new GiphyUploader(context);
        this.imgurUpload = new ImgurUpload(context);
        this.context = context;
        // SCREEN_BRIGHT_WAKE_LOCK keeps the screen on while held; the tag only labels the lock for
        // the system.
        this.wakeLock = ((PowerManager) this.context.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "GIF_LOCK");
    }

    private void createUploadCallback() {
        // Both branches dismiss the progress dialog and release the lock before checking the
        // listener, so cleanup happens even with no listener; unlike the Giphy path, the toast
        // here is shown regardless.
        this.uploadCallback = new ImgurUpload.UploadCallback() {
            public void onSuccess(ImgurResponse response) {
                ImgurUploader.this.progressDialog.dismiss();
                if (ImgurUploader.this.wakeLock.isHeld()) {
                    ImgurUploader.this.wakeLock.release();
                }
                if (ImgurUploader.this.listener != null) {
                    ImgurUploader.this.listener.onSuccess(response.data.link);
                }
                Toast.makeText(ImgurUploader.this.context, ImgurUploader.this.context.getString(R.string.upload_success), Toast.LENGTH_LONG).show();
            }

            public void onError() {
                ImgurUploader.this.progressDialog.dismiss();
                if (ImgurUploader.this.wakeLock.isHeld()) {
                    ImgurUploader.this.wakeLock.release();
                }
                if (ImgurUploader.this.listener != null) {
                    ImgurUploader.this.listener.onFailure();
                }
                Toast.makeText(ImgurUploader.this.context, ImgurUploader.this.context.getString(R.string.upload_fail), Toast.LENGTH_LONG).show();
            }
        };
    }

    public void setListener(UploadListener listener) {
        this.listener = listener;
    }

    public void uploadToGiphy(String filePath) {
        this.giphyUploader = new GiphyUploader(this.context);
        new GiphyUploadTask().execute(new String[]{filePath});
    }

    public void uploadToImgur(String filePath) {
        // Indeterminate and not cancelable. It must be assigned before the callback fires, because
        // the callback dismisses whatever progressDialog holds at that moment.
        this.progressDialog = ProgressDialog.show(this.context, null, this.context.getString(R.string.uploading), true, false);
        createUploadCallback();
        // Released only inside the callback, so the lock stays held until ImgurUpload reports
        // onSuccess or onError.
        this.wakeLock.acquire();
        this.imgurUpload.upload(new File(filePath), this.uploadCallback);
    }

    public interface UploadListener {
        void onFailure();

        void onSuccess(String url);
    }
}
