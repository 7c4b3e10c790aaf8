/*
 * Stand-in for the Firebase Realtime Database client, which no registry here serves: a copy of the
 * value at one path, taken when the event was delivered.
 */
package com.google.firebase.database;

import com.google.gson.Gson;

public class DataSnapshot {
    private static final Gson gson = new Gson();

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /**
     * A HashMap for a node with children, otherwise String, Long, Double, Boolean or ArrayList;
     * null when nothing is stored here.
     */
    public Object getValue() {
        return value;
    }

    /**
     * Converts the stored value (e.g. a map of fields) to valueType with Gson.
     */
    public <T> T getValue(Class<T> valueType) {
        if (value == null) {
            return null;
        }
        if (valueType.isInstance(value)) {
            return valueType.cast(value);
        }
        return gson.fromJson(gson.toJsonTree(value), valueType);
    }

    public boolean exists() {
        return value != null;
    }
}
