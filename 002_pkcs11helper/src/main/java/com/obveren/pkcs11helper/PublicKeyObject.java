/*
 * Plain data holder for a public key: label, id, subject, modulus with its bit count, and usage
 * flags.
 */
package com.obveren.pkcs11helper;

public class PublicKeyObject {

    public String label;
    public byte[] id;
    public long modulus_bits;
    public byte[] modulus;
    public byte[] subject;

    public boolean encrypt;
    public boolean verify;
    public boolean verify_recover;
    public boolean wrap;
}
