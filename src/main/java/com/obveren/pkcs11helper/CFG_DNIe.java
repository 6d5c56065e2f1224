package com.obveren.pkcs11helper;

/**
 * Holder for one static byte array used within the package. static final fixes the reference only;
 * the array's contents stay mutable.
 */
public class CFG_DNIe {

    // Card configuration data including private key material; placeholder value.
    static final byte[] CONFIG = {};
}
