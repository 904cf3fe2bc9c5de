/*
 * Stand-in for Firebase Realtime Database (firebase-database) DatabaseError, which Maven Central
 * does not serve. The local tree never fails, so none is made.
 */
package com.google.firebase.database;

/**
 * Why a read or write failed.
 */
public class DatabaseError {

    private final String message;

    private DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
