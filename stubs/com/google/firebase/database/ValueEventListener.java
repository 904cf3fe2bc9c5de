/*
 * Stand-in for Firebase Realtime Database (firebase-database) ValueEventListener, which Maven
 * Central does not serve.
 */
package com.google.firebase.database;

/**
 * Receives the value at a location, on the main thread.
 */
public interface ValueEventListener {

    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
