/*
 * Plain data holder for a private key: usage and protection flags plus label, id, modulus and
 * subject bytes, with no logic or checks.
 */
package com.obveren.pkcs11helper;

public class PrivateKeyObject {
        
    public boolean sensitive;
    public boolean decrypt;
    public boolean sign;
    public boolean sign_recover;
    public boolean unwrap;
    public boolean extractable;
    public boolean always_sensitive;
    public boolean never_extractable;
    
    public String  label;
    public byte[] id;
    public byte[] modulus;
    public byte[] subject;

}
