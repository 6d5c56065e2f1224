package com.obveren.pkcs11helper;

/**
 * Holder for the two static byte arrays used within the package. static final fixes the references
 * only; the arrays' contents stay mutable.
 */
public class CardLayouts {

    // Card configuration data including private key material; placeholder values.
    static final byte[] DEFAULT_CONFIG = {};
    static final byte[] SECONDARY_CONFIG = {};
}
