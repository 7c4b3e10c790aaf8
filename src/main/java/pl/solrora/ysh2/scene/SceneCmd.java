/*
 * Holds one scene rule as an ordered map with string keys, so an instance can serve directly as a
 * rule in a scene. The keys cover the device MAC, alias and type, plus either an operation or a
 * target position with an optional angle.
 */
package pl.solrora.ysh2.scene;

import java.util.LinkedHashMap;
import java.util.Map;

import pl.solrora.ysh2.utils.Helpers;

public class SceneCmd extends LinkedHashMap<String, Object> {

    public SceneCmd() {
    }

    public SceneCmd(Map<String, Object> map) {
        super();
        putAll(map);
    }

    public Object setDeviceMac(String mac) {
        return put("mac", mac);
    }

    public String getDeviceMac() {
        return String.valueOf(get("mac"));
    }

    public Object setDeviceName(String name) {
        return put("deviceAlias", name);
    }

    public Object setDeviceType(String type) {
        return put("deviceType", type);
    }

    public String getDeviceName() {
        return get("deviceAlias") == null ? null : String.valueOf(get("deviceAlias"));
    }

    /**
     * Operation and target are exclusive: setting an operation drops any stored position and
     * angle.
     */
    public Object setOperation(int operation) {
        // remove target if exists
        remove("targetPosition");
        remove("targetAngle");
        return put("operation", operation);
    }

    /**
     * Setting a target drops the operation; an angle of -1 or less is not stored.
     */
    public void setTarget(int position, int angle) {
        // remove operation command if exists
        remove("operation");
        put("targetPosition", position);
        if (angle > -1) {
            put("targetAngle", angle);
        }
    }

    public String getOperation() {
        return String.valueOf(get("operation"));
    }

    /**
     * With position 40 and an angle stored, the result is "40% | " followed by the translated
     * angle and a degree sign; with no position it returns null.
     */
    public String getTarget() {
        if (get("targetPosition") == null) {
            return null;
        }
        String target = get("targetPosition") + "%";
        if (get("targetAngle") != null) {
            target += " | " + Helpers.angleTranslated((int) get("targetAngle")) + "°";
        }
        return target;
    }

}
