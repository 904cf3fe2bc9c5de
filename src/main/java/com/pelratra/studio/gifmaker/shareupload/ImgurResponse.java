/*
 * Parses Imgur's upload answer into a success flag and the image link: fromJson throws
 * JSONException when "data" or its "link" is missing, while a missing "success" reads as false.
 */
package com.pelratra.studio.gifmaker.shareupload;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Imgur's answer to an image upload: {"data": {"link": ..}, "success": true, "status": 200}.
 */
public class ImgurResponse {
    public boolean success;
    public Data data;

    public static class Data {
        public String link;
    }

    static ImgurResponse fromJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        ImgurResponse response = new ImgurResponse();
        response.success = object.optBoolean("success");
        response.data = new Data();
        response.data.link = object.getJSONObject("data").getString("link");
        return response;
    }
}
