package com.solmeno.id3.sdk.data;

import java.io.Serializable;

/**
 * What a transfer code refers to. The SDK only passes it through, so no fields are read.
 */
public class TransferInfo implements Serializable {
    private static final long serialVersionUID = 2465130948755022196L;
}
