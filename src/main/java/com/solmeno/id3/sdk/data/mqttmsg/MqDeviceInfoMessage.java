/*
 * Holds a device's firmware check report pushed over MQTT: its mac and type, its current firmware
 * version and its sign code, all read-only strings filled when the message content is parsed.
 */
package com.solmeno.id3.sdk.data.mqttmsg;

import java.io.Serializable;

/**
 * P029: firmware check report of a device.
 */
public class MqDeviceInfoMessage implements Serializable {
    private static final long serialVersionUID = 6325542301838157417L;

    private String mac;
    private String deviceType;
    private String fwVersion;
    private String deviceSignCode;

    public String getMac() {
        return mac;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getFwVersion() {
        return fwVersion;
    }

    public String getDeviceSignCode() {
        return deviceSignCode;
    }
}
