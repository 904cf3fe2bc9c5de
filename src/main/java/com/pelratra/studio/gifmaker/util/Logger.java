/*
 * Forwards messages to android.util.Log, either under the fixed app tag or under a tag the caller
 * passes. String.valueOf turns a null message into the text "null" before it is logged.
 */
package com.pelratra.studio.gifmaker.util;

import android.util.Log;

/**
 * Thin wrappers over android.util.Log under the app's tag.
 */
public class Logger {
    private static final String TAG = "GifMaker";

    public static void logVerbose(String message) {
        Log.v(TAG, String.valueOf(message));
    }

    public static void logVerboseTagged(String tag, String message) {
        Log.v(tag, String.valueOf(message));
    }

    /**
     * Log prints the throwable's stack trace after the message.
     */
    public static void logVerboseWithThrowable(String message, Throwable throwable) {
        Log.v(TAG, String.valueOf(message), throwable);
    }

    public static void logInfo(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void logWarningTagged(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    /**
     * Unlike the other levels, errors always take the caller's tag.
     */
    public static void logError(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
