package com.solmeno.id3.sdk.data;

/**
 * Device answer to provisioning ("CONFIG_ACK", "WIFI_ACK", "HELLO_ACK"). ret: 1 success, -1 refused.
 */
public class LanApResponse extends LanData {
    public int ret;
    public DeviceInfo device;

    public static class DeviceInfo {
        public String mac;
        public String type;
    }
}
