/*
 * Keeps user settings as Boolean values in Cache under fixed string keys. The scene-seconds,
 * show-deleted and fast-mode getters fill in a default on first read: they store false, false and
 * true in turn and return it, so later reads find a stored value. The dark-mode getter writes no
 * default and returns whatever is stored, including null. Each setter returns the result of
 * Cache.storeObject.
 */
package pl.solrora.ysh2;

import android.content.Context;

import pl.solrora.ysh2.utils.Cache;

public class Configuration {


    private static final String FAST_MODE_KEY = "Config_FAST_MODE";
    private static boolean fastMode = true;

    private static final String DARK_MODE_KEY = "Config_DARK_MODE";
    private static final String SHOW_DELETED_KEY = "Config_SHOW_DELETED";
    private static final String SHOW_SCENE_SECONDS_KEY = "Config_SHOW_SCENE_SECONDS";

    /**
     * Returns the static fastMode field, not the cached value that isFastModeOn reads.
     */
    public static boolean isNetworkWeak() {
        return fastMode;
    }

    public static boolean shouldShowSceneSeconds(final Context context) {
        // The first restoreObject call only checks whether a value exists, and a second call reads
        // it. When nothing is stored, false is saved, and the setter's result is ignored.
        if (Cache.restoreObject(context, SHOW_SCENE_SECONDS_KEY, Boolean.class) == null) {
            setShowSceneSeconds(context, false);
            return false;
        }
        return (Boolean) Cache.restoreObject(context, SHOW_SCENE_SECONDS_KEY, Boolean.class);
    }

    public static boolean setShowSceneSeconds(final Context context, final boolean value) {
        return Cache.storeObject(context, SHOW_SCENE_SECONDS_KEY, value);
    }

    public static boolean shouldShowDeleted(final Context context) {
        if (Cache.restoreObject(context, SHOW_DELETED_KEY, Boolean.class) == null) {
            setShowDeleted(context, false);
            return false;
        }
        return (Boolean) Cache.restoreObject(context, SHOW_DELETED_KEY, Boolean.class);
    }

    public static boolean setShowDeleted(final Context context, final boolean value) {
        return Cache.storeObject(context, SHOW_DELETED_KEY, value);
    }

    /**
     * Returns null when dark mode was never set, so callers must handle a missing value.
     */
    public static Boolean getDarkMode(final Context context) {
        return (Boolean) Cache.restoreObject(context, DARK_MODE_KEY, Boolean.class);
    }

    public static boolean setDarkMode(final Context context, final Boolean on) {
        return Cache.storeObject(context, DARK_MODE_KEY, on);
    }

    public static boolean isFastModeOn(final Context context) {
        if (Cache.restoreObject(context, FAST_MODE_KEY, Boolean.class) == null) {
            setFastMode(context, true);
            return true;
        }
        // This is an unboxing cast, safe here only because the null case returned above.
        return (boolean) Cache.restoreObject(context, FAST_MODE_KEY, Boolean.class);
    }

    public static boolean setFastMode(final Context context, final boolean on) {
        return Cache.storeObject(context, FAST_MODE_KEY, on);
    }

}
