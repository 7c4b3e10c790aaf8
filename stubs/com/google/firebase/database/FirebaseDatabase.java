/*
 * Stand-in for the Firebase Realtime Database client, which no registry here serves: keeps one
 * in-memory tree of values per database URL for the whole process, stores what setValue is given,
 * gives it back in snapshots and tells the value listeners of a path (on the main thread) when
 * anything at, above or below it changes.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {
    private static final HashMap<String, FirebaseDatabase> instances = new HashMap<>();
    private static final Gson gson = new Gson();

    /**
     * The whole tree: null when empty, otherwise a HashMap whose leaves are String, Long, Double,
     * Boolean or ArrayList values. Empty maps are never kept.
     */
    private Object root;
    private final List<DatabaseReference> listenerRefs = new ArrayList<>();
    private final List<ValueEventListener> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance(String url) {
        FirebaseDatabase database = instances.get(url);
        if (database == null) {
            database = new FirebaseDatabase();
            instances.put(url, database);
        }
        return database;
    }

    public static FirebaseDatabase getInstance() {
        return getInstance("");
    }

    /**
     * The tree already lives as long as the process, so there is nothing to switch on.
     */
    public void setPersistenceEnabled(boolean enabled) {
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, new ArrayList<>()).child(path);
    }

    synchronized Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof HashMap)) {
                return null;
            }
            node = ((HashMap<?, ?>) node).get(key);
        }
        return copy(node);
    }

    /**
     * A null value removes the node, and parents left empty are removed with it.
     */
    synchronized void write(List<String> path, Object value) {
        root = put(root, path, 0, toTree(value));
        for (int i = 0; i < listenerRefs.size(); i++) {
            List<String> listenerPath = listenerRefs.get(i).getPath();
            if (isPrefix(listenerPath, path) || isPrefix(path, listenerPath)) {
                post(listenerRefs.get(i), listeners.get(i));
            }
        }
    }

    synchronized void addListener(DatabaseReference ref, ValueEventListener listener) {
        listenerRefs.add(ref);
        listeners.add(listener);
        post(ref, listener);
    }

    synchronized void removeListener(DatabaseReference ref, ValueEventListener listener) {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (listeners.get(i) == listener && listenerRefs.get(i).getPath().equals(ref.getPath())) {
                listeners.remove(i);
                listenerRefs.remove(i);
            }
        }
    }

    private void post(DatabaseReference ref, ValueEventListener listener) {
        mainHandler.post(() -> listener.onDataChange(new DataSnapshot(read(ref.getPath()))));
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        HashMap<String, Object> map = node instanceof HashMap ? (HashMap<String, Object>) node : new HashMap<>();
        String key = path.get(index);
        Object child = put(map.get(key), path, index + 1, value);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : map;
    }

    private static boolean isPrefix(List<String> prefix, List<String> path) {
        return prefix.size() <= path.size() && prefix.equals(path.subList(0, prefix.size()));
    }

    /**
     * Maps become HashMaps without null children (an empty one is null), whole numbers Long,
     * other numbers Double; any other object is stored in its Gson JSON form.
     */
    private static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            return number(((Number) value).doubleValue());
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Map) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = toTree(entry.getValue());
                if (child != null) {
                    map.put(String.valueOf(entry.getKey()), child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        return fromJson(gson.toJsonTree(value));
    }

    private static Object fromJson(JsonElement json) {
        if (json.isJsonObject()) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                Object child = fromJson(entry.getValue());
                if (child != null) {
                    map.put(entry.getKey(), child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        if (json.isJsonArray()) {
            ArrayList<Object> list = new ArrayList<>();
            for (JsonElement item : json.getAsJsonArray()) {
                list.add(fromJson(item));
            }
            return list.isEmpty() ? null : list;
        }
        if (json.isJsonNull()) {
            return null;
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            return number(primitive.getAsDouble());
        }
        return primitive.getAsString();
    }

    private static Object number(double value) {
        return value == Math.rint(value) && Math.abs(value) < Long.MAX_VALUE ? (Object) (long) value : (Object) value;
    }

    /**
     * Deep copy of maps and lists, so callers cannot change the tree through a snapshot.
     */
    private static Object copy(Object node) {
        if (node instanceof Map) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                map.put((String) entry.getKey(), copy(entry.getValue()));
            }
            return map;
        }
        if (node instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object item : (List<?>) node) {
                list.add(copy(item));
            }
            return list;
        }
        return node;
    }
}
