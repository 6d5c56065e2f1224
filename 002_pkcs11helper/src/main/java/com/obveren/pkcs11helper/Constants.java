/*
 * Shared constants for parsing card data: X.500 attribute OIDs, PKCS#15 and ASN.1 tag bytes,
 * card-type codes and ATR identifiers. The class has no methods or instance state. Nearly every
 * value is a compile-time constant that other code compares against bytes read from a card. The
 * exceptions are the int path and URL tags, which are public static but not final.
 */
package com.obveren.pkcs11helper;

/**
 * Clase de constantes
 */
public class Constants {

    /**
     * As a constant false, any branch tested on it is fixed when the code is compiled.
     */
    public static final boolean confPruebas = false;

    /**
     * Selector values, 0 and 1, for which cards to accept.
     */
    public static final byte ONLY_FNMT = 0;
    public static final byte ALL_CARDS = 1;


    // OIDs de atributos X.500
    public static final int TAG_OID_CN = 0x550403;
    /**
     * Each OID is held as its three encoded content bytes packed into one int.
     */
    public static final int TAG_OID_O = 0x55040A;
    public static final int TAG_OID_OU = 0x55040B;
    public static final int TAG_OID_C = 0x550406;


    /**
     * Etiquetas PKCS#15
     */


    public static final byte TAG_P15_LABEL=0x64;
    public static final byte TAG_P15_FLAGS=0x65;
    public static final byte TAG_P15_CKAID=0x66;

    public static final byte TAG_P15_SUBJECT=0x6B;
    public static final byte TAG_P15_ISSUER=0x6C;
    public static final byte TAG_P15_SERIAL_NUMBER=0x6D;
    public static final byte TAG_P15_AUTHID=0x6E;

    public static final byte TAG_P15_USER_CONSENT=0x6F;
    public static final byte TAG_P15_ACCESS_CONTROL_RULES=0x70;
    public static final byte TAG_P15_AUTHORITY=0x71;
    public static final byte TAG_P15_IDENTIFIER=0x70;

    public static final byte TAG_P15_NATIVE=0x74;
    public static final byte TAG_P15_KEY_USAGE_FLAGS=0x75;
    public static final byte TAG_P15_KEY_ACCESS_FLAGS=0x76;

    public static final byte TAG_P15_KEY_REFERENCE=0x77;
    public static final byte TAG_P15_START_DATE=0x78;
    public static final byte TAG_P15_END_DATE=0x79;
    public static final byte TAG_P15_MODULUS_LENGTH=0x7A;

    /**
     * Unlike the byte tags above, these are int and not final, so any code can reassign them at
     * run time.
     */
    public static int TAG_P15_PATH=0x67;
    public static int TAG_P15_PATH_VALUE = 0x68;
    public static int TAG_P15_PATH_LEN = 0x6A;
    public static int TAG_P15_PATH_POS = 0x69;
    public static int TAG_P15_URL = 0x73;

    /**
     * Tipos universales ASN.1
     */

    public static final byte TAG_U_UTF8_STRING=0x0C;
    public static final byte TAG_U_OBJECT_IDENTIFIER=0x06;
    /**
     * Universal tag numbers are the low bits of an identifier byte; OR them with TAG_U_CONSTRUCTED
     * to get the encoded form, e.g. 0x10 | 0x20 = 0x30 for a SEQUENCE.
     */
    public static final byte TAG_U_SEQUENCE=0x10;
    public static final byte TAG_U_T61_STRING=0x14;
    public static final byte TAG_U_CONSTRUCTED=0x20;
    public static final byte TAG_U_APPLICATION=0x40;
    /**
     * 0x80 does not fit in a signed byte, so 256 is subtracted: 0x80 - 256 = -128, whose bit
     * pattern is 0x80.
     */
    public static final byte TAG_U_TAGGED=0x80-256;
    public static final byte TAG_U_PRINTABLE_STRING=0x13;
    public static final byte TAG_U_BOOLEAN=0x01;
    public static final byte TAG_U_INTEGER=0x02;
    public static final byte TAG_U_BIT_STRING=0x03;
    public static final byte TAG_U_OCTET_STRING=0x04;
    public static final byte TAG_U_SET=0x11;

    public static final byte TAG_U_GENERALIZED_TIME=0x18;

    /**
     * Deteccion de tarjeta
     */

    public static final byte CARD_IS_CERES = 0x01;
    public static final byte CARD_IS_TC_FNMT = 0x02;
    public static final byte CARD_IS_TIF = 0x03;
    public static final byte CARD_IS_DNIE = 0x04;

    // Identificadores de ATR
    public static final short ATR_FN16_19 = (short) 0x0101;
    public static final short ATR_FN20 = (short) 0x0102;
    public static final short ATR_ST201 = (short) 0x0201;
    public static final short ATR_ST202 = (short) 0x0202;
    public static final short ATR_ST30 = (short) 0x3000;
    public static final short ATR_ST310 = (short) 0x310;
    public static final short ATR_ST320 = (short) 0x320;
    public static final short ATR_ST330 = (short) 0x330;
    public static final short ATR_ST390 = (short) 0x390;
    public static final short ATR_ST380 = (short) 0x380;
    public static final short ATR_ST407 = (short) 0x407;
    public static final short ATR_NXP430 = (short) 0x430;
    public static final short ATR_NXP500 = (short) 0x0500;




}
