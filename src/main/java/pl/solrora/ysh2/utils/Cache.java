/*
 * Persists values in one private SharedPreferences file as JSON strings under the key constants
 * below, and reads them back. storeObject serializes with JSONUtils and commits synchronously,
 * restoreObject deserializes into a given class, restoreString returns the raw stored text, and
 * clear removes one key. The read methods catch every exception and fall back to null, so callers
 * must handle null for missing or unreadable entries.
 */
package pl.solrora.ysh2.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.solmeno.id3.sdk.utils.JSONUtils;

import java.lang.reflect.Type;

public class Cache {
    /**
     * Keys in the shared cache file; changing any of these strings makes entries saved under the
     * old key unreadable.
     */
    public static final String SHOULD_SYNC_TIMERS = "SHOULD_SYNC_TIMERS";
    public static final String APP_RATING_COUNTER = "APP_RATING_COUNTER";
    public static final String APP_RATING_IS_DONE = "APP_RATING_IS_DONE";
    public static final String APP_RATING_TIME_COUNTER_START = "APP_RATING_TIME_COUNTER_START";
    public static final String HUB_MACS_FOR_UPDATE = "HUB_MACS_FOR_UPDATE";
    public static final String LAST_FIRMWARE_CHECK = "LAST_FIRMWARE_CHECK";
    public static final String IS_SUBGROUP_CONTROL_ENABLED = "IS_SUBGROUP_CONTROL_ENABLED";
    public static final String DISPLAYED_EDIT_SUBGROUPS_INFO = "DISPLAYED_EDIT_SUBGROUPS_INFO";
    public static final String DISPLAYED_EDIT_ROOM_INFO = "DISPLAYED_EDIT_ROOM_INFO";
    public static final String CONTROL_COUNT_DEVICE = "CONTROL_COUNT_DEVICE";
    public static final String CONTROL_COUNT_ROOM = "CONTROL_COUNT_ROOM";
    public static final String LAST_DEVICES_STATES_REQUEST =  "LAST_DEVICES_STATES_REQUEST";
    public static final String LOCATION = "location";
    public static final String ROOMS = "rooms";
    public static final String DEVICES = "devices";

    public static final String CACHE_FILE = "pl.solrora.ysh2_objects_cache";

    /**
     * Returns false for a null context, a failed commit or any exception during serialization;
     * commit() writes synchronously, so the call blocks until the write finishes.
     */
    public static boolean storeObject(Context c, String searchKey, Object objectToStore) {
        if(c == null)
            return false;
        try {
            SharedPreferences sp = c.getSharedPreferences(CACHE_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            String storeString = JSONUtils.toJson(objectToStore);
            editor.putString(searchKey, storeString);
            if (editor.commit()) {
                return true;
            } else {
                Log.e("YSH2", String.format("store: %s - error!", searchKey));
                return false;
            }
        } catch (Exception e) {
            Log.e("YSH2", String.format("store: %s - error: %s", searchKey, e.toString()));
            return false;
        }
    }

    /**
     * Any exception, such as the NullPointerException from a null context, is logged and null is
     * returned; what a missing key yields depends on how JSONUtils.fromJson handles a null string.
     */
    public static <T>T restoreObject(Context c, String typeToRestore, Class classOfT) {
        T restored = null;
        try {
            SharedPreferences sp = c.getSharedPreferences(CACHE_FILE, Context.MODE_PRIVATE);
            String stored = sp.getString(typeToRestore, null);
            restored = JSONUtils.fromJson(stored, (Type) classOfT);
        } catch (Exception e) {
            Log.e("Cache restore: %s", typeToRestore + " = " + e.toString());
        }
        return restored;
    }

    /**
     * Has no null check or try block, so a null context or a storage error reaches the caller;
     * returns the result of the synchronous commit.
     */
    public static boolean clear(Context c, String key) {
        SharedPreferences sp = c.getSharedPreferences(CACHE_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(key);
        return editor.commit();
    }

    /**
     * Returns the stored string unchanged, or null when the key is absent or reading fails, for
     * example with a null context.
     */
    public static String restoreString(Context c, String typeToRestore) {
        String restored = null;
        try {
            SharedPreferences sp = c.getSharedPreferences(CACHE_FILE, Context.MODE_PRIVATE);
            String stored = sp.getString(typeToRestore, null);
            restored = stored;
        } catch (Exception e) {
            Log.e("Cache restore: %s", typeToRestore + " = " + e.toString());
        }
        return restored;
    }
}
