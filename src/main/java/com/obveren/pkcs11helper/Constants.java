/*
 * Holds shared numeric constants: the flags that choose which cards PCSCHelper.listReaders
 * accepts, the card-type codes it records, and the ATR chip identifiers it matches. It also holds
 * tag byte values grouped under PKCS#15 and universal ASN.1 names. None of these members has
 * behaviour.
 */
package com.obveren.pkcs11helper;

public class Constants {
	public static final boolean confPruebas = false;
	/**
	 * Passed as the type argument of PCSCHelper.listReaders. checkFNMT tests only for ALL_CARDS,
	 * so ONLY_FNMT, like any other value, accepts only the CERES and FNMT issuer patterns.
	 * ALL_CARDS also accepts the TIF and DNI patterns.
	 */
	public static final byte ONLY_FNMT = 0x00;
	public static final byte ALL_CARDS = 0x01;

	/**
	 * Each value uses only the low three bytes of the int.
	 */
	public static final int TAG_OID_CN = 0x550403;
	public static final int TAG_OID_O = 0x55040a;
	public static final int TAG_OID_OU = 0x55040b;
	public static final int TAG_OID_C = 0x550406;

	public static final byte TAG_P15_LABEL = 0x64;
	public static final byte TAG_P15_FLAGS = 0x65;
	public static final byte TAG_P15_CKAID = 0x66;
	public static final byte TAG_P15_SUBJECT = 0x6b;
	public static final byte TAG_P15_ISSUER = 0x6c;
	public static final byte TAG_P15_SERIAL_NUMBER = 0x6d;
	public static final byte TAG_P15_AUTHID = 0x6e;
	public static final byte TAG_P15_USER_CONSENT = 0x6f;
	public static final byte TAG_P15_ACCESS_CONTROL_RULES = 0x70;
	public static final byte TAG_P15_AUTHORITY = 0x71;
	public static final byte TAG_P15_IDENTIFIER = 0x70;
	public static final byte TAG_P15_NATIVE = 0x74;
	public static final byte TAG_P15_KEY_USAGE_FLAGS = 0x75;
	public static final byte TAG_P15_KEY_ACCESS_FLAGS = 0x76;
	public static final byte TAG_P15_KEY_REFERENCE = 0x77;
	public static final byte TAG_P15_START_DATE = 0x78;
	public static final byte TAG_P15_END_DATE = 0x79;
	public static final byte TAG_P15_MODULUS_LENGTH = 0x7a;

	public static int TAG_P15_PATH = 0x67;
	public static int TAG_P15_PATH_VALUE = 0x68;
	public static int TAG_P15_PATH_LEN = 0x6a;
	public static int TAG_P15_PATH_POS = 0x69;
	public static int TAG_P15_URL = 0x73;

	public static final byte TAG_U_UTF8_STRING = 0x0c;
	public static final byte TAG_U_OBJECT_IDENTIFIER = 0x06;
	public static final byte TAG_U_SEQUENCE = 0x10;
	public static final byte TAG_U_T61_STRING = 0x14;
	/**
	 * TAG_U_CONSTRUCTED, TAG_U_APPLICATION and TAG_U_TAGGED are single bits (0x20, 0x40, 0x80),
	 * not tag numbers. TAG_U_TAGGED needs the cast because 0x80 is outside the byte range, so it
	 * is stored as -128.
	 */
	public static final byte TAG_U_CONSTRUCTED = 0x20;
	public static final byte TAG_U_APPLICATION = 0x40;
	public static final byte TAG_U_TAGGED = (byte) 0x80;
	public static final byte TAG_U_PRINTABLE_STRING = 0x13;
	public static final byte TAG_U_BOOLEAN = 0x01;
	public static final byte TAG_U_INTEGER = 0x02;
	public static final byte TAG_U_BIT_STRING = 0x03;
	public static final byte TAG_U_OCTET_STRING = 0x04;
	public static final byte TAG_U_SET = 0x11;
	public static final byte TAG_U_GENERALIZED_TIME = 0x18;

	/**
	 * checkFNMT appends one of these codes to PCSCHelper.cardType for each accepted card, and
	 * conectar copies it to currentCardType.
	 */
	public static final byte CARD_IS_CERES = 0x01;
	public static final byte CARD_IS_TC_FNMT = 0x02;
	public static final byte CARD_IS_TIF = 0x03;
	public static final byte CARD_IS_DNIE = 0x04;
	public static final byte CARD_IS_TC_FNMTv5 = 0x05;

	/**
	 * Compared with two ATR bytes that checkFNMT reads as a big-endian short, so 1072 (ATR_NXP430)
	 * matches the bytes 0x04 0x30.
	 */
	public static final short ATR_FN16_19 = 257;
	public static final short ATR_FN20 = 258;
	public static final short ATR_ST201 = 513;
	public static final short ATR_ST202 = 514;
	public static final short ATR_ST30 = 12288;
	public static final short ATR_ST310 = 784;
	public static final short ATR_ST320 = 800;
	public static final short ATR_ST330 = 816;
	public static final short ATR_ST390 = 912;
	public static final short ATR_ST380 = 896;
	public static final short ATR_ST407 = 1031;
	public static final short ATR_NXP430 = 1072;
	public static final short ATR_NXP500 = 1280;
	public static final short ATR_NXP560 = 1376;
	public static final short ATR_NXP565 = 1381;
	public static final short ATR_NXP566 = 1382;
	public static final short ATR_NXP570 = 1392;
	public static final short ATR_NXP571 = 1393;
	public static final short ATR_NXP580 = 1408;
}
