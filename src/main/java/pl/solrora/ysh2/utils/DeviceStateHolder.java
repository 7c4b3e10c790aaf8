/*
 * Process-wide map from device MAC to a DeviceState, written by DevicesSynchroniser and read
 * through the getters here. Creating the singleton runs reset, which marks every bidirectional
 * device from AdapterSDK as ONLINE, so AdapterSDK must be usable when this class first loads.
 */
package pl.solrora.ysh2.utils;

import android.util.Log;

import com.solmeno.id3.sdk.data.Device;

import java.util.HashMap;

import pl.solrora.ysh2.AdapterSDK;

public class DeviceStateHolder {

    public enum DeviceState { UNKNOWN, OFFLINE, ONLINE, WORKING, RESPONDING, WARNING, DELETED, LAN }

    private static final DeviceStateHolder ourInstance = new DeviceStateHolder();
    private static HashMap<String, DeviceState> deviceState;

    public static DeviceStateHolder getInstance() {
        return ourInstance;
    }

    private DeviceStateHolder() {
        deviceState = new HashMap<>();
        reset();
    }

    public void clear(){
        deviceState.clear();
    }

    /**
     * Clears first, so one-way devices and any earlier states are left with no entry.
     */
    public void reset(){
        clear();
        for(Device d : AdapterSDK.getInstance().getDeviceList())
            if(Helpers.isDeviceBidirectional(d))
                setDeviceState(d.getMac(), DeviceState.ONLINE);
    }

    public void setDeviceState (String deviceMac, DeviceState state){
        deviceState.put(deviceMac, state);
        Device deviceToSetState = AdapterSDK.getInstance().getDevice(deviceMac);
        if(deviceToSetState != null)
            Log.d("YSH2", this + " : setDeviceState( " + deviceToSetState.getDeviceAlias() + " / " + deviceMac + " ) : " + deviceState.toString());
    }

    /**
     * Returns null for a MAC that was never set or has been cleared, which is distinct from
     * UNKNOWN.
     */
    public DeviceState getDeviceState(String deviceMac){
        return deviceState.get(deviceMac);
    }

    /**
     * False for absent MACs, since null never equals DELETED.
     */
    public boolean isDeviceDeleted (String deviceMac){
        return deviceState.get(deviceMac) == DeviceState.DELETED;
    }

    /**
     * Maps a state to a short label: null and UNKNOWN give ?, while OFFLINE and DELETED fall
     * through to the default OFF.
     */
    public String getDeviceStateName(String deviceMac){
        if(deviceState.get(deviceMac) == null)
            return "?";

        switch (deviceState.get(deviceMac)){
            case LAN:
                return "LAN";
            case ONLINE:
                return "OK";
            case WORKING:
                return "WORK";
            case RESPONDING:
                return "RESP";
            case WARNING:
                return "WARN";
            case UNKNOWN:
                return "?";
            default :
                return "OFF";
        }

    }
}
