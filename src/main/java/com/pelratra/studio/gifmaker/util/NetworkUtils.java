package com.pelratra.studio.gifmaker.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Network checks, and the one setting that says where the web services (Giphy, Imgur, Twitter)
 * are reached.
 */
public class NetworkUtils {
    /**
     * Address (scheme, host and port) that every web service URL is sent to, with the service's
     * own host as the first path segment; null sends each URL to its own host.
     */
    public static String serviceHost = null;

    public static String serviceUrl(String url) {
        if (serviceHost == null) {
            return url;
        }
        return serviceHost + "/" + url.substring(url.indexOf("://") + 3);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Blocking: whether the Giphy service answers at all.
     */
    public static boolean hasInternetAccess() {
        return responseCode(serviceUrl("https://api.giphy.com/")) > 0;
    }

    /**
     * Blocking: whether the URL answers with a success or redirect code.
     */
    public static boolean isUrlReachable(String url) {
        int code = responseCode(url);
        return code >= 200 && code < 400;
    }

    private static int responseCode(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("HEAD");
            return connection.getResponseCode();
        } catch (Exception e) {
            Logger.logVerboseWithThrowable("Not reachable: " + url, e);
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
