/*
 * Keeps one integer per device MAC in a private SharedPreferences file, and falls back to 1
 * whenever no value can be read.
 */
package pl.solrora.ysh2.device;

import android.content.Context;
import android.content.SharedPreferences;

public class ButtonSignalStorage {

    private static final String SPKEY = "device_button_signal";
    private final static int DEFAULT_OPERATION = 1;

    public static boolean save(Context context, String deviceMac, int operation) {
        // deviceMac must be non-null; a null context or an empty MAC stores nothing and returns
        // false.
        if(context == null || deviceMac.isEmpty()) return false;

        boolean result;
        try {
            SharedPreferences sp = context.getSharedPreferences(SPKEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();
            spe.putInt(deviceMac, operation);
            // commit writes synchronously and its result is returned; any exception also yields
            // false.
            result = spe.commit();
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    public static int load(Context context, String deviceMac) {
        int result = DEFAULT_OPERATION;
        if(context == null || deviceMac.isEmpty()) return result;

        SharedPreferences sp = context.getSharedPreferences(SPKEY, Context.MODE_PRIVATE);
        try {
            // A missing key yields 1; an exception, for example from a key stored with another
            // type, is swallowed and also leaves 1.
            result = sp.getInt(deviceMac, DEFAULT_OPERATION);
        } catch (Exception e) {
        }
        return result;
    }

}
