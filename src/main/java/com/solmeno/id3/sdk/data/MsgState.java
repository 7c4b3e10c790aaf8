package com.solmeno.id3.sdk.data;

import java.io.Serializable;

/**
 * Whether the user has unread feedback replies. The SDK only passes it through, so no fields are read.
 */
public class MsgState implements Serializable {
    private static final long serialVersionUID = -5570271648420931108L;
}
