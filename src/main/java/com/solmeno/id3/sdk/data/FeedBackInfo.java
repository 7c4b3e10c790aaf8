package com.solmeno.id3.sdk.data;

import java.io.Serializable;

/**
 * Details of one feedback. The SDK only passes it through, so no fields are read.
 */
public class FeedBackInfo implements Serializable {
    private static final long serialVersionUID = -2084639371455216740L;
}
