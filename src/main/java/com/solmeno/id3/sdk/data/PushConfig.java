package com.solmeno.id3.sdk.data;

import java.io.Serializable;

/**
 * Push configuration of the account. The SDK only passes it through, so no fields are read.
 */
public class PushConfig implements Serializable {
    private static final long serialVersionUID = 1163852097430225187L;
}
