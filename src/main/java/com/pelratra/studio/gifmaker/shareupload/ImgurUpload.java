/*
 * Sends one GIF to Imgur as the multipart "image" field with a Client-ID header, using OkHttp's
 * enqueue so the request runs off the caller's thread. Every outcome goes through deliver, which
 * posts to the main looper and calls exactly one of onSuccess or onError. A result counts as
 * success only when the status is 2xx, the JSON parses, its success flag is true and its link is
 * non-empty.
 */
package com.pelratra.studio.gifmaker.shareupload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.util.Logger;
import com.pelratra.studio.gifmaker.util.NetworkUtils;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Anonymous image upload to Imgur (API 3, the app's client id). The upload runs in the
 * background; the callback is called on the main thread.
 */
public class ImgurUpload {
    private static final String UPLOAD_URL = "https://api.imgur.com/3/image";

    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String clientId;

    public ImgurUpload(Context context) {
        clientId = context.getString(R.string.imgur_client_id);
    }

    public void upload(File file, final UploadCallback callback) {
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("image", file.getName(), RequestBody.create(MediaType.parse("image/gif"), file))
                .build();
        Request request = new Request.Builder()
                .url(NetworkUtils.serviceUrl(UPLOAD_URL))
                .header("Authorization", "Client-ID " + clientId)
                .post(body)
                .build();
        // enqueue returns at once; exactly one of onFailure or onResponse runs later on an OkHttp
        // background thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network failure, timeout or cancellation ends here, with no response to close.
                Logger.logVerboseWithThrowable("Imgur upload failed", e);
                deliver(callback, null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Stays null for a refused status or an unreadable answer, which deliver turns
                // into onError.
                ImgurResponse result = null;
                try {
                    String answer = response.body() != null ? response.body().string() : "";
                    if (response.isSuccessful()) {
                        result = ImgurResponse.fromJson(answer);
                    } else {
                        Logger.logVerbose("Imgur upload refused: " + response.code() + " " + answer);
                    }
                } catch (IOException | JSONException e) {
                    Logger.logVerboseWithThrowable("Imgur answer unreadable", e);
                } finally {
                    // Closed in finally so the connection is freed even when reading or parsing
                    // the body throws.
                    response.close();
                }
                // A parsed answer with success false or an empty link is still reported as an
                // error; result.data is never null here because fromJson always fills it.
                deliver(callback, result != null && result.success && !TextUtils.isEmpty(result.data.link) ? result : null);
            }
        });
    }

    private void deliver(final UploadCallback callback, final ImgurResponse response) {
        // Posting to the main looper keeps the callback off OkHttp's threads, so its code may
        // touch views.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (response != null) {
                    callback.onSuccess(response);
                } else {
                    callback.onError();
                }
            }
        });
    }

    public interface UploadCallback {
        void onSuccess(ImgurResponse response);

        void onError();
    }
}
