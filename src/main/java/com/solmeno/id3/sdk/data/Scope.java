package com.solmeno.id3.sdk.data;

import java.io.Serializable;

/**
 * What a configuration transfer code covers; sent as JSON in the "scope" field. No caller sets any field.
 */
public class Scope implements Serializable {
    private static final long serialVersionUID = -6617200449134812730L;
}
