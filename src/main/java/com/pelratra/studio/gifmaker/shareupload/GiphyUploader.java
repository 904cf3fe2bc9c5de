/*
 * Uploads one GIF file to Giphy in a single blocking OkHttp call and stores the outcome in two
 * fields that the caller reads afterwards. upload clears both fields, posts a multipart form
 * holding the api_key and the file, and on a 2xx answer takes the id from the JSON and formats it
 * into the link. A refused status, an I/O error or an answer without data.id leaves success false
 * and gifUrl null.
 */
package com.pelratra.studio.gifmaker.shareupload;

import android.content.Context;

import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.util.Logger;
import com.pelratra.studio.gifmaker.util.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads a GIF to Giphy (upload API, multipart with the app's api_key) and keeps the public link
 * of the uploaded GIF, built from the id Giphy answers with.
 */
public class GiphyUploader {
    private static final String UPLOAD_URL = "https://upload.giphy.com/v1/gifs";
    private static final String GIF_URL = "https://media.giphy.com/media/%s/giphy.gif";

    private final OkHttpClient client = new OkHttpClient();
    private final String apiKey;
    /**
     * Both result fields belong to the latest upload only, so two uploads on one instance at once
     * would overwrite each other's outcome.
     */
    private boolean success;
    private String gifUrl;

    public GiphyUploader(Context context) {
        apiKey = context.getString(R.string.giphy_api_key);
    }

    /**
     * Blocking: call it off the main thread. Afterwards isSuccess and getGifUrl tell the outcome.
     */
    public void upload(File file) {
        // Cleared first so a failed call never leaves the link of an earlier upload readable.
        success = false;
        gifUrl = null;
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("api_key", apiKey)
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("image/gif"), file))
                .build();
        Request request = new Request.Builder()
                .url(NetworkUtils.serviceUrl(UPLOAD_URL))
                .post(body)
                .build();
        // try-with-resources closes the response and its body on every path, including the early
        // return on a refused status.
        try (Response response = client.newCall(request).execute()) {
            // The body is read before the status check so a refusal can log Giphy's error text; a
            // missing body reads as an empty string.
            String answer = response.body() != null ? response.body().string() : "";
            if (!response.isSuccessful()) {
                Logger.logVerbose("Giphy upload refused: " + response.code() + " " + answer);
                return;
            }
            // Expects {"data": {"id": ...}}; a missing key throws JSONException, caught below,
            // which leaves success false.
            String id = new JSONObject(answer).getJSONObject("data").getString("id");
            gifUrl = NetworkUtils.serviceUrl(String.format(GIF_URL, id));
            success = true;
        } catch (IOException | JSONException e) {
            Logger.logVerboseWithThrowable("Giphy upload failed", e);
        }
    }

    public boolean isSuccess() {
        return success;
    }

    public String getGifUrl() {
        return gifUrl;
    }
}
