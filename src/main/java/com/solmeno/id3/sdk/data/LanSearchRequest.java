package com.solmeno.id3.sdk.data;

/**
 * Broadcast that looks for a device in access-point mode; the device answers "HELLO_ACK".
 */
public class LanSearchRequest extends LanData {

    public LanSearchRequest() {
        msgType = "HELLO";
    }
}
