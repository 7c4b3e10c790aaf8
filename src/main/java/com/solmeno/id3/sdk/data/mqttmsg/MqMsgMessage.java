package com.solmeno.id3.sdk.data.mqttmsg;

import java.io.Serializable;

/**
 * P801: a user message pushed by the cloud; handed to SDKListener.msgReceive as is.
 */
public class MqMsgMessage implements Serializable {
    private static final long serialVersionUID = 1907387463205622891L;
}
