/*
 * Builds test certificates and writes them to the token that the program's PKCS11Helper opens. p12
 * runs the JDK keytool to make a PKCS#12 file, and certificate reads that file's only certificate
 * back. token logs in, deletes every object, and writes certificate objects, plus public key
 * objects where asked, before logging out. The java.version property is set to an accepted value
 * before the helper starts, and JAVA_17 keeps the value the JVM reported when the class loaded.
 */
package com.obveren;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import com.obveren.pkcs11helper.PKCS11Helper;

/** Test data: PKCS#12 files made with keytool, and the stand-in token filled through PKCS11Helper. */
final class Fixtures {

    static final String PIN = "1234";
    static final String P12_PASSWORD = "secreto";
    /**
     * Read once at class load, before any call to acceptedJava can change the property.
     */
    static final String JAVA_17 = System.getProperty("java.version");

    private Fixtures() {
    }

    /** The Java runtime stand-in, as stubs/RuntimeStandIn.java sets it. */
    static void acceptedJava() {
        System.setProperty("java.version", "11.0.24");
    }

    /** A PKCS#12 file with one self-signed certificate for CN=cn (keyalg RSA or EC P-256). */
    static Path p12(String cn, String keyalg, String startdate) throws Exception {
        // Each call gets a new temporary folder, and spaces in the CN become underscores in the
        // file name.
        Path file = Files.createTempDirectory("p12").resolve(cn.replace(' ', '_') + ".p12");
        // EC keys take -groupname secp256r1 and RSA keys take -keysize 2048. startdate is relative
        // to now, and validity is 60 days from it.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", cn, "-keyalg", keyalg, keyalg.equals("EC") ? "-groupname" : "-keysize",
                keyalg.equals("EC") ? "secp256r1" : "2048", "-dname", "CN=" + cn + ", O=Pruebas, C=ES",
                "-startdate", startdate, "-validity", "60", "-storetype", "PKCS12", "-keystore", file.toString(),
                "-storepass", P12_PASSWORD, "-keypass", P12_PASSWORD).inheritIO().start();
        // A keytool failure ends the test here rather than later, when the file is read.
        assertEquals(0, keytool.waitFor());
        return file;
    }

    static X509Certificate certificate(Path p12) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(p12.toFile())) {
            store.load(in, P12_PASSWORD.toCharArray());
        }
        // The file holds one entry, so the first alias is the only one.
        return (X509Certificate) store.getCertificate(store.aliases().nextElement());
    }

    /** Empties the stand-in token, then writes each RSA certificate, with its public key if keyed. */
    static void token(X509Certificate[] keyed, X509Certificate... unkeyed) throws Exception {
        acceptedJava();
        PKCS11Helper helper = PKCS11Helper.initHelper((byte) 0);
        assertEquals(0, helper.getP11Instance());
        // Uses the first session handle in the list that openSession returns.
        long session = helper.openSession(6, (byte) 0).get(0);
        // User type 1 is CKU_USER in PKCS#11, so this logs in with the card PIN.
        helper.p11.C_Login(session, 1L, PIN.toCharArray());
        // Clearing first means every test starts with only the objects written below.
        helper.deleteAllObjects(session);
        for (X509Certificate cert : keyed) {
            put(helper, session, cert, true);
        }
        for (X509Certificate cert : unkeyed) {
            put(helper, session, cert, false);
        }
        helper.logout(session);
        helper.p11.C_CloseSession(session);
    }

    private static void put(PKCS11Helper helper, long session, X509Certificate cert, boolean keyed) throws Exception {
        String label = cn(cert);
        byte[] subject = cert.getSubjectX500Principal().getEncoded();
        // The label is the CN and the ID is the label's bytes, which is why the window shows the
        // label's hex as the ID.
        helper.makeCertificate(session, label, label.getBytes(), cert.getEncoded(), subject,
                cert.getIssuerX500Principal().getEncoded(), cert.getSerialNumber().toByteArray());
        if (keyed) {
            RSAPublicKey key = (RSAPublicKey) cert.getPublicKey();
            // The public key gets the same label and ID as its certificate. Only certificates that
            // have this object are expected in the program's list.
            helper.makePublicKey(session, label, label.getBytes(), subject, key.getModulus().toByteArray(),
                    key.getPublicExponent().toByteArray());
        }
    }

    static String cn(X509Certificate cert) {
        String dn = cert.getSubjectX500Principal().getName();
        // getName gives the RFC 2253 form, so CN=X Y,O=Pruebas,C=ES yields X Y: the text after the
        // three-character CN= prefix, up to the first comma.
        return dn.substring(3, dn.indexOf(','));
    }
}
