package com.solmeno.id3.sdk.data;

import java.io.Serializable;

/**
 * One entry of the user's feedback list. The SDK only passes it through, so no fields are read.
 */
public class FeedBack implements Serializable {
    private static final long serialVersionUID = 4731295810764530921L;
}
