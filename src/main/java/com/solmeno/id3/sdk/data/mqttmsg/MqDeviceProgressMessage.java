/*
 * Holds a firmware update progress report pushed over MQTT for one device, named by mac and type;
 * rateValue is an int percentage, so 50 means half done.
 */
package com.solmeno.id3.sdk.data.mqttmsg;

import java.io.Serializable;

/**
 * P026: firmware update progress of a device, rateValue in percent.
 */
public class MqDeviceProgressMessage implements Serializable {
    private static final long serialVersionUID = -2270133925468770035L;

    private String mac;
    private String deviceType;
    private int rateValue;

    public String getMac() {
        return mac;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public int getRateValue() {
        return rateValue;
    }
}
