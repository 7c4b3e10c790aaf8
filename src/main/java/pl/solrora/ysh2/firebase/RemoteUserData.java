/*
 * Builds database paths of the form root/userId/type/itemId and reads or writes at them. read
 * attaches a value listener at such a path and passes each snapshot value on to a
 * FirebaseDataListener, or null when the read is cancelled. save writes one UserData item at its
 * own item path. DataType supplies the middle path segment and turns snapshot keys back into
 * types.
 */
package pl.solrora.ysh2.firebase;

import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

public class RemoteUserData {
    /**
     * Each constant's text is the child key under a user's node, and fromString has to map each
     * such key back, or data stored under it is not loaded.
     */
    public enum DataType {
        DEVICE("device"),
        SCENE_STOPPER("scene_stopper");

        private String text;

        DataType(String data) {
            this.text = data;
        }

        public String getValue(){
            return text;
        }

        public Class getAClass() {
            return String.class;
        }

        /**
         * Returns null for any key that is not one of the two type names, which lets callers skip
         * unknown children.
         */
        public static DataType fromString(String text) {
            switch (text) {
                case "device":
                    return DEVICE;
                case "scene_stopper":
                    return SCENE_STOPPER;
            }

            return null;
        }
    }

    /**
     * For example, DEVICE with id "abc" under user "demo_user" gives pref/demo_user/device/abc.
     */
    private static DatabaseReference getRef(DatabaseReference pref, String userId, UserData data){
        return pref.child(userId).child(data.getType().getValue()).child(data.getId());
    }

    private static DatabaseReference getRef(DatabaseReference pref, String userId, DataType dataType){
        return pref.child(userId).child(dataType.getValue());
    }

    /**
     * Null parts shorten the path: no type gives the whole user node, and a type without an id
     * gives that type's folder.
     */
    private static DatabaseReference getRef(DatabaseReference pref, String userId,
                                            DataType dataType, String dataId){
        if(dataType == null){
            return pref.child(userId);
        }

        if(dataId == null){
            return pref.child(userId).child(dataType.getValue());
        }

        return pref.child(userId).child(dataType.getValue()).child(dataId);
    }

    public static ValueEventListener read(DatabaseReference databaseRef, String userId, DataType dataType, String dataId,
                            FirebaseDataListener listener){
        Log.d("DB", "Reading " + dataType + " / " + dataId);

        DatabaseReference mRef = getRef(databaseRef, userId, dataType, dataId);

        // The listener fires now and again on every later change at this path, and it stays
        // attached until the caller removes the one returned.
        return mRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Object value = null;

                if(dataId == null){
                    listener.onDataReceived(dataSnapshot.getValue());
                    value = dataSnapshot.getValue();
                } else {
                    value = dataSnapshot.getValue();
                    listener.onDataReceived(value);
                }

                Log.d("DB", "Read value is: " + value);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.w("DB", "Failed to read value.", error.toException());
                // Passing null makes a failed read look the same to the listener as an empty node.
                listener.onDataReceived(null);
            }
        });
    }

    public static void save(DatabaseReference pref, String userId, UserData data){
        DatabaseReference mRef = getRef(pref, userId, data);

        // The path ends at the item id, so the value replaces whatever was stored for that item,
        // and a null value removes the item's node.
        mRef.setValue(data.getData())
                .addOnSuccessListener(aVoid -> Log.d("DB", "Saved: " + data))
                .addOnFailureListener(e -> Log.w("DB", "Failed to write value.", e) );
    }
}
