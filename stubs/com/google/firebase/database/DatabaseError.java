/*
 * Stand-in for the Firebase Realtime Database client, which no registry here serves: the reason a
 * listener was cancelled (the in-memory tree never cancels one).
 */
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    public DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public RuntimeException toException() {
        return new RuntimeException(message);
    }
}
