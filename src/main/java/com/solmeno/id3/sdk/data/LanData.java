package com.solmeno.id3.sdk.data;

/**
 * Base of the JSON messages exchanged with devices over UDP; msgType tells them apart
 * (e.g. "CONFIG_REQ", "CONFIG_ACK", "HELLO", "HELLO_ACK", "WIFI_SET", "WIFI_ACK").
 */
public class LanData {
    public String msgType;
}
