/*
 * Stand-in for Firebase Realtime Database (firebase-database) GenericTypeIndicator, which Maven
 * Central does not serve.
 */
package com.google.firebase.database;

/**
 * Names a generic type for DataSnapshot.getValue: subclass it anonymously, e.g.
 * new GenericTypeIndicator&lt;Map&lt;String, Boolean&gt;&gt;() {}.
 */
public abstract class GenericTypeIndicator<T> {
}
