/*
 * Plain holder, with public fields, for a public key's label, identifiers, key material, modulus
 * size and usage flags; it has no behaviour.
 */
package com.obveren.pkcs11helper;

public class PublicKeyObject {

    public String label;
    public String key;
    public byte[] id;
    public byte[] ecPoint;
    public long modulus_bits;
    public byte[] modulus;
    public byte[] subject;
    public boolean encrypt;
    public boolean verify;
    public boolean verify_recover;
    public boolean wrap;
}
