package com.solmeno.id3.sdk.data.mqttmsg;

import com.solmeno.id3.sdk.data.Device;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * P003: a host was configured over the air; devices is its current child list.
 */
public class MqDevicePairMessage implements Serializable {
    private static final long serialVersionUID = -415709466712740063L;

    private String mac;
    private String deviceType;
    private ArrayList<Device> devices;

    public String getMac() {
        return mac;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public ArrayList<Device> getDevices() {
        return devices;
    }
}
