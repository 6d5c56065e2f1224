package com.obveren.pkcs11helper;

/**
 * Plain holder of certificate attributes with public fields, filled by getCertificateObject. Each
 * field stays null when its attribute could not be read.
 */
public class CertificateObject {
    public String label;
    public byte[] id;
    public byte[] value;
    public byte[] serialNumber;
    public byte[] subject;
    public byte[] issuer;
}
