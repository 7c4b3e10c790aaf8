package com.solmeno.id3.sdk.exception;

/**
 * Raised by the device set-up calls (Wi-Fi, Ethernet, Bluetooth) when they cannot start.
 */
public class Id3Exception extends Exception {
    private static final long serialVersionUID = 1L;

    public Id3Exception(String message) {
        super(message);
    }
}
