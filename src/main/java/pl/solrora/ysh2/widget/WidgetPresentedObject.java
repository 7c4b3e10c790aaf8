/*
 * Converts widget targets (a device, a scenario or a group built from a room) to and from one
 * delimited string, and reads that string back into an id, a name, a type and extra values. The
 * static helpers build the strings from SDK objects, and the constructor parses them through
 * parseString. toString rebuilds the same layout from the parsed fields. A string that matches
 * none of the layouts leaves the type UNKNOWN.
 */
package pl.solrora.ysh2.widget;

import com.solmeno.id3.sdk.data.Device;
import com.solmeno.id3.sdk.data.Room;
import com.solmeno.id3.sdk.data.Scene;

import java.util.HashMap;
import java.util.Map;

import pl.solrora.ysh2.device.GeneralDeviceType;

public class WidgetPresentedObject {

    public enum ObjectType {
        DEVICE, SCENARIO, GROUP, UNKNOWN
    }

    private static final String SEPARATOR = " /// ";
    /**
     * Maps each type to the key under which its extra part is stored in objectExtra. SCENARIO has
     * no entry, so a lookup for it yields null and no extra is stored or read for scenarios.
     */
    private static final Map<ObjectType, Object> DEFAULT_EXTRA = new HashMap<ObjectType, Object>() {
        {
            put(ObjectType.DEVICE, "DEVICE_TYPE");
            put(ObjectType.GROUP, "GROUP_ICON");
            put(ObjectType.UNKNOWN, null);
        }
    };

    private String objectId;
    private String objectName;
    private HashMap objectExtra = new HashMap();

    private ObjectType objectType = ObjectType.UNKNOWN;

    /**
     * If string passed to the constructor cannot be parsed into object informations, ObjectType.UNKNOWN, name and id will be null
     */
    public WidgetPresentedObject(String string) {
        parseString(string);
    }

    // Formats: "SCENARIO /// id /// name", "GROUP /// id /// icon /// name", "mac /// deviceType /// name"
    private void parseString(String string) {
        // For example, "GROUP /// 7 /// sofa /// Living" splits into four parts and gives id "7",
        // GROUP_ICON "sofa" and name "Living". Fewer than three parts leave every field at its
        // default. A GROUP string with only three parts also stays UNKNOWN.
        String[] split = string.split(SEPARATOR);
        if (split.length >= 3) {
            if (split[0].equals(ObjectType.SCENARIO.toString())) {
                objectId = split[1];
                objectType = ObjectType.SCENARIO;
                objectName = split[2];
            } else if (split[0].equals(ObjectType.GROUP.toString())) {
                if (split.length >= 4) {
                    objectId = split[1];
                    objectType = ObjectType.GROUP;
                    objectName = split[3];
                    objectExtra.put(DEFAULT_EXTRA.get(ObjectType.GROUP), split[2]);
                }
            } else {
                // Any first part other than the two keywords is read as a device mac. For example,
                // "ab:cd /// 3 /// Lamp" gives id "ab:cd", DEVICE_TYPE "3" and name "Lamp".
                objectId = split[0];
                objectType = ObjectType.DEVICE;
                objectName = split[2];
                objectExtra.put(DEFAULT_EXTRA.get(ObjectType.DEVICE), split[1]);
            }

        }
    }

    @Override
    public String toString() {
        // Each branch writes the same layout that parseString reads, so a parsed DEVICE, GROUP or
        // SCENARIO string formats back in that layout.
        if (objectType == ObjectType.DEVICE) {
            return objectId + SEPARATOR + getExtra() + SEPARATOR + objectName;
        } else if (objectType == ObjectType.GROUP) {
            return ObjectType.GROUP + SEPARATOR + objectId + SEPARATOR + getExtra() + SEPARATOR + objectName;
        } else if (objectType == ObjectType.SCENARIO) {
            return ObjectType.SCENARIO + SEPARATOR + objectId + SEPARATOR + objectName;
        } else {
            return null;
        }
    }


    @SuppressWarnings("Duplicates")
    public static String deviceToString(Device device, String namePrefix) {
        // The type's int value is joined into the string. After parsing, it comes back as a String
        // under DEVICE_TYPE, not as a number.
        return device.getMac() + SEPARATOR + GeneralDeviceType.getForDevice(device).getIntValue() + SEPARATOR + namePrefix + device.getDeviceAlias();
    }

    public static String scenarioToString(Scene scenario, String prefix) {
        return ObjectType.SCENARIO + SEPARATOR + scenario.getSceneCode() + SEPARATOR + prefix + scenario.getSceneName();
    }

    @SuppressWarnings("Duplicates")
    public static String roomToString(Room room, String prefix){
        return ObjectType.GROUP + SEPARATOR + room.getCode() + SEPARATOR + room.getLogo() + SEPARATOR + prefix + room.getName();
    }

    public String getId() {
        return objectId;
    }

    public ObjectType getType() {
        return objectType;
    }

    public void setName(String name) {
        this.objectName = name;
    }

    public String getName() {
        return objectName;
    }

    public Object getExtra(String key) {
        return objectExtra.get(key);
    }

    public Object getExtra() {
        // Looks up the key for the current type. For SCENARIO and UNKNOWN that key is null, which
        // gives null here because nothing is stored under a null key.
        return objectExtra.get(DEFAULT_EXTRA.get(objectType));
    }
}
