/*
 * Holds the scene codes bound to up to six panel keys, one private field per key with a getter and
 * no setter, so values arrive only when deserialization fills the object; any unset key reads as
 * null.
 */
package com.solmeno.id3.sdk.data;

import java.io.Serializable;

/**
 * Scene codes bound to the keys of a scene panel; keys come in pairs (1/2, 3/4, 5/6).
 */
public class Key implements Serializable {
    private static final long serialVersionUID = -1742245170362941856L;

    private String key_1;
    private String key_2;
    private String key_3;
    private String key_4;
    private String key_5;
    private String key_6;

    public String getKey_1() {
        return key_1;
    }

    public String getKey_2() {
        return key_2;
    }

    public String getKey_3() {
        return key_3;
    }

    public String getKey_4() {
        return key_4;
    }

    public String getKey_5() {
        return key_5;
    }

    public String getKey_6() {
        return key_6;
    }
}
