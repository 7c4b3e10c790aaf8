package com.solmeno.id3.sdk.data.mqttmsg;

import com.google.gson.JsonElement;

/**
 * Envelope of every MQTT push: msgType is the message code ("P006" online, "P013" data report...)
 * and content its body, which each handler parses into its own class.
 */
public class MqMessage {
    private String msgType;
    /** Arrives either as a nested JSON object or as a JSON string. */
    private JsonElement content;

    public String getMsgType() {
        return msgType;
    }

    /**
     * The body as JSON text; null when absent.
     */
    public String getContent() {
        if (content == null || content.isJsonNull()) {
            return null;
        }
        return content.isJsonPrimitive() ? content.getAsString() : content.toString();
    }
}
