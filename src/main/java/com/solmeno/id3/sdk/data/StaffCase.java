package com.solmeno.id3.sdk.data;

import java.io.Serializable;

/**
 * A support case of the staff account. The SDK only passes it through, so no fields are read.
 */
public class StaffCase implements Serializable {
    private static final long serialVersionUID = 3890726514387605279L;
}
