/*
 * Stand-in for the Firebase Realtime Database client, which no registry here serves: the callback
 * of DatabaseReference.addValueEventListener.
 */
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
