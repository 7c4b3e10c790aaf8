package com.solmeno.id3.sdk.data;

import java.io.Serializable;

/**
 * A code generated for a staff account. The SDK only passes it through, so no fields are read.
 */
public class StaffCode implements Serializable {
    private static final long serialVersionUID = -8248603725101379934L;
}
