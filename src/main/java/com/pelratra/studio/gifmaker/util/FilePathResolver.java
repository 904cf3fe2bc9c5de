/*
 * Resolves a Uri to a file path. A file Uri, or one with no scheme, gives its own path part. A
 * content Uri is queried for the MediaStore DATA column. Any other scheme yields null.
 */
package com.pelratra.studio.gifmaker.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Turns a file or media Uri into a file path, or null when it holds none.
 */
public class FilePathResolver {

    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            // Try-with-resources closes the cursor. A failing query is logged and falls through to
            // null.
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                // A null or empty cursor means the provider gives no path for this Uri.
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            } catch (Exception e) {
                Logger.logVerboseWithThrowable("Cannot resolve " + uri, e);
            }
        }
        return null;
    }
}
