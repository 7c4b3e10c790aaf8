package com.solmeno.id3.sdk.data;

/**
 * "WIFI_SET": moves a provisioned device to another router.
 */
public class LanWIFISetRequest extends LanData {
    public LanApRequest.Wifi WIFI;
    public LanApRequest.ClientMsg clientMsg;
    public String deviceType;
}
