package com.solmeno.id3.sdk.data;

import java.io.Serializable;

/**
 * One push message of the user. The SDK only passes it through, so no fields are read.
 */
public class MsgData implements Serializable {
    private static final long serialVersionUID = 7305512869930120463L;
}
