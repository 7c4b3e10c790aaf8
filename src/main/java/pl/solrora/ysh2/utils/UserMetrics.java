/*
 * Counts how often rooms and devices are controlled, keeping one integer per known metric key in
 * Cache.
 */
package pl.solrora.ysh2.utils;

import android.content.Context;

public class UserMetrics {
    public static final String CONTROL_COUNT_ROOM = "CONTROL_COUNT_ROOM";
    public static final String CONTROL_COUNT_DEVICE = "CONTROL_COUNT_DEVICE";

    /**
     * Acts as a whitelist: only the two constants map to a key, and anything else yields null.
     */
    private static String getCacheKey(String metricKey) {
        switch (metricKey) {
            case CONTROL_COUNT_ROOM:
                return CONTROL_COUNT_ROOM;
            case CONTROL_COUNT_DEVICE:
                return CONTROL_COUNT_DEVICE;
            default:
                return null;
        }
    }

    public static void updateControlCount(Context context, String metricKey) {
        String cacheKey = getCacheKey(metricKey);
        if (cacheKey == null) {
            return;
        }
        Integer count = (Integer) Cache.restoreObject(context, cacheKey, Integer.class);
        if (count == null) {
            count = 0;
        }
        // Stores under metricKey, which equals cacheKey for both accepted keys; a missing value
        // counts as 0, so the first call stores 1.
        Cache.storeObject(context, metricKey, count + 1);
    }

    public static int getControlCount(Context context, String metricKey) {
        Integer count = (Integer) Cache.restoreObject(context, getCacheKey(metricKey), Integer.class);
        if (count == null) {
            return 0;
        }
        return count;
    }
}
