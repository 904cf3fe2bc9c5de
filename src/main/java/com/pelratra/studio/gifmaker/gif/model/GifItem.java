package com.pelratra.studio.gifmaker.gif.model;

import com.pelratra.studio.gifmaker.util.AppUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model for Gif
 */
public class GifItem {
    //File properties
    public String name;
    public String filePath;
    public long   lastModified;

    //Tracking values
    public String  giphyUploadUrl;
    public boolean selected;

    //Tracking values
    public String originalPath;


    //GIPHY: Links
    public String originalUrl;
    public String fixedWidthUrl;
    public String stillUrl;
    public String gifUrl;
    public String gifId;

    //Link of its Imgur upload
    public String  imgurUploadUrl;

    //LOCAL GIF
    public GifItem(String name, String filePath) {
        this.name = name;
        this.filePath = filePath;
        File f = new File(filePath);
        if (f.exists()) this.lastModified = f.lastModified();
        else this.lastModified = -1;
        giphyUploadUrl = null;

        //No tracking
        giphyUploadUrl = null;
        selected = false;

        stillUrl = null;
        originalUrl = null;
    }

    /**
     * Builds an item from a GIPHY result. A missing still size falls through to the next one. Any
     * other missing key throws JSONException, which is only printed, so every field after the
     * failing key keeps its default (null or false).
     */
    public GifItem(JSONObject gifJson) {
        try {
            //Build gif info
            this.gifId = gifJson.getString("id");
            this.gifUrl = gifJson.getString("url");

            JSONObject imagesJson = gifJson.getJSONObject("images");

            //Get first still image available
            this.stillUrl = getImageUrl(imagesJson, "fixed_width_small_still");
            if (stillUrl == null || stillUrl.equals("")) {
                stillUrl = getImageUrl(imagesJson, "fixed_width_still");
                if (stillUrl == null || stillUrl.equals("")) {
                    stillUrl = getImageUrl(imagesJson, "fixed_height_still");
                }
            }

            originalUrl = imagesJson.getJSONObject("original").getString("url");
            fixedWidthUrl = imagesJson.getJSONObject("fixed_width").getString("url");

            //Use the cached gif file if present
            File cachedFile = new File(AppUtils.getGifPath(gifId));
            if (cachedFile.exists()) {
                filePath = cachedFile.getAbsolutePath();
            }
            else {
                filePath = null;
            }

            //Use the cached original file if present
            cachedFile = new File(AppUtils.getOriginalGifPath(gifId));
            if (cachedFile.exists()) {
                originalPath = cachedFile.getAbsolutePath();
            }
            else {
                originalPath = null;
            }

            //Reset use properties
            name = null;
            giphyUploadUrl = null;
            imgurUploadUrl = null;
            selected = false;
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * URL of one image size of a GIPHY result, or null when that size is missing.
     */
    private static String getImageUrl(JSONObject imagesJson, String size) {
        JSONObject image = imagesJson.optJSONObject(size);
        return image == null ? null : image.optString("url", null);
    }

    /**
     * giphyUploadUrl wins over imgurUploadUrl; null when neither is set. filePath is never consulted
     * here.
     */
    public String getUploadedUrl() {
        if (giphyUploadUrl != null) return giphyUploadUrl;
        if (imgurUploadUrl != null) return imgurUploadUrl;
        return null;
    }
}
