/*
 * Plain holder, with public fields, for a private key's label, identifiers, key material and usage
 * flags; it has no behaviour, and unset fields stay null or false.
 */
package com.obveren.pkcs11helper;

public class PrivateKeyObject {

    public String label;
    public String key;
    public byte[] id;
    public byte[] modulus;
    public byte[] ecPoint;
    public byte[] subject;
    public boolean decrypt;
    public boolean sign;
    public boolean sign_recover;
    public boolean unwrap;
    public boolean extractable;
    public boolean always_sensitive;
    public boolean never_extractable;
    public boolean sensitive;
}
