/*
 * Stand-in for the Firebase Realtime Database client, which no registry here serves: a path in the
 * in-memory tree of its FirebaseDatabase.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = Collections.unmodifiableList(path);
    }

    /**
     * pathString may hold several segments separated by "/", e.g. "users/u1".
     */
    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                childPath.add(segment);
            }
        }
        return new DatabaseReference(database, childPath);
    }

    /**
     * Maps, strings, numbers, booleans and other objects (in their Gson JSON form) are stored; null
     * removes the node. The write is done when this returns, so the task is already successful.
     */
    public Task<Void> setValue(Object value) {
        database.write(path, value);
        return Tasks.forResult(null);
    }

    /**
     * The listener gets the current value at once and again after every change that touches this
     * path.
     */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(this, listener);
        return listener;
    }

    /**
     * The listener no longer hears of changes at this path.
     */
    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(this, listener);
    }

    List<String> getPath() {
        return path;
    }
}
