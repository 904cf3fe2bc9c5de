/*
 * Registers four URI patterns, creates both tables, fills them by walking external storage, and
 * then serves query, insert, update and delete on whichever table the URI's pattern selects,
 * narrowing row URIs to their id and notifying the resolver after each change.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

/**
 * Stand-in for the device's media store (the "media" authority), which the host registers in
 * place of Robolectric's own provider: that one refuses the _data column, which this app (written
 * for legacy storage) reads and writes. It keeps the images and video tables with the columns the
 * app uses, answers queries with the projection, selection and sort order given, inserts and
 * deletes rows, and when it is created it indexes the image and video files already in external
 * storage, as the device's scanner would.
 */
public class MediaProvider extends ContentProvider {
    private static final int IMAGES = 1, IMAGE_ID = 2, VIDEO = 3, VIDEO_ID = 4;
    private static final String COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
            + " title TEXT, description TEXT, mime_type TEXT, _size INTEGER, date_added INTEGER,"
            + " date_modified INTEGER, datetaken INTEGER, bucket_id TEXT, bucket_display_name TEXT,"
            + " duration INTEGER";
    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        matcher.addURI("media", "*/images/media", IMAGES);
        matcher.addURI("media", "*/images/media/#", IMAGE_ID);
        matcher.addURI("media", "*/video/media", VIDEO);
        matcher.addURI("media", "*/video/media/#", VIDEO_ID);
        // The null name makes this an in-memory database, so the rows and the scanned index last
        // only as long as this provider, whereas the device's media store keeps them on disk.
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase database) {
                database.execSQL("CREATE TABLE images (" + COLUMNS + ")");
                database.execSQL("CREATE TABLE video (" + COLUMNS + ")");
            }

            @Override
            public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        scan(Environment.getExternalStorageDirectory());
        return true;
    }

    private void scan(File folder) {
        File[] files = folder == null ? null : folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                scan(file);
                continue;
            }
            String mime = mimeType(file.getName());
            if (mime == null) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("_data", file.getAbsolutePath());
            values.put("_display_name", file.getName());
            values.put("title", file.getName());
            values.put("mime_type", mime);
            values.put("_size", file.length());
            values.put("date_added", file.lastModified() / 1000);
            values.put("date_modified", file.lastModified() / 1000);
            values.put("datetaken", file.lastModified());
            values.put("bucket_id", String.valueOf(file.getParent().toLowerCase(Locale.US).hashCode()));
            values.put("bucket_display_name", file.getParentFile().getName());
            db.insert(mime.startsWith("video/") ? "video" : "images", null, values);
        }
    }

    /**
     * Only these eight extensions are indexed, while the device's scanner recognizes more formats,
     * so other media files in storage are absent from these tables.
     */
    private static String mimeType(String name) {
        String lower = name.toLowerCase(Locale.US);
        String extension = lower.substring(lower.lastIndexOf('.') + 1);
        switch (extension) {
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
            case "gif":
            case "webp":
            case "bmp":
                return "image/" + extension;
            case "mp4":
            case "3gp":
            case "webm":
                return "video/" + extension;
            default:
                return null;
        }
    }

    private String table(Uri uri) {
        int match = matcher.match(uri);
        if (match == IMAGES || match == IMAGE_ID) {
            return "images";
        }
        if (match == VIDEO || match == VIDEO_ID) {
            return "video";
        }
        throw new IllegalArgumentException("Unknown media Uri " + uri);
    }

    /** The selection of a row Uri (…/media/<id>) narrowed to that id. */
    private static String withId(Uri uri, String selection) {
        if (!uri.getLastPathSegment().matches("\\d+")) {
            return selection;
        }
        return selection == null ? "_id = ?" : "(" + selection + ") AND _id = ?";
    }

    /** The selection arguments of a row Uri, with its id as the last one. */
    private static String[] withIdArgs(Uri uri, String[] selectionArgs) {
        if (!uri.getLastPathSegment().matches("\\d+")) {
            return selectionArgs;
        }
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 0, count);
        }
        args[count] = uri.getLastPathSegment();
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = db.query(table(uri), projection, withId(uri, selection), withIdArgs(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(table(uri), null, values);
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db.delete(table(uri), withId(uri, selection), withIdArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db.update(table(uri), values, withId(uri, selection), withIdArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return matcher.match(uri) == VIDEO || matcher.match(uri) == VIDEO_ID ? "video/*" : "image/*";
    }
}
