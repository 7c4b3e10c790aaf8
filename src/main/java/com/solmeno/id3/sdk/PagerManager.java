/*
 * Keeps a static set of Activity instances so they can be finished together. push and pop only add
 * or remove entries, while finish and finishAll also call finish() on the activities. Null
 * arguments are ignored, and the HashSet holds each activity once in no set order.
 */
package com.solmeno.id3.sdk;

import android.app.Activity;

import java.util.HashSet;
import java.util.Iterator;

public class PagerManager {
    private static HashSet<Activity> activities = new HashSet<>();
    public static void push(Activity activity) {
        if (activity != null) {
            activities.add(activity);
        }
    }

    public static void pop(Activity activity) {
        if (activity != null) {
            activities.remove(activity);
        }
    }

    /**
     * Empties the set without finishing any activity.
     */
    public static void popAll() {
        Iterator<Activity> iterator = activities.iterator();
        while (iterator.hasNext()) {
            iterator.remove();
        }
    }

    public static void finish(Activity activity) {
        if (activity != null) {
            activity.finish();
            activities.remove(activity);
        }
    }

    public static void finishAll() {
        Iterator<Activity> iterator = activities.iterator();
        // Removes through the iterator, because removing from the set directly during this loop
        // would throw ConcurrentModificationException.
        while (iterator.hasNext()) {
            Activity activity = iterator.next();
            activity.finish();
            iterator.remove();
        }
    }
}
