package com.solmeno.id3.sdk.data;

import java.util.Map;

/**
 * Device command, data request or hello on the LAN, and their acks ("DEVICE_CONTROL_ACK",
 * "DEVICE_DATA_ACK"), which carry the device's data in deviceData.
 */
public class LanDeviceExecute extends LanData {
    public long sn;
    public String deviceMac;
    public String deviceType;
    public Map<String, Object> deviceData;
}
