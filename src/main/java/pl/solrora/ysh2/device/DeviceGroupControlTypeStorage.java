/*
 * Static helpers that keep each device's GroupControlType, keyed by device MAC, under
 * "group_control_type" in RemoteUserDataStorage's DEVICE data, storing the enum's name and parsing
 * it back.
 */
package pl.solrora.ysh2.device;

import java.util.HashMap;
import java.util.Map;

import pl.solrora.ysh2.firebase.RemoteUserData;
import pl.solrora.ysh2.firebase.RemoteUserDataStorage;

public class DeviceGroupControlTypeStorage {

    public static final RemoteUserData.DataType remoteDataType = RemoteUserData.DataType.DEVICE;
    public static final String remoteDataParamKey = "group_control_type";
    private static RemoteUserDataStorage storage = RemoteUserDataStorage.getInstance();

    DeviceGroupControlTypeStorage() {

    }

    /**
     * Maps every stored device MAC to its raw value; devices whose data lacks the key map to null.
     */
    public static HashMap<String, String> getAll() {
        HashMap<String, HashMap<String, String>> all = storage.getAllData(remoteDataType);
        HashMap<String, String> map = new HashMap<>();
        for (Map.Entry<String, HashMap<String, String>> entry : all.entrySet()) {
            map.put(entry.getKey(), entry.getValue().get(remoteDataParamKey));
        }
        return map;
    }

    public static void deleteDeviceGroupControlType(String deviceMac) {
        storage.deleteDataForItem(remoteDataType, deviceMac, remoteDataParamKey);
    }

    public static void setDeviceGroupControlType(String deviceMac, GroupControlType type) {
        storage.setDataForItem(remoteDataType, deviceMac, remoteDataParamKey, type.name());
    }

    public static GroupControlType getDeviceGroupControlType(String deviceMac) {
        HashMap<String, String> deviceData = storage.getDataForItem(remoteDataType, deviceMac);
        String value = deviceData != null ? deviceData.get(remoteDataParamKey) : null;
        // Null when the device or key is absent; a stored name matching no constant makes valueOf
        // throw IllegalArgumentException.
        return value != null ? GroupControlType.valueOf(value) : null;
    }
}
