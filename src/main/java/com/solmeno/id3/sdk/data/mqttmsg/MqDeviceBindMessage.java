package com.solmeno.id3.sdk.data.mqttmsg;

import java.io.Serializable;

/**
 * P014: a device was bound to the account (reported after access-point provisioning).
 */
public class MqDeviceBindMessage implements Serializable {
    private static final long serialVersionUID = 8170953482259330458L;

    private String mac;
    private String deviceType;

    public String getMac() {
        return mac;
    }

    public String getDeviceType() {
        return deviceType;
    }
}
