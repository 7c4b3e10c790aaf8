package com.solmeno.id3.sdk.data.gdpr;

import java.io.Serializable;

/**
 * A GDPR policy document: its type, version and where to read it.
 */
public class GdprPolicy implements Serializable {
    private static final long serialVersionUID = -4006518373722409685L;

    private final GdprPolicyType type;
    private final String version;
    private final String url;

    public GdprPolicy(GdprPolicyType type, String version, String url) {
        this.type = type;
        this.version = version;
        this.url = url;
    }
}
