/*
 * Stand-in for Firebase Realtime Database (firebase-database) DatabaseReference, which Maven
 * Central does not serve. It reads and writes the local tree of FirebaseDatabase; listeners are
 * called on the main thread.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A location in the database.
 */
public class DatabaseReference {

    private final FirebaseDatabase database;
    private final List<String> path;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    private List<String> resolve(String relativePath) {
        List<String> result = new ArrayList<>(path);
        for (String key : relativePath.split("/")) {
            if (!key.isEmpty()) {
                result.add(key);
            }
        }
        return result;
    }

    /**
     * The reference at a path (keys separated by '/') below this one.
     */
    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, resolve(pathString));
    }

    /**
     * Reads the value here once and hands it to the listener on the main thread.
     */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(new DataSnapshot(database.read(path)));
            }
        });
    }

    /**
     * Writes each value at its path (relative to this reference, e.g. "/promotion-codes/"); a null
     * value removes the child. The listener is told on the main thread.
     */
    public void updateChildren(Map<String, Object> update, final CompletionListener listener) {
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            database.write(resolve(entry.getKey()), entry.getValue());
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onComplete(null, DatabaseReference.this);
                }
            }
        });
    }

    /**
     * Told when a write has finished; the error is null on success.
     */
    public interface CompletionListener {

        void onComplete(DatabaseError databaseError, DatabaseReference databaseReference);
    }
}
