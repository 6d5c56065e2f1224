/*
 * Plain holder that pairs two strings, a label and an application, with raw bytes.
 */
package com.obveren.pkcs11helper;

public class DataObject {
    public String label;
    public String application;
    public byte[] value;
}
