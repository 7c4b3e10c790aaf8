package com.solmeno.id3.sdk.data.gdpr;

/**
 * GDPR policy kinds; name() is the value sent to the server. Unknow sends an empty name.
 */
public enum GdprPolicyType {
    Unknow
}
