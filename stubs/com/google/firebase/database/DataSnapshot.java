/*
 * Stand-in for Firebase Realtime Database (firebase-database) DataSnapshot, which Maven Central
 * does not serve.
 */
package com.google.firebase.database;

/**
 * The value at a location when it was read: maps for nodes, or the value written.
 */
public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /**
     * The value as the indicated type, or null when the location holds nothing.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(GenericTypeIndicator<T> typeIndicator) {
        return (T) value;
    }
}
