/*
 * Stores which device, room or scene each widget id presents, as one string per id in a private
 * SharedPreferences file that WidgetPresentedObject writes and parses. saveWidgetObject and
 * loadWidgetObject work on a single widget id. The delete, check and rename methods scan every
 * stored entry and match it by object type and id, and the ones that change entries redraw all
 * widgets afterwards.
 */
package pl.solrora.ysh2.widget;

import android.content.Context;
import android.content.SharedPreferences;

import com.solmeno.id3.sdk.data.Device;
import com.solmeno.id3.sdk.data.Room;
import com.solmeno.id3.sdk.data.Scene;

import java.util.Set;

public class WidgetPrefs {

    private static final String PREFS_NAME = "pl.mobilelabs.yoodasmartcontrolmobile.widgets.remotecontrol.RemoteControlAppWidget";
    /**
     * Keys are this prefix plus the widget id, so widget 42 is stored under
     * "remotecontrol_appwidget_42".
     */
    private static final String PREF_PREFIX_KEY = "remotecontrol_appwidget_";

    /**
     * Returns false without writing anything for any other object type. commit is used so the
     * caller learns whether the write succeeded.
     */
    public static boolean saveWidgetObject(Context context, int appWidgetId, Object object, String prefix) {
        String objectString;
        if (object instanceof Device) {
            objectString = WidgetPresentedObject.deviceToString((Device)object, prefix);
        } else if (object instanceof Scene) {
            objectString = WidgetPresentedObject.scenarioToString((Scene)object, prefix);
        } else if (object instanceof Room) {
            objectString = WidgetPresentedObject.roomToString((Room)object, prefix);
        } else {
            return false;
        }
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        prefs.putString(PREF_PREFIX_KEY + appWidgetId, objectString);
        return prefs.commit();
    }

    /**
     * Rebuilds a minimal SDK object from the stored id, name and extra value rather than a full
     * copy; returns null when nothing is stored or the type is unknown.
     */
    public static Object loadWidgetObject(Context context, int appWidgetId) {

        String objString = context.getSharedPreferences(PREFS_NAME, 0).getString(PREF_PREFIX_KEY + appWidgetId, null);
        if (objString == null) return null;

        WidgetPresentedObject wpo = new WidgetPresentedObject(objString);

        if (wpo.getType() == WidgetPresentedObject.ObjectType.DEVICE) {
            // The device gets a fixed type string and device data whose only "type" field holds
            // the stored extra, so extra 5 gives {"type":5}.
            Device d = new Device();
            d.setMac(wpo.getId());
            d.setDeviceAlias(wpo.getName());
            d.setDeviceLogo(String.valueOf(wpo.getExtra()));
            d.setDeviceType("10000000");
            d.setDeviceData("{\"type\":" + wpo.getExtra() + "}");
            return d;
        } else if (wpo.getType() == WidgetPresentedObject.ObjectType.GROUP) {
            Room r = new Room();
            r.setName(wpo.getName());
            r.setCode(wpo.getId());
            r.setLogo(String.valueOf(wpo.getExtra()));
            return r;
        } else if (wpo.getType() == WidgetPresentedObject.ObjectType.SCENARIO) {
            Scene s = new Scene();
            s.setSceneName(wpo.getName());
            s.setSceneCode(wpo.getId());
            return s;
        }
        return null;
    }

    public static void deletePrefsEntry(Context context, int appWidgetId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        prefs.remove(PREF_PREFIX_KEY + appWidgetId);
        prefs.apply();
        // Redraws every widget, so a removed entry no longer appears anywhere.
        RemoteControlAppWidget.refreshAllWidgets(context);
    }

    /**
     * Removes every entry, across all widget ids, whose type and id both match.
     */
    public static void deletePrefsEntry(Context context, WidgetPresentedObject.ObjectType type, String objectId) {
        SharedPreferences wp = context.getSharedPreferences(PREFS_NAME, 0);
        Set<String> keys = wp.getAll().keySet();
        WidgetPresentedObject wpo;
        for (String key : keys) {
            wpo = new WidgetPresentedObject(wp.getString(key, null));
            if (wpo.getId().equals(objectId) && wpo.getType() == type)
                wp.edit().remove(key).apply();
        }
        RemoteControlAppWidget.refreshAllWidgets(context);
    }

    /**
     * Returns true at the first entry of the given type with this id.
     */
    public static boolean isPrefsEntry(Context context, WidgetPresentedObject.ObjectType type, String objectId) {
        SharedPreferences wp = context.getSharedPreferences(PREFS_NAME, 0);
        Set<String> keys = wp.getAll().keySet();
        WidgetPresentedObject wpo;
        for (String key : keys) {
            wpo = new WidgetPresentedObject(wp.getString(key, null));
            if (wpo.getId().equals(objectId) && wpo.getType() == type)
                return true;
        }
        return false;
    }

    /**
     * Renames each matching entry in place, keeping its key and other fields, then redraws all
     * widgets so the new name shows.
     */
    public static void updatePrefsEntry(Context context, WidgetPresentedObject.ObjectType type, String objectId, String objectName) {
        SharedPreferences wp = context.getSharedPreferences(PREFS_NAME, 0);
        Set<String> keys = wp.getAll().keySet();
        WidgetPresentedObject wpo;
        for (String key : keys) {
            wpo = new WidgetPresentedObject(wp.getString(key, null));
            if (wpo.getId().equals(objectId) && wpo.getType() == type) {
                wpo.setName(objectName);
                wp.edit().putString(key, wpo.toString()).apply();
            }
        }
        RemoteControlAppWidget.refreshAllWidgets(context);
    }

    /**
     * Gives the stored id for each type: the MAC for devices, the scene code for scenes and the
     * room code for rooms; null for anything else.
     */
    public static String getObjectId(Object o) {
        if (o instanceof Device) return ((Device)o).getMac();
        else if (o instanceof Scene) return ((Scene)o).getSceneCode();
        else if (o instanceof Room) return ((Room)o).getCode();
        else return null;
    }

}
