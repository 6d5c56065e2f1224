/*
 * Drives a smart card through a native PKCS#11 module using the JDK's internal wrapper. The usual
 * order is: initHelper picks a library file, getP11Instance loads it into the shared field p11,
 * openSession opens sessions on accepted tokens, and login supplies the PIN. After that, the other
 * methods list, create, generate, use or destroy objects by session handle. Each object search
 * follows the same Init, FindObjects, Final sequence and returns at most 1000 handles. Keys and
 * certificates are paired by equal CKA_ID. The instance lists certificates, hObjects, lectores and
 * tarjetas keep the results of the last listing or session opening for callers to read.
 */
package com.obveren.pkcs11helper;

import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.ietf.jgss.Oid;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_INFO;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public class PKCS11Helper {

    private static Logger logger = LogManager.getLogger(PKCS11Helper.class.getName());
    /**
     * Cached PIN. It is filled by the dialog on the first login, reused by later logins while
     * non-null, and set back to null when C_Login fails so that the next login asks again. logout
     * does not clear it.
     */
    private KeyStore.PasswordProtection passwordProtection;
    /**
     * Static, so every helper shares one path. Each constructor call replaces it, and
     * getP11Instance later overwrites it with its canonical form. initHelper's closing log line
     * and the library load both read whatever value was assigned last.
     */
    private static String pkcs11LibPath;
    /**
     * Filled by getCertificates and getCertificatesLogout and copied out by toCertificateArray.
     * Both methods replace it with a new list before searching, so it never mixes results from two
     * listings.
     */
    private ArrayList<X509Certificate> certificates = new ArrayList<>();
    /**
     * Handles of the certificates held in certificates, added in the same step. Index i of both
     * lists therefore refers to the same token object.
     */
    public ArrayList<Long> hObjects = new ArrayList<>();
    /**
     * Slot descriptions of the tokens accepted by openSession, in slot order. closeSession
     * replaces it with a new empty list.
     */
    public ArrayList<String> lectores = new ArrayList<>();
    /**
     * Token info of each accepted slot, appended alongside lectores by openSession. No method
     * shown here empties it.
     */
    public ArrayList<CK_TOKEN_INFO> tarjetas = new ArrayList<>();
    /**
     * Set only by a successful getP11Instance. Every card operation dereferences it, so calling
     * any of them before loading ends in a NullPointerException.
     */
    public PKCS11 p11 = null;
    /**
     * Static library info read by getP11Instance right after loading. It is shared by all helpers
     * and reflects the last library loaded.
     */
    public static CK_INFO info = null;
    /**
     * Static token info of the slot openSession examined last. It is overwritten on every loop
     * pass, whether or not the token is accepted.
     */
    public static CK_TOKEN_INFO ckti;

    public static final long CKR_OK = 0x00000000L;
    public static final long CKR_USER_ALREADY_LOGGED_IN = 0x00000100L;
    public static final long CKR_DEVICE_ERROR = 0x00000030L;

    /**
     * Only records and logs the path. Nothing is loaded or checked here; a wrong path shows up
     * only when getP11Instance tries to load it.
     */
    public PKCS11Helper(String pkcs11LibPath) {
        this.pkcs11LibPath = pkcs11LibPath;
        System.out.println("PKCS11Helper: pk11LibPath:" + this.pkcs11LibPath);
        logger.info("PKCS11Helper: pk11LibPath:" + this.pkcs11LibPath);
    }

    /**
     * Chooses the PKCS#11 library by its code and returns a helper for it, or null when
     * none is chosen. 0 picks by host OS; 1, 2 and 5 use FNMT_P11; 3 uses TIF_P11; 4 and 6 use
     * DNIe_P11. Any other value returns null. Nothing is loaded here; getP11Instance does that.
     */
    public static PKCS11Helper initHelper(byte library) {

        logger.debug("INICIO initHelper");

        PKCS11Helper helper = null;
        // Lower-cased so that the contains checks below ignore case; for example "Windows 10"
        // becomes "windows 10". os.arch is lowered the same way, for example to "amd64" or "x86".
        String sistemaOperativo = System.getProperty("os.name").toLowerCase();
        String arquitectura = System.getProperty("os.arch").toLowerCase();

        String jarPath = "";
        // Finds where this class was loaded from: a JAR file or a classes directory. If the lookup
        // throws, jarPath stays empty, becomes "/" below, and the JAR-relative candidates turn
        // into root paths such as "/" followed by the DLL name.
        try {
            jarPath = PKCS11Helper.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Worked trace: "/opt/app/lib/app.jar" ends with "jar" and becomes "/opt/app/lib". That
        // ends with "lib" and becomes "/opt/app". The slash added below gives "/opt/app/". A
        // classes directory that is not named lib keeps its own path.
        if (jarPath.endsWith("jar")) {
            jarPath = new File(jarPath).getParent();
        }
        // Three endings are tested because the code source path may or may not carry a trailing
        // separator, and on Windows it may be a backslash.
        if (jarPath.endsWith("lib") || jarPath.endsWith("lib/") || jarPath.endsWith("lib\\")) {
            jarPath = new File(jarPath).getParent();
        }
        // The trailing slash lets the DLL names below be appended directly, for example
        // "/opt/app/" plus the x64 DLL name.
        jarPath = jarPath + "/";

        logger.info("initHelper: jarPath:" + jarPath);

        System.out.println("initHelper: jarPath:" + jarPath);

        // Code 0 chooses the library by host OS. Within each branch the candidates are tried in a
        // fixed order, and a later one is checked only while helper is still null, so the first
        // file found wins.
        if (library == 0) {
            // Libreria FNMT segun el sistema operativo
            if (sistemaOperativo.contains("windows")) {
                // These static flags in Utilities are set only on this code-0 path. getP11Instance
                // reads isWindows to decide whether to log the DLL's file version.
                Utilities.isWindows = true;

                // This variable exists only on 64-bit Windows, so its absence sends control to the
                // 32-bit branch further down.
                if (System.getenv("ProgramFiles(x86)") != null) { // Si sistema operativo es de 32+64 bits
                    // os.arch describes the running JVM, not the OS. A 32-bit JVM on 64-bit
                    // Windows reports "x86" and takes the 32-bit DLL path through SysWOW64.
                    if (arquitectura.contains("64")) {
                        // Order for a 64-bit JVM: the x64 DLL next to the JAR, then the x64 DLL in
                        // System32, then the plain DLL name in System32, then a bare x64 file
                        // name.
                        if (new File(jarPath + "FNMT_P11_x64.dll").exists()) {
                            helper = new PKCS11Helper(jarPath + "FNMT_P11_x64.dll"); // 64 bits
                        }
                        if (helper == null) {
                            if (new File("C:/Windows/System32/FNMT_P11_x64.dll").exists()) {
                                helper = new PKCS11Helper("C:/Windows/System32/FNMT_P11_x64.dll"); // 64 bits
                            } else {
                                if (new File("C:/Windows/System32/FNMT_P11.dll").exists()) {
                                    helper = new PKCS11Helper("C:/Windows/System32/FNMT_P11.dll"); // 64 bits con FNMT_P11.dll
                                }
                            }
                        }
                        // The bare name has no directory. getP11Instance resolves it against the
                        // working directory when it canonicalizes the path, so a missing file only
                        // shows up there, as a load failure.
                        if (helper == null) {
                            helper = new PKCS11Helper("FNMT_P11_x64.dll"); // 64 bits
                        }
                    } else {
                        // For a 32-bit JVM on 64-bit Windows: the plain DLL next to the JAR, then
                        // the copy in SysWOW64. If neither exists, the bare fallback after this
                        // branch applies.
                        if (new File(jarPath + "FNMT_P11.dll").exists()) {
                            helper = new PKCS11Helper(jarPath + "FNMT_P11.dll");
                        }
                        if (helper == null) {
                            if (new File("C:/Windows/SysWOW64/FNMT_P11.dll").exists()) {
                                helper = new PKCS11Helper("C:/Windows/SysWOW64/FNMT_P11.dll"); // 32 bits
                            }
                        }
                    }
                } else { // Si sistema operativo es de 32 Bits
                    // On 32-bit Windows, System32 holds the 32-bit DLL, so the plain name is
                    // looked up there after the JAR directory.
                    if (new File(jarPath + "FNMT_P11.dll").exists()) {
                        helper = new PKCS11Helper(jarPath + "FNMT_P11.dll");
                    }
                    if (helper == null) {
                        if (new File("C:/Windows/System32/FNMT_P11.dll").exists()) {
                            helper = new PKCS11Helper("C:/Windows/System32/FNMT_P11.dll");
                        }
                    }
                }
                // This fallback makes code 0 on Windows always return a helper. Whether the file
                // really exists is discovered only in getP11Instance.
                if (helper == null) {
                    helper = new PKCS11Helper("FNMT_P11.dll");
                }
            } else if (sistemaOperativo.contains("linux")) {
                System.out.println("sistemaOperativo: " + sistemaOperativo);
                Utilities.isLinux = true;

                // The distribution name picks the directory. One family uses /usr/lib. The other
                // uses /usr/lib64 on 64-bit JVMs and /usr/lib otherwise. Any other distribution
                // leaves helper null, because Linux has no bare-name fallback.
                String distribucion = Utilities.getLinuxDistribution().toLowerCase();
                System.out.println("getLinuxDistribution: " + distribucion);

                if (distribucion.contains("ubuntu") || distribucion.contains("debian")) {
                    // isFile rather than exists is used so that a directory with the same name is
                    // not accepted. The combined library is preferred over the plain one in every
                    // directory.
                    if (new File("/usr/lib/libpkcs11-fnmtdnie.so").isFile()) {
                        helper = new PKCS11Helper("/usr/lib/libpkcs11-fnmtdnie.so");
                    }
                    if (helper == null) {
                        if (new File("/usr/lib/libpkcs11-fnmt.so").isFile()) {
                            helper = new PKCS11Helper("/usr/lib/libpkcs11-fnmt.so");
                        }
                    }
                } else if (distribucion.contains("fedora") || distribucion.contains("opensuse") || distribucion.contains("redhat")) {
                    if (arquitectura.contains("64")) {
                        if (new File("/usr/lib64/libpkcs11-fnmtdnie.so").isFile()) {
                            helper = new PKCS11Helper("/usr/lib64/libpkcs11-fnmtdnie.so");
                        }
                        if (helper == null) {
                            if (new File("/usr/lib64/libpkcs11-fnmt.so").isFile()) {
                                helper = new PKCS11Helper("/usr/lib64/libpkcs11-fnmt.so");
                            }
                        }
                    } else {
                        if (new File("/usr/lib/libpkcs11-fnmtdnie.so").isFile()) {
                            helper = new PKCS11Helper("/usr/lib/libpkcs11-fnmtdnie.so");
                        }
                        if (helper == null) {
                            if (new File("/usr/lib/libpkcs11-fnmt.so").isFile()) {
                                helper = new PKCS11Helper("/usr/lib/libpkcs11-fnmt.so");
                            }
                        }
                    }
                }
            } else if (sistemaOperativo.contains("mac")) {
                Utilities.isMac = true;
                // Two fixed install locations are tried in order. If neither is a file, code 0 on
                // macOS returns null.
                if (new File("/Library/Libpkcs11-fnmtdnie/lib/libpkcs11-fnmtdnie.so").isFile()) {
                    helper = new PKCS11Helper("/Library/Libpkcs11-fnmtdnie/lib/libpkcs11-fnmtdnie.so");
                } else if (new File("/Library/Libpkcs11-fnmt/lib/libpkcs11-fnmt.so").isFile()) {
                    helper = new PKCS11Helper("/Library/Libpkcs11-fnmt/lib/libpkcs11-fnmt.so");
                }
            }
        } else if (library == 1 || library == 2 || library == 5) {
            // Libreria FNMT_P11
            if (arquitectura.contains("64")) {
                // Codes 1, 2 and 5 check no OS. The relative name is resolved against the working
                // directory, not the JAR directory. The System32 copies follow, x64 first for a
                // 64-bit JVM. There is no bare-name fallback, so the result can be null.
                if (new File("FNMT_P11_x64.dll").exists()) {
                    helper = new PKCS11Helper("FNMT_P11_x64.dll");
                }
                if (helper == null) {
                    if (new File("C:/Windows/System32/FNMT_P11_x64.dll").exists()) {
                        helper = new PKCS11Helper("C:/Windows/System32/FNMT_P11_x64.dll");
                    } else if (new File("C:/Windows/System32/FNMT_P11.dll").exists()) {
                        helper = new PKCS11Helper("C:/Windows/System32/FNMT_P11.dll");
                    }
                }
            } else {
                // 32-bit JVM: the plain name in the working directory first, then SysWOW64.
                // Otherwise the result is null.
                if (new File("FNMT_P11.dll").exists()) {
                    helper = new PKCS11Helper("FNMT_P11.dll");
                }
                if (helper == null) {
                    if (new File("C:/Windows/SysWOW64/FNMT_P11.dll").exists()) {
                        helper = new PKCS11Helper("C:/Windows/SysWOW64/FNMT_P11.dll");
                    }
                }
            }
        } else if (library == 4 || library == 6) {
            // Libreria DNIe_P11
            if (arquitectura.contains("64")) {
                // Codes 4 and 6 prefer the _priv variant over the plain one in each location:
                // working directory first, then System32.
                if (new File("DNIe_P11_priv_x64.dll").exists()) {
                    helper = new PKCS11Helper("DNIe_P11_priv_x64.dll");
                } else if (new File("DNIe_P11_x64.dll").exists()) {
                    helper = new PKCS11Helper("DNIe_P11_x64.dll");
                }
                if (helper == null) {
                    if (new File("C:/Windows/System32/DNIe_P11_priv_x64.dll").exists()) {
                        helper = new PKCS11Helper("C:/Windows/System32/DNIe_P11_priv_x64.dll");
                    } else if (new File("C:/Windows/System32/DNIe_P11_x64.dll").exists()) {
                        helper = new PKCS11Helper("C:/Windows/System32/DNIe_P11_x64.dll");
                    }
                }
            } else {
                // 32-bit JVM: the same preference order, using SysWOW64 as the system location.
                if (new File("DNIe_P11_priv.dll").exists()) {
                    helper = new PKCS11Helper("DNIe_P11_priv.dll");
                } else if (new File("DNIe_P11.dll").exists()) {
                    helper = new PKCS11Helper("DNIe_P11.dll");
                }

                if (helper == null) {
                    if (new File("C:/Windows/SysWOW64/DNIe_P11_priv.dll").exists()) {
                        helper = new PKCS11Helper("C:/Windows/SysWOW64/DNIe_P11_priv.dll");
                    } else if (new File("C:/Windows/SysWOW64/DNIe_P11.dll").exists()) {
                        helper = new PKCS11Helper("C:/Windows/SysWOW64/DNIe_P11.dll");
                    }
                }
            }
        } else if (library == 3) {
            // Libreria TIF_P11
            if (arquitectura.contains("64")) {
                // Code 3 follows the same pattern as codes 1, 2 and 5, with its own DLL names.
                if (new File("TIF_P11_x64.dll").exists()) {
                    helper = new PKCS11Helper("TIF_P11_x64.dll");
                }
                if (helper == null) {
                    if (new File("C:/Windows/System32/TIF_P11_x64.dll").exists()) {
                        helper = new PKCS11Helper("C:/Windows/System32/TIF_P11_x64.dll");
                    } else if (new File("C:/Windows/System32/TIF_P11.dll").exists()) {
                        helper = new PKCS11Helper("C:/Windows/System32/TIF_P11.dll");
                    }
                }
            } else {
                if (new File("TIF_P11.dll").exists()) {
                    helper = new PKCS11Helper("TIF_P11.dll");
                }
                if (helper == null) {
                    if (new File("C:/Windows/SysWOW64/TIF_P11.dll").exists()) {
                        helper = new PKCS11Helper("C:/Windows/SysWOW64/TIF_P11.dll");
                    }
                }
            }
        }

        // pkcs11LibPath is static, so it holds the path just given to the constructor. When helper
        // is null, it holds whatever an earlier construction set.
        if (helper != null) {
            logger.debug("Cargada librería "+pkcs11LibPath);
        } else {
            logger.debug("No se ha cargado librería");
        }

        logger.debug("FIN initHelper");
        // Null means no candidate matched: code 0 on Linux or macOS without an installed library,
        // codes 1 to 6 with no file found, or any other code value.
        return helper;

    }

    /**
     * Reads the certificate's CKA_VALUE (its DER encoding) and parses it with the standard X.509
     * CertificateFactory. It is used by both certificate listings for every certificate they
     * accept.
     */
    private X509Certificate loadCertificate(long sessionHandle, long hObject) throws PKCS11Exception, CertificateException {
        logger.debug("INICIO loadCert");
        // The attribute carries only its type. The wrapper fills pValue on return, or leaves it
        // null when the read fails.
        CK_ATTRIBUTE[] template = {new CK_ATTRIBUTE(PKCS11Constants.CKA_VALUE)};

        try {
            logger.debug("C_GetAttributeValue CKA_VALUE");
            p11.C_GetAttributeValue(sessionHandle, hObject, template);
        } catch (PKCS11Exception ex) {
            // The long error code is cast to int, so these negative literals are compared with its
            // low 32 bits. For these two codes, one retry is made, and a second failure
            // propagates. Any other code is swallowed here, pValue stays null, and the null check
            // below throws CertificateException instead.
            int errorCode = (int) ex.getErrorCode();
            // Se reintenta una vez ante estos dos códigos de error
            if (errorCode == -2146408056
                    || errorCode == -2146407802) {
                p11.C_GetAttributeValue(sessionHandle, hObject, template);
            }
        }

        byte[] rawCert;
        // A missing value becomes a CertificateException, which both certificate listings turn
        // into a null result for the whole call.
        if ((rawCert = template[0].getByteArray()) == null) {
            logger.debug("unexpectedly retrieved null byte array");
            throw new CertificateException("unexpectedly retrieved null byte array");
        }

        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        X509Certificate cert;
        logger.debug("generateCertificate");
        // Bytes that are not a valid certificate make generateCertificate throw
        // CertificateException. The cast assumes the X.509 factory returns X509Certificate, which
        // it does for this type.
        cert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(rawCert));
        logger.debug("FIN loadCert");

        return cert;
    }

    /**
     * Returns the object's CKA_ID bytes, or null when the read fails or the attribute has no
     * value. The failure is logged and not rethrown, so callers such as getTypePublicKeys and the
     * certificate listings treat an unreadable ID like a missing one and skip the object.
     */
    public byte[] getID(long sessionHandle, long hObject) {
        logger.debug("INICIO getID");
        byte[] id = null;
        // A fresh attribute per call, so no value from an earlier read can remain in pValue if
        // this read leaves it untouched.
        CK_ATTRIBUTE[] templateID = {new CK_ATTRIBUTE()};
        templateID[0].type = PKCS11Constants.CKA_ID;
        try {
            logger.debug("C_GetAttributeValue CKA_ID");
            p11.C_GetAttributeValue(sessionHandle, hObject, templateID);
        } catch (PKCS11Exception ex) {
            logger.error("Exception:", ex);
            return null;
        }
        // Only a non-null pValue is converted. Otherwise id stays null, the same result as a
        // failed read.
        if (templateID[0].pValue != null) {
            id = templateID[0].getByteArray();
        }
        logger.debug("FIN getID");
        return id;
    }

    /**
     * Same read pattern as getID for CKA_LABEL, returned as chars. Null means the read failed or
     * the attribute is absent; the failure is logged, not thrown.
     */
    public char[] getLabel(long sessionHandle, long hObject) {
        logger.debug("INICIO getLabel");
        char[] label = null;
        CK_ATTRIBUTE[] templateLabel = {new CK_ATTRIBUTE()};
        templateLabel[0].type = PKCS11Constants.CKA_LABEL;
        try {
            logger.debug("C_GetAttributeValue CKA_LABEL");
            p11.C_GetAttributeValue(sessionHandle, hObject, templateLabel);
        } catch (PKCS11Exception ex) {
            logger.error("Exception:", ex);
            return null;
        }

        // getCharArray casts pValue, so the label comes back in whatever char form the wrapper
        // produced, without trimming.
        if (templateLabel[0].pValue != null) {
            label = templateLabel[0].getCharArray();
        }

        logger.debug("FIN getLabel");
        return label;
    }

    /**
     * Returns the CKA_SUBJECT bytes, one char each, or null when the read fails or the attribute
     * has no value.
     */
    public char[] getSubject(long sessionHandle, long hObject) {
        logger.debug("INICIO getSubject");
        char[] subject = null;
        CK_ATTRIBUTE[] templateSubject = {new CK_ATTRIBUTE()};
        templateSubject[0].type = PKCS11Constants.CKA_SUBJECT;
        try {
            logger.debug("C_GetAttributeValue CKA_SUBJECT");
            p11.C_GetAttributeValue(sessionHandle, hObject, templateSubject);
        } catch (PKCS11Exception ex) {
            logger.error("Exception:", ex);
            return null;
        }

        if (templateSubject[0].pValue != null) {
            // ISO-8859-1 maps each byte 0x00 to 0xFF to the char with the same value, so nothing
            // is replaced or lost. For example, byte 0x30 becomes '0'. Encoding the result back
            // with ISO-8859-1 returns the original DER bytes.
            subject = new String(templateSubject[0].getByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1).toCharArray();
        }
        logger.debug("FIN getSubject");
        return subject;
    }

    /**
     * Returns the raw CKA_ISSUER bytes (the DER issuer name), or null when the read fails or the
     * attribute has no value. The failure is logged, not thrown.
     */
    public byte[] getIssuer(long sessionHandle, long hObject) {
        logger.debug("INICIO getIssuer");
        byte[] issuer = null;
        CK_ATTRIBUTE[] templateIssuer = {new CK_ATTRIBUTE()};
        templateIssuer[0].type = PKCS11Constants.CKA_ISSUER;
        try {
            logger.debug("C_GetAttributeValue CKA_ISSUER");
            p11.C_GetAttributeValue(sessionHandle, hObject, templateIssuer);
        } catch (PKCS11Exception ex) {
            logger.error("Exception:", ex);
            return null;
        }
        if (templateIssuer[0].pValue != null) {
            issuer = templateIssuer[0].getByteArray();
        }
        logger.debug("FIN getIssuer");
        return issuer;
    }

    private X509Certificate[] toCertificateArray() {
        logger.debug("INICIO getCertificates");
        X509Certificate[] certificateArray = new X509Certificate[0];
        // Passing a zero-length array makes toArray allocate a new array of the right size. An
        // empty list gives an empty array, not null.
        certificateArray = certificates.toArray(certificateArray);
        logger.debug("FIN getCertificates");
        return certificateArray;
    }

    // Get PKCS11 wrapper Static Instance
    public int getP11Instance() {
        // Loads the library at pkcs11LibPath and reads its info into the static field info.
        // Returns 0 on success and 1 when the path cannot be canonicalized. Returns 2 on a
        // PKCS11Exception, or 4 when that exception's message mentions an incompatible
        // architecture. Returns 3 when the running Java version is not accepted.
        // SecurityException, IllegalArgumentException and IOException are logged and return 2.
        logger.debug("INICIO getP11Instance");

        int ret = 0;

        // RECUPERAR CANONICAL PATH DE LA DLL
        File filePKCS11 = new File(pkcs11LibPath);

        try {
            // The shared static path is replaced here, so logging and any later use see the
            // resolved path rather than the name initHelper chose.
            pkcs11LibPath = filePKCS11.getCanonicalPath();
            logger.debug("getCanonicalPath: " + pkcs11LibPath);

            // The file version is logged only when the static Windows flag is set. That flag is
            // set by initHelper for code 0, so with other codes it keeps whatever value it already
            // had.
            if (Utilities.isWindows) {
                logger.debug("Version PKCS11: " + FileVersionInfo.FileVersion(pkcs11LibPath));
            }
        } catch (IOException ioex) {
            logger.error("Exception:", ioex);
            return 1;
        }

        String varJavaVersion = System.getProperty("java.version");
        logger.debug("Java version: " + varJavaVersion);

        // Examples: "1.8.0_292" and "11.0.2" pass; "17.0.1" and "10.0.2" do not. A rejected
        // version returns 3 without touching the library, so p11 stays null.
        if (varJavaVersion.startsWith("1.8.") || varJavaVersion.startsWith("11.")
                || varJavaVersion.startsWith("12.") || varJavaVersion.startsWith("13.")
                || varJavaVersion.startsWith("14.") || varJavaVersion.startsWith("15.")
                || varJavaVersion.startsWith("16.")) {
            try {
                logger.debug("getInstance");
                // The wrapper loads the module at the canonical path and resolves its function
                // list through C_GetFunctionList. Null init args with false for omitInitialize let
                // the wrapper run C_Initialize itself.
                p11 = PKCS11.getInstance(pkcs11LibPath, "C_GetFunctionList", null, false);
                logger.debug("C_GetInfo");
                // C_GetInfo is the first real call into the module. If it fails, the
                // PKCS11Exception branch returns 2 or 4 even though p11 has already been assigned.
                info = p11.C_GetInfo();
            } catch (PKCS11Exception ex) {
                String errorMessage = ex.getMessage();
                logger.error("Exception:", ex);
                // A load failure is classified by its message text alone. Any message containing
                // this phrase gives 4, and every other PKCS11Exception gives 2.
                if (errorMessage.contains("incompatible architecture")) {
                    return 4;
                }
                return 2;
            } catch (SecurityException | IllegalArgumentException iaException) {
                logger.error("Exception:", iaException);
                return 2;
            } catch (IOException ioException) {
                logger.error("Exception:", ioException);
                return 2;
            }
        } else {
            // incompatible JRE
            ret = 3;
        }
        logger.debug("FIN getP11Instance");
        return ret;
    }

    /**
     * Lists the description of every slot, with or without a token. Null is returned when the slot
     * list is null or any call fails, so a partial list is never returned.
     */
    public ArrayList<String> getReaders() {
        logger.debug("INICIO openSession");
        ArrayList<String> readers = new ArrayList<>();
        long[] slots;
        try {
            logger.debug("C_GetSlotList");
            // false asks for all slots, including empty readers. openSession passes true to get
            // only slots that hold a token.
            if ((slots = p11.C_GetSlotList(false)) == null) {
                return null;
            }
            for (long slot : slots) {
                // slotDescription is a fixed-width, blank-padded field under PKCS#11. It is not
                // trimmed here, so callers see the padding.
                readers.add(new String(p11.C_GetSlotInfo(slot).slotDescription));
            }
        } catch (PKCS11Exception ex) {
            logger.error("Exception:", ex);
            return null;
        }
        return readers;
    }

    // Open session function on the selected card.
    public ArrayList<Long> openSession(long sessionFlags, byte manufacturer) {
        logger.debug("INICIO openSession");
        long[] slotList;
        ArrayList<Long> sessionHandles = new ArrayList<>();

        try {
            logger.debug("C_GetSlotList");
            // true lists only slots with a token present, so empty readers never reach the loop.
            if ((slotList = p11.C_GetSlotList(true)) == null) {
                return null;
            }
        } catch (PKCS11Exception ex) {
            logger.error("Exception:", ex);
            return null;
        }

        // The mechanism list is requested but not kept. A failure here still aborts the whole call
        // and closes the sessions already opened.
        for (long slotID : slotList) {
            try {
                logger.debug("C_GetMechanismList");
                p11.C_GetMechanismList(slotID);
            } catch (PKCS11Exception ex) {
                logger.error("Exception:", ex);
                closeSession(sessionHandles);
                return null;
            }

            try {
                logger.debug("C_GetTokenInfo");
                // One retry on failure. A second failure reaches the outer catch, which closes all
                // sessions and returns null.
                try {
                    ckti = p11.C_GetTokenInfo(slotID);
                } catch (PKCS11Exception ex) {
                    logger.error("Exception:", ex);
                    ckti = p11.C_GetTokenInfo(slotID);
                }

                // manufacturerID is a 32-char blank-padded field, and only its first 8 chars are
                // compared. A longer manufacturer name is matched on that prefix alone.
                String mnf = new String(ckti.manufacturerID).substring(0, 8);
                logger.debug("Manufacturer: " + mnf);

                //Si la tarjeta no es valida se continua.
                if (!(mnf.equalsIgnoreCase("FNMT-RCM") || 
                     mnf.toUpperCase().contains("TC-FNMT") ||
				((manufacturer == 1) && mnf.equalsIgnoreCase("CNP-FNMT")) ||
				((manufacturer == 1) && mnf.equalsIgnoreCase("DGP-FNMT")))) {
                    // Two names are accepted for any manufacturer argument, one of them by a
                    // substring test on the upper-cased prefix. Two more are accepted only when
                    // manufacturer is 1. A rejected token gets no session and no entry in lectores
                    // or tarjetas.
                    continue;
                }

                try {
                    logger.debug("C_OpenSession");
                    // Null application data and a null notify callback, so the module makes no
                    // callbacks for this session.
                    sessionHandles.add(p11.C_OpenSession(slotID, sessionFlags, null, null));
                } catch (PKCS11Exception ex) {
                    // Only error code 352 gets one retry. Any other C_OpenSession failure is
                    // dropped without a handle, yet the slot's reader and token info are still
                    // appended below, so lectores and tarjetas can then hold more entries than the
                    // returned list.
                    if(ex.getErrorCode() == 352L){
                        logger.debug("RE C_OpenSession");
                        sessionHandles.add(p11.C_OpenSession(slotID, sessionFlags, null, null));
                    }
                }

                logger.debug("C_GetSlotInfo");
                // Appended, never reset here, so calling openSession twice without closeSession in
                // between repeats the entries.
                lectores.add(new String(p11.C_GetSlotInfo(slotID).slotDescription));
                tarjetas.add(ckti);
             } catch (PKCS11Exception ex2) {
                logger.error("Exception:", ex2);
                closeSession(sessionHandles);
                return null;
            }
        }
        logger.debug("FIN openSession");
        return sessionHandles;
    }

    /**
     * Generates an RSA pair on the token and returns true on success, false on a PKCS11Exception.
     * The handles that C_GenerateKeyPair returns are not kept, and neither template sets a CKA_ID
     * or a label, so callers must find the new keys by searching.
     */
    public boolean generateKeyPair(long sessionHandle) {
        boolean generada = false;

        // Key generation mechanism that builds both keys from the templates. The modulus size and
        // public exponent come from the public template.
        long mechanism = PKCS11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN;
        // Public template: token and private objects and key type RSA. Encrypt, verify,
        // verify-recover and wrap are allowed. Modulus bits is 2048 and the public exponent
        // is F4, that is 65537.
        CK_ATTRIBUTE[] publicKeyAttributes = new CK_ATTRIBUTE[]{
            new CK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true),
            new CK_ATTRIBUTE(PKCS11Constants.CKA_PRIVATE, true),
            new CK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE, PKCS11Constants.CKK_RSA),
            new CK_ATTRIBUTE(PKCS11Constants.CKA_ENCRYPT, true),
            new CK_ATTRIBUTE(PKCS11Constants.CKA_VERIFY, true),
            new CK_ATTRIBUTE(PKCS11Constants.CKA_VERIFY_RECOVER, true),
            new CK_ATTRIBUTE(PKCS11Constants.CKA_WRAP, true),
            new CK_ATTRIBUTE(PKCS11Constants.CKA_MODULUS_BITS, 2048L),
            new CK_ATTRIBUTE(PKCS11Constants.CKA_PUBLIC_EXPONENT, RSAKeyGenParameterSpec.F4)
        };

        // Private template: token and private object, with sensitive, decrypt, sign, sign-recover,
        // unwrap and extractable all set true.
        CK_ATTRIBUTE[] privateKeyAttributes = new CK_ATTRIBUTE[]{
            new CK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true),
            new CK_ATTRIBUTE(PKCS11Constants.CKA_PRIVATE, true),
            new CK_ATTRIBUTE(PKCS11Constants.CKA_SENSITIVE, true),
            new CK_ATTRIBUTE(PKCS11Constants.CKA_DECRYPT, true),
            new CK_ATTRIBUTE(PKCS11Constants.CKA_SIGN, true),
            new CK_ATTRIBUTE(PKCS11Constants.CKA_SIGN_RECOVER, true),
            new CK_ATTRIBUTE(PKCS11Constants.CKA_UNWRAP, true),
            new CK_ATTRIBUTE(PKCS11Constants.CKA_EXTRACTABLE, true)
        };

        // CKA_PRIVATE true objects need a user login on the session under PKCS#11, so this is
        // meant to run after login has returned 0.
        try {
            p11.C_GenerateKeyPair(sessionHandle,
                    new CK_MECHANISM(mechanism),
                    publicKeyAttributes,
                    privateKeyAttributes);
            generada = true;
        } catch (PKCS11Exception error) {
            return generada;
        }
        return generada;
    }

    // Closes all sessions
    public void closeSession(ArrayList<Long> sessionHandles) {
        // Closes the given sessions in order, and a null list is allowed. A failing close is
        // logged and the later handles are still closed. Only lectores is cleared; tarjetas keeps
        // its entries.
        logger.debug("INICIO closeSession");
        // A new list replaces the old one instead of clearing it, so a caller still holding the
        // old lectores keeps its entries.
        lectores = new ArrayList<String>();
        if (sessionHandles != null) {
            // Each Long is unboxed for the call. A null element in the list would throw
            // NullPointerException before reaching C_CloseSession.
            for (long handle : sessionHandles) {
                try {
                    p11.C_CloseSession(handle);
                } catch (PKCS11Exception ex) {
                    logger.error("Exception:", ex);
                }
            }
        }
        logger.debug("FIN closeSession");
    }

    /**
     * C_Logout ends the user login on the token, which under PKCS#11 applies to all of the
     * application's sessions with that token. Every PKCS11Exception is ignored, including the one
     * for a session that is not logged in. The cached PIN is kept for the next login.
     */
    public void logout(long sessionHandle) {
        try {
            p11.C_Logout(sessionHandle);
        } catch (PKCS11Exception ex) {
        }
    }

    // Logs in on the selected card using the specified pin code.
    public int login(int mode, Frame mainFrame, long sessionHandle) {
        // Result codes: 0 after a successful C_Login, 1 when the dialog produced no PIN, 2 when
        // C_Login fails. Only the first call, or the first call after a failure, opens the dialog;
        // later calls reuse the cached PIN even for another session.
        int ret = 0;

        logger.debug("INICIO login");

        if (passwordProtection == null) {
            PasswordDialogRunnable pdr = new PasswordDialogRunnable(mainFrame, mode, false);
            // run is invoked directly on the calling thread, so the dialog is shown and read
            // before this method continues.
            pdr.run();
            passwordProtection = pdr.getPasswordProtection();
        }

        try {
            // Try to login
            if (passwordProtection != null) {
                logger.debug("C_Login");
                // CKU_USER logs in as the normal user, not the security officer, which is what the
                // private-object reads and key operations here need.
                p11.C_Login(sessionHandle, PKCS11Constants.CKU_USER, passwordProtection.getPassword());
            } else {
                ret = 1;
            }

        } catch (PKCS11Exception ex) {
            // The PIN is dropped only on a login failure, so a wrong PIN is never retried
            // automatically.
            passwordProtection = null;
            logger.error("Exception:", ex);
            ret = 2;
        }
        logger.debug("FIN login");
        return ret;
    }

    // Gets the content of all certificates stored on the selected card as a
    // list of CertificateObject
    public ArrayList<CertificateObject> getCertificateObject(long sessionHandle) {
        // Lists up to 1000 certificate objects and reads six attributes of each into a
        // CertificateObject. Each attribute read has its own try, so one failed read leaves that
        // field at its default and the rest still fill. A failure in the search returns the list
        // built so far, which is empty because the search runs before the loop.
        logger.debug("INICIO getCertificateObject");
        CertificateObject obj;
        ArrayList<CertificateObject> certObjects = new ArrayList<>();
        long[] hObjects;
        // One-attribute template: CKA_CLASS equal to CKO_CERTIFICATE, so the search matches every
        // certificate the session can see.
        CK_ATTRIBUTE[] template_CERT = new CK_ATTRIBUTE[1];
        CK_ATTRIBUTE attr = new CK_ATTRIBUTE();
        attr.type = PKCS11Constants.CKA_CLASS;
        attr.pValue = PKCS11Constants.CKO_CERTIFICATE;
        template_CERT[0] = attr;

        try {
            logger.debug("C_FindObjectsInit");
            p11.C_FindObjectsInit(sessionHandle, template_CERT);
            logger.debug("C_FindObjects");
            // At most 1000 handles come back from this single call. Objects beyond that are not
            // listed, because C_FindObjects is not called again.
            hObjects = p11.C_FindObjects(sessionHandle, 1000);
            logger.debug("C_FindObjectsFinal");
            // The search must be finalized before the next C_FindObjectsInit on this session,
            // because PKCS#11 allows one active search per session. The other searches in this
            // class follow the same rule.
            p11.C_FindObjectsFinal(sessionHandle);

            for (int cont = 0; cont < hObjects.length; cont++) {
                obj = new CertificateObject();
                // A fresh template for each attribute. If one were reused, a failed read would
                // leave the previous attribute's value in pValue and it would be stored in the
                // wrong field.
                CK_ATTRIBUTE[] template_CKA_VALUE = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_VALUE)};
                try {
                    logger.debug("C_GetAttributeValue CKA_VALUE");
                    p11.C_GetAttributeValue(sessionHandle, hObjects[cont], template_CKA_VALUE);
                } catch (Exception ex) {
                    logger.error("Exception:", ex);
                }

                if (template_CKA_VALUE[0].pValue != null) {
                    obj.value = template_CKA_VALUE[0].getByteArray();
                }

                CK_ATTRIBUTE[] template_CKA_LABEL = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL)};
                try {
                    logger.debug("C_GetAttributeValue CKA_LABEL");
                    p11.C_GetAttributeValue(sessionHandle, hObjects[cont], template_CKA_LABEL);
                } catch (Exception ex) {
                    logger.error("Exception:", ex);
                }

                if (template_CKA_LABEL[0].pValue != null) {
                    // The label chars become a String as returned, including any padding the
                    // module supplies.
                    obj.label = new String(template_CKA_LABEL[0].getCharArray());
                }

                CK_ATTRIBUTE[] template_CKA_ID = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_ID)};
                try {
                    logger.debug("C_GetAttributeValue CKA_ID");
                    p11.C_GetAttributeValue(sessionHandle, hObjects[cont], template_CKA_ID);
                } catch (Exception ex) {
                    logger.error("Exception:", ex);
                }

                if (template_CKA_ID[0].pValue != null) {
                    obj.id = template_CKA_ID[0].getByteArray();
                }

                CK_ATTRIBUTE[] template_CKA_SERIALNUMBER = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_SERIAL_NUMBER)};
                try {
                    logger.debug("C_GetAttributeValue CKA_SERIAL_NUMBER");
                    p11.C_GetAttributeValue(sessionHandle, hObjects[cont], template_CKA_SERIALNUMBER);
                } catch (Exception ex) {
                    logger.error("Exception:", ex);
                }

                if (template_CKA_SERIALNUMBER[0].pValue != null) {
                    obj.serialNumber = template_CKA_SERIALNUMBER[0].getByteArray();
                }

                CK_ATTRIBUTE[] template_CKA_SUBJECT = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_SUBJECT)};
                try {
                    logger.debug("C_GetAttributeValue CKA_SUBJECT");
                    p11.C_GetAttributeValue(sessionHandle, hObjects[cont], template_CKA_SUBJECT);
                } catch (Exception ex) {
                    logger.error("Exception:", ex);
                }

                if (template_CKA_SUBJECT[0].pValue != null) {
                    obj.subject = template_CKA_SUBJECT[0].getByteArray();
                }

                CK_ATTRIBUTE[] template_CKA_ISSUER = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_ISSUER)};
                try {
                    logger.debug("C_GetAttributeValue CKA_ISSUER");
                    p11.C_GetAttributeValue(sessionHandle, hObjects[cont], template_CKA_ISSUER);
                } catch (Exception ex) {
                    logger.error("Exception:", ex);
                }

                if (template_CKA_ISSUER[0].pValue != null) {
                    obj.issuer = template_CKA_ISSUER[0].getByteArray();
                }

                // Every certificate found is added, even if all of its reads failed, so the list
                // length equals the number of handles found.
                certObjects.add(obj);
            }

        } catch (PKCS11Exception ex) {
            logger.error("Exception:", ex);
        }
        logger.debug("FIN getCertificateObject");
        return certObjects;
    }

    // Gets the key types of the public keys that have a certificate with the
    // same CKA_ID
    public ArrayList<String> getTypePublicKeys(long sessionHandle) {
        // Returns one type string per public key that has a certificate with the same CKA_ID, in
        // search order: "CKK_RSA" or "CKK_ECDSA". Keys of any other type, or whose type cannot be
        // read, add nothing. Null is returned on a PKCS11Exception from the searches. Unlike
        // loadPublicKeys, it only reads.
        logger.debug("INICIO loadPublicKeys");

        ArrayList<byte[]> publicKeys_CKA_ID = new ArrayList<>();
        ArrayList<Long> publicKeysHObjects = new ArrayList<>();
        ArrayList<Long> publicKeysConCertificado = new ArrayList<Long>();

        ArrayList<String> tipoClaves = new ArrayList<String>();

        int idObject = 0;
        long[] hObjects;
        CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[1];
        CK_ATTRIBUTE attr = new CK_ATTRIBUTE();
        attr.type = PKCS11Constants.CKA_CLASS;
        attr.pValue = PKCS11Constants.CKO_PUBLIC_KEY;
        template[0] = attr;
        try {
            logger.debug("C_FindObjectsInit");
            p11.C_FindObjectsInit(sessionHandle, template);

            logger.debug("C_FindObjects");
            hObjects = p11.C_FindObjects(sessionHandle, 1000);

            logger.debug("C_FindObjectsFinal");
            p11.C_FindObjectsFinal(sessionHandle);

            // attr, the class filter of the finished search, is reused as scratch. getID logs and
            // swallows read failures, so a key with an unreadable ID is simply left out of the
            // check.
            for (long hObject : hObjects) {
                attr.type = PKCS11Constants.CKA_ID;
                attr.pValue = getID(sessionHandle, hObject);
                if (attr.pValue != null) {
                    publicKeys_CKA_ID.add((byte[]) attr.pValue);
                    publicKeysHObjects.add(hObject);
                }
            }

            // Claves públicas que tienen un certificado con el mismo CKA_ID
            long[] hPrivateObjects;
            // For each ID, a two-attribute search (certificate class plus that ID) checks for a
            // certificate. Any number of matches counts as one.
            for (int i = 0; i < publicKeys_CKA_ID.size(); i++) {
                CK_ATTRIBUTE attrClass = new CK_ATTRIBUTE();
                CK_ATTRIBUTE[] template_priv = new CK_ATTRIBUTE[2];
                attrClass.type = PKCS11Constants.CKA_CLASS;
                attrClass.pValue = PKCS11Constants.CKO_CERTIFICATE;
                attr.type = PKCS11Constants.CKA_ID;
                attr.pValue = publicKeys_CKA_ID.get(i);

                template_priv[0] = attrClass;
                template_priv[1] = attr;

                logger.debug("C_FindObjectsInit");
                p11.C_FindObjectsInit(sessionHandle, template_priv);
                logger.debug("C_FindObjects");
                hPrivateObjects = p11.C_FindObjects(sessionHandle, 1000);
                logger.debug("C_FindObjectsFinal");
                p11.C_FindObjectsFinal(sessionHandle);

                // Only the public-key handle is recorded here. Its type is read in the next loop,
                // so key and type stay paired by index.
                if (hPrivateObjects != null && hPrivateObjects.length != 0) {
                    logger.debug("add object");
                    publicKeysConCertificado.add(publicKeysHObjects.get(i));
                }
            }

            // Tipo de clave de cada clave pública con certificado
            for (int i = 0; i < publicKeysConCertificado.size(); i++) {
                // A type read failure is logged and leaves pValue null, so that key adds nothing
                // to the result.
                CK_ATTRIBUTE[] template_tipoClave = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE)};
                try {
                    logger.debug("C_GetAttributeValue CKA_KEY_TYPE");
                    p11.C_GetAttributeValue(sessionHandle, publicKeysConCertificado.get(i), template_tipoClave);
                } catch (Exception ex) {
                    logger.error("Exception:", ex);
                }

                if (template_tipoClave[0].pValue != null) {

                    // getLong reads the CK_ULONG key type. For example, an RSA key adds "CKK_RSA"
                    // and an ECDSA key adds "CKK_ECDSA".
                    if (template_tipoClave[0].getLong() == PKCS11Constants.CKK_RSA) {
                        tipoClaves.add("CKK_RSA");
                    } else if (template_tipoClave[0].getLong() == PKCS11Constants.CKK_ECDSA) {
                        tipoClaves.add("CKK_ECDSA");
                    }

                }
            }

        } catch (PKCS11Exception ex) {
            logger.error("Exception:", ex);
            return null;
        }

        logger.debug("FIN loadPublicKeys: " + idObject);
        return tipoClaves;
    }

    // Gets the content of all public keys stored on the selected card as a list
    // of PublicKeyObject
    public ArrayList<PublicKeyObject> getPublicKeyObject(long sessionHandle) {
        // Lists up to 1000 public keys with their label, ID, subject and usage flags, plus modulus
        // data for RSA or the point for EC. The outer catch takes any Exception, so a failed
        // search returns the list built so far.
        logger.debug("INICIO getPublicKeyObject");
        PublicKeyObject obj;
        ArrayList<PublicKeyObject> publicKeyObjects = new ArrayList<>();
        long[] hObjects;
        CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[1];
        CK_ATTRIBUTE attr = new CK_ATTRIBUTE();
        attr.type = PKCS11Constants.CKA_CLASS;
        attr.pValue = PKCS11Constants.CKO_PUBLIC_KEY;
        template[0] = attr;
        try {
            logger.debug("C_FindObjectsInit");
            p11.C_FindObjectsInit(sessionHandle, template);

            logger.debug("C_FindObjects");
            hObjects = p11.C_FindObjects(sessionHandle, 1000);

            logger.debug("C_FindObjectsFinal");
            p11.C_FindObjectsFinal(sessionHandle);

            for (int cont = 0; cont < hObjects.length; cont++) {
                obj = new PublicKeyObject();

                CK_ATTRIBUTE[] template_CKA_KEY_TYPE = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE)};
                try {
                    logger.debug("C_GetAttributeValue CKA_KEY_TYPE");
                    p11.C_GetAttributeValue(sessionHandle, hObjects[cont], template_CKA_KEY_TYPE);
                } catch (Exception ex) {
                    logger.error("Exception:", ex);
                }

                // tipo starts at 0, so a key whose type cannot be read, or is neither RSA nor
                // ECDSA, takes the RSA branch. Its key field stays unset, and modulus reads are
                // attempted for it.
                int tipo = 0; //0: RSA 3: ECDSA

                if (template_CKA_KEY_TYPE[0].pValue != null) {
                    if (template_CKA_KEY_TYPE[0].getLong() == PKCS11Constants.CKK_RSA) {
                        obj.key = "CKK_RSA";
                    } else if (template_CKA_KEY_TYPE[0].getLong() == PKCS11Constants.CKK_ECDSA) {
                        tipo = 3;
                        obj.key = "CKK_ECDSA";
                    }
                }

                CK_ATTRIBUTE[] template_CKA_LABEL = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL)};
                try {
                    logger.debug("C_GetAttributeValue CKA_LABEL");
                    p11.C_GetAttributeValue(sessionHandle, hObjects[cont], template_CKA_LABEL);
                } catch (Exception ex) {
                    logger.error("Exception:", ex);
                }

                if (template_CKA_LABEL[0].pValue != null) {
                    obj.label = new String(template_CKA_LABEL[0].getCharArray());
                }

                CK_ATTRIBUTE[] template_CKA_ID = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_ID)};
                try {
                    logger.debug("C_GetAttributeValue CKA_ID");
                    p11.C_GetAttributeValue(sessionHandle, hObjects[cont], template_CKA_ID);
                } catch (Exception ex) {
                    logger.error("Exception:", ex);
                }

                if (template_CKA_ID[0].pValue != null) {
                    obj.id = template_CKA_ID[0].getByteArray();
                }

                // The RSA branch reads CKA_MODULUS_BITS and CKA_MODULUS. The EC branch reads
                // CKA_EC_POINT instead.
                if (tipo == 0) {

                    CK_ATTRIBUTE[] template_CKA_MODULUS_BITS = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_MODULUS_BITS)};
                    try {
                        logger.debug("C_GetAttributeValue CKA_MODULUS_BITS");
                        p11.C_GetAttributeValue(sessionHandle, hObjects[cont], template_CKA_MODULUS_BITS);
                    } catch (Exception ex) {
                        logger.error("Exception:", ex);
                    }

                    if (template_CKA_MODULUS_BITS[0].pValue != null) {
                        // Modulus size in bits as a long; for example, 2048 for keys made by
                        // generateKeyPair.
                        obj.modulus_bits = template_CKA_MODULUS_BITS[0].getLong();
                    }

                    CK_ATTRIBUTE[] template_CKA_MODULUS = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_MODULUS)};
                    try {
                        logger.debug("C_GetAttributeValue CKA_MODULUS");
                        p11.C_GetAttributeValue(sessionHandle, hObjects[cont], template_CKA_MODULUS);
                    } catch (Exception ex) {
                        logger.error("Exception:", ex);
                    }

                    if (template_CKA_MODULUS[0].pValue != null) {
                        obj.modulus = template_CKA_MODULUS[0].getByteArray();
                    }
                } else {

                    CK_ATTRIBUTE[] template_CKA_EC_POINT = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_EC_POINT)};
                    try {
                        logger.debug("C_GetAttributeValue CKA_EC_POINT");
                        p11.C_GetAttributeValue(sessionHandle, hObjects[cont], template_CKA_EC_POINT);
                    } catch (Exception ex) {
                        logger.error("Exception:", ex);
                    }

                    if (template_CKA_EC_POINT[0].pValue != null) {
                        // The point is stored exactly as the token holds it. For keys created by
                        // makeECPublicKey, this is a DER OCTET STRING wrapping the raw point.
                        obj.ecPoint = template_CKA_EC_POINT[0].getByteArray();
                    }

                }

                CK_ATTRIBUTE[] template_CKA_SUBJECT = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_SUBJECT)};
                try {
                    logger.debug("C_GetAttributeValue CKA_SUBJECT");
                    p11.C_GetAttributeValue(sessionHandle, hObjects[cont], template_CKA_SUBJECT);
                } catch (Exception ex) {
                    logger.error("Exception:", ex);
                }

                if (template_CKA_SUBJECT[0].pValue != null) {
                    obj.subject = template_CKA_SUBJECT[0].getByteArray();
                }

                CK_ATTRIBUTE[] template_CKA_ENCRYPT = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_ENCRYPT)};
                try {
                    logger.debug("C_GetAttributeValue CKA_ENCRYPT");
                    p11.C_GetAttributeValue(sessionHandle, hObjects[cont], template_CKA_ENCRYPT);
                } catch (Exception ex) {
                    logger.error("Exception:", ex);
                }

                if (template_CKA_ENCRYPT[0].pValue != null) {
                    // getBoolean reads the CK_BBOOL flag. An unreadable flag leaves the field at
                    // its default.
                    obj.encrypt = template_CKA_ENCRYPT[0].getBoolean();
                }

                CK_ATTRIBUTE[] template_CKA_VERIFY = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_VERIFY)};
                try {
                    logger.debug("C_GetAttributeValue CKA_VERIFY");
                    p11.C_GetAttributeValue(sessionHandle, hObjects[cont], template_CKA_VERIFY);
                } catch (Exception ex) {
                    logger.error("Exception:", ex);
                }

                if (template_CKA_VERIFY[0].pValue != null) {
                    obj.verify = template_CKA_VERIFY[0].getBoolean();
                }

                CK_ATTRIBUTE[] template_CKA_VERIFY_RECOVER = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_VERIFY_RECOVER)};
                try {
                    logger.debug("C_GetAttributeValue CKA_VERIFY_RECOVER");
                    p11.C_GetAttributeValue(sessionHandle, hObjects[cont], template_CKA_VERIFY_RECOVER);
                } catch (Exception ex) {
                    logger.error("Exception:", ex);
                }

                if (template_CKA_VERIFY_RECOVER[0].pValue != null) {
                    obj.verify_recover = template_CKA_VERIFY_RECOVER[0].getBoolean();
                }

                CK_ATTRIBUTE[] template_CKA_WRAP = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_WRAP)};
                try {
                    logger.debug("C_GetAttributeValue CKA_WRAP");
                    p11.C_GetAttributeValue(sessionHandle, hObjects[cont], template_CKA_WRAP);
                } catch (Exception ex) {
                    logger.error("Exception:", ex);
                }

                if (template_CKA_WRAP[0].pValue != null) {
                    obj.wrap = template_CKA_WRAP[0].getBoolean();
                }
                // Every key is added, even if all of its reads failed, so the list length equals
                // the handle count.
                publicKeyObjects.add(obj);
            }
        } catch (Exception ex) {
            logger.error("Exception:", ex);
        }

        logger.debug("FIN getPublicKeyObject");
        return publicKeyObjects;
    }

    /**
     * Finds the private key whose CKA_MODULUS equals the fixed modulus below and returns the
     * handle of the first match, or 0 (no handle) when there is none or the search fails.
     */
    public long getPrivateKeyObjectByModulus(long sessionHandle) {

        logger.debug("INICIO getPrivateKeyObject");
        long[] hObjects = null;
        CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[2];
        CK_ATTRIBUTE attr = new CK_ATTRIBUTE();
        CK_ATTRIBUTE attr2 = new CK_ATTRIBUTE();
        attr.type = PKCS11Constants.CKA_CLASS;
        attr.pValue = PKCS11Constants.CKO_PRIVATE_KEY;

        // The same literal appears in getPublicKeyObjectByModulus. Both must stay identical for
        // testSign to sign and verify with matching keys.
        byte[] modulus = Utilities.decodeHexString("C15904B5323564CF3A3A10DFD02D3368A57A81BA814B057613DA823EC9CF9A9028F742FC12F130D14FD2FA49FC812F4CEA4B6A07628605AC8676B6758354C397CAFEFF97935B512BD61DD083A52D3BB6DB26854B2E1F8FEF94E2B20CF9E77F580886BC5C24C7FA578FC7BF04FD27B4724301C5A1A455F165BC8AB161CD6CAF59CE438878ED38F76D5743F48B453B6C96138F5D0BEB23FB1E2A8717BABA8701151E9A028A3892236B0889BAB78BFCAC9BABEE07640926F813DBBBD7526A9140C4DF973C0BA04DF07F431EC9BA3942AC7427C200FEA54D80FD5DDBB0B0F42F679828C43F16B8F63E27EBFCA9C60402F1811D8D29089D64FB4EB9F60BB2A2598587");

        attr2.type = PKCS11Constants.CKA_MODULUS;
        // Matching on CKA_MODULUS compares the full byte array, so the token's stored modulus must
        // have exactly the same bytes and length to match.
        attr2.pValue = modulus;

        template[0] = attr;
        template[1] = attr2;
        try {
            logger.debug("C_FindObjectsInit");
            p11.C_FindObjectsInit(sessionHandle, template);
            logger.debug("C_FindObjects");
            // Only the first handle is used. Any further matches are ignored.
            hObjects = p11.C_FindObjects(sessionHandle, 1000);
            logger.debug("C_FindObjectsFinal");
            p11.C_FindObjectsFinal(sessionHandle);
        } catch (Exception ex) {
            logger.error("Exception:", ex);
        }

        logger.debug("FIN getPrivateKeyObject");
        // 0 is CK_INVALID_HANDLE under PKCS#11, so it never names a real object and can safely
        // mean not found.
        return (hObjects == null || hObjects.length == 0) ? 0L : hObjects[0];

    }

    /**
     * Finds the public key whose CKA_MODULUS equals the fixed modulus below and returns the handle
     * of the first match, or 0 (no handle) when there is none or the search fails.
     */
    public long getPublicKeyObjectByModulus(long sessionHandle) {

        logger.debug("INICIO getPrivateKeyObject");
        long[] hObjects = null;
        CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[2];
        CK_ATTRIBUTE attr = new CK_ATTRIBUTE();
        CK_ATTRIBUTE attr2 = new CK_ATTRIBUTE();
        attr.type = PKCS11Constants.CKA_CLASS;
        attr.pValue = PKCS11Constants.CKO_PUBLIC_KEY;

        // Must be byte-for-byte the same as the modulus in getPrivateKeyObjectByModulus, so that
        // testSign pairs the private and public halves of one key.
        byte[] modulus = Utilities.decodeHexString("C15904B5323564CF3A3A10DFD02D3368A57A81BA814B057613DA823EC9CF9A9028F742FC12F130D14FD2FA49FC812F4CEA4B6A07628605AC8676B6758354C397CAFEFF97935B512BD61DD083A52D3BB6DB26854B2E1F8FEF94E2B20CF9E77F580886BC5C24C7FA578FC7BF04FD27B4724301C5A1A455F165BC8AB161CD6CAF59CE438878ED38F76D5743F48B453B6C96138F5D0BEB23FB1E2A8717BABA8701151E9A028A3892236B0889BAB78BFCAC9BABEE07640926F813DBBBD7526A9140C4DF973C0BA04DF07F431EC9BA3942AC7427C200FEA54D80FD5DDBB0B0F42F679828C43F16B8F63E27EBFCA9C60402F1811D8D29089D64FB4EB9F60BB2A2598587");

        attr2.type = PKCS11Constants.CKA_MODULUS;
        attr2.pValue = modulus;

        template[0] = attr;
        template[1] = attr2;
        try {
            logger.debug("C_FindObjectsInit");
            p11.C_FindObjectsInit(sessionHandle, template);
            logger.debug("C_FindObjects");
            hObjects = p11.C_FindObjects(sessionHandle, 1000);
            logger.debug("C_FindObjectsFinal");
            p11.C_FindObjectsFinal(sessionHandle);
        } catch (Exception ex) {
            logger.error("Exception:", ex);
        }

        logger.debug("FIN getPrivateKeyObject");
        return (hObjects == null || hObjects.length == 0) ? 0L : hObjects[0];

    }

    // Gets the content of all private keys stored on the selected card as a
    // list of PrivateKeyObject
    public ArrayList<PrivateKeyObject> getPrivateKeyObject(long sessionHandle) {
        // Lists up to 1000 private keys with label, ID, subject and the usage and protection
        // flags, plus modulus or EC point depending on type. Private objects are visible only
        // after login under PKCS#11, so without one the search can return no handles. The same
        // tipo default as in getPublicKeyObject sends unknown types down the RSA branch.
        logger.debug("INICIO getPrivateKeyObject");
        ArrayList<PrivateKeyObject> privateKeysObjects = new ArrayList<>();

        long[] hObjects;
        CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[1];

        CK_ATTRIBUTE attr = new CK_ATTRIBUTE();
        attr.type = PKCS11Constants.CKA_CLASS;
        // Class filter for private keys. The loop below fills one PrivateKeyObject per handle.
        attr.pValue = PKCS11Constants.CKO_PRIVATE_KEY;

        template[0] = attr;

        try {
            logger.debug("C_FindObjectsInit");
            p11.C_FindObjectsInit(sessionHandle, template);

            logger.debug("C_FindObjects");
            hObjects = p11.C_FindObjects(sessionHandle, 1000);

            logger.debug("C_FindObjectsFinal");
            p11.C_FindObjectsFinal(sessionHandle);

            PrivateKeyObject obj;
            for (int cont = 0; cont < hObjects.length; cont++) {

                obj = new PrivateKeyObject();

                CK_ATTRIBUTE[] template_CKA_KEY_TYPE = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE)};
                try {
                    logger.debug("C_GetAttributeValue CKA_KEY_TYPE");
                    p11.C_GetAttributeValue(sessionHandle, hObjects[cont], template_CKA_KEY_TYPE);
                } catch (Exception ex) {
                    logger.error("Exception:", ex);
                }

                int tipo = 0; //0: RSA 3: ECDSA

                if (template_CKA_KEY_TYPE[0].pValue != null) {
                    if (template_CKA_KEY_TYPE[0].getLong() == PKCS11Constants.CKK_RSA) {
                        obj.key = "CKK_RSA";
                    } else if (template_CKA_KEY_TYPE[0].getLong() == PKCS11Constants.CKK_ECDSA) {
                        tipo = 3;
                        obj.key = "CKK_ECDSA";
                    }
                }

                CK_ATTRIBUTE[] template_CKA_LABEL = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL)};
                try {
                    logger.debug("C_GetAttributeValue CKA_LABEL");
                    p11.C_GetAttributeValue(sessionHandle, hObjects[cont], template_CKA_LABEL);
                } catch (Exception ex) {
                    logger.error("Exception:", ex);
                }

                if (template_CKA_LABEL[0].pValue != null) {
                    obj.label = new String(template_CKA_LABEL[0].getCharArray());
                }

                CK_ATTRIBUTE[] template_CKA_ID = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_ID)};
                try {
                    logger.debug("C_GetAttributeValue CKA_ID");
                    p11.C_GetAttributeValue(sessionHandle, hObjects[cont], template_CKA_ID);
                } catch (Exception ex) {
                    logger.error("Exception:", ex);
                }

                if (template_CKA_ID[0].pValue != null) {
                    obj.id = template_CKA_ID[0].getByteArray();
                }

                // Only the modulus is read for RSA, and only CKA_EC_POINT for EC. No private
                // components are requested.
                if (tipo == 0) {

                    CK_ATTRIBUTE[] template_CKA_MODULUS = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_MODULUS)};
                    try {
                        logger.debug("C_GetAttributeValue CKA_MODULUS");
                        p11.C_GetAttributeValue(sessionHandle, hObjects[cont], template_CKA_MODULUS);
                    } catch (Exception ex) {
                        logger.error("Exception:", ex);
                    }

                    if (template_CKA_MODULUS[0].pValue != null) {
                        obj.modulus = template_CKA_MODULUS[0].getByteArray();
                    }

                } else {

                    CK_ATTRIBUTE[] template_CKA_EC_POINT = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_EC_POINT)};
                    try {
                        logger.debug("C_GetAttributeValue CKA_EC_POINT");
                        p11.C_GetAttributeValue(sessionHandle, hObjects[cont], template_CKA_EC_POINT);
                    } catch (Exception ex) {
                        logger.error("Exception:", ex);
                    }

                    if (template_CKA_EC_POINT[0].pValue != null) {
                        obj.ecPoint = template_CKA_EC_POINT[0].getByteArray();
                    }

                }

                CK_ATTRIBUTE[] template_CKA_SUBJECT = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_SUBJECT)};
                try {
                    logger.debug("C_GetAttributeValue CKA_SUBJECT");
                    p11.C_GetAttributeValue(sessionHandle, hObjects[cont], template_CKA_SUBJECT);
                } catch (Exception ex) {
                    logger.error("Exception:", ex);
                }

                if (template_CKA_SUBJECT[0].pValue != null) {
                    obj.subject = template_CKA_SUBJECT[0].getByteArray();
                }

                CK_ATTRIBUTE[] template_CKA_SENSITIVE = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_SENSITIVE)};
                try {
                    logger.debug("C_GetAttributeValue CKA_SENSITIVE");
                    p11.C_GetAttributeValue(sessionHandle, hObjects[cont], template_CKA_SENSITIVE);
                } catch (Exception ex) {
                    logger.error("Exception:", ex);
                }

                if (template_CKA_SENSITIVE[0].pValue != null) {
                    // Flags such as sensitive and extractable describe how the token protects the
                    // key. Each is read separately, and a failed read leaves its field at its
                    // default.
                    obj.sensitive = template_CKA_SENSITIVE[0].getBoolean();
                }

                CK_ATTRIBUTE[] template_CKA_DECRYPT = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_DECRYPT)};
                try {
                    logger.debug("C_GetAttributeValue CKA_DECRYPT");
                    p11.C_GetAttributeValue(sessionHandle, hObjects[cont], template_CKA_DECRYPT);
                } catch (Exception ex) {
                    logger.error("Exception:", ex);
                }

                if (template_CKA_DECRYPT[0].pValue != null) {
                    obj.decrypt = template_CKA_DECRYPT[0].getBoolean();
                }

                CK_ATTRIBUTE[] template_CKA_SIGN = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_SIGN)};
                try {
                    logger.debug("C_GetAttributeValue CKA_SIGN");
                    p11.C_GetAttributeValue(sessionHandle, hObjects[cont], template_CKA_SIGN);
                } catch (Exception ex) {
                    logger.error("Exception:", ex);
                }

                if (template_CKA_SIGN[0].pValue != null) {
                    obj.sign = template_CKA_SIGN[0].getBoolean();
                }

                CK_ATTRIBUTE[] template_CKA_SIGN_RECOVER = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_SIGN_RECOVER)};
                try {
                    logger.debug("C_GetAttributeValue CKA_SIGN_RECOVER");
                    p11.C_GetAttributeValue(sessionHandle, hObjects[cont], template_CKA_SIGN_RECOVER);
                } catch (Exception ex) {
                    logger.error("Exception:", ex);
                }

                if (template_CKA_SIGN_RECOVER[0].pValue != null) {
                    obj.sign_recover = template_CKA_SIGN_RECOVER[0].getBoolean();
                }

                CK_ATTRIBUTE[] template_CKA_UNWRAP = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_UNWRAP)};
                try {
                    logger.debug("C_GetAttributeValue CKA_UNWRAP");
                    p11.C_GetAttributeValue(sessionHandle, hObjects[cont], template_CKA_UNWRAP);
                } catch (Exception ex) {
                    logger.error("Exception:", ex);
                }

                if (template_CKA_UNWRAP[0].pValue != null) {
                    obj.unwrap = template_CKA_UNWRAP[0].getBoolean();
                }

                CK_ATTRIBUTE[] template_CKA_EXTRACTABLE = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_EXTRACTABLE)};
                try {
                    logger.debug("C_GetAttributeValue CKA_EXTRACTABLE");
                    p11.C_GetAttributeValue(sessionHandle, hObjects[cont], template_CKA_EXTRACTABLE);
                } catch (Exception ex) {
                    logger.error("Exception:", ex);
                }

                if (template_CKA_EXTRACTABLE[0].pValue != null) {
                    obj.extractable = template_CKA_EXTRACTABLE[0].getBoolean();
                }

                CK_ATTRIBUTE[] template_CKA_ALWAYS_SENSITIVE = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_ALWAYS_SENSITIVE)};
                try {
                    logger.debug("C_GetAttributeValue CKA_ALWAYS_SENSITIVE");
                    p11.C_GetAttributeValue(sessionHandle, hObjects[cont], template_CKA_ALWAYS_SENSITIVE);
                } catch (Exception ex) {
                    logger.error("Exception:", ex);
                }

                if (template_CKA_ALWAYS_SENSITIVE[0].pValue != null) {
                    obj.always_sensitive = template_CKA_ALWAYS_SENSITIVE[0].getBoolean();
                }

                CK_ATTRIBUTE[] template_CKA_NEVER_EXTRACTABLE = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_NEVER_EXTRACTABLE)};
                try {
                    logger.debug("C_GetAttributeValue CKA_NEVER_EXTRACTABLE");
                    p11.C_GetAttributeValue(sessionHandle, hObjects[cont], template_CKA_NEVER_EXTRACTABLE);
                } catch (Exception ex) {
                    logger.error("Exception:", ex);
                }

                if (template_CKA_NEVER_EXTRACTABLE[0].pValue != null) {
                    obj.never_extractable = template_CKA_NEVER_EXTRACTABLE[0].getBoolean();
                }
                // Added regardless of read failures, so the list matches the handles found.
                privateKeysObjects.add(obj);
            }
        } catch (Exception ex) {
            // Any Exception, not only PKCS11Exception, ends the listing and returns the objects
            // built so far.
            logger.error("Exception:", ex);
        }

        logger.debug("FIN getPrivateKeyObject");
        return privateKeysObjects;
    }

    // Gets the content of all data objects stored on the selected card as a
    // list of DataObject
    public ArrayList<DataObject> getDataObject(long sessionHandle) {
        // Collects label, application and value of every data object (CKO_DATA). Fields that cannot
        // be read are left null.
        logger.debug("INICIO getDataObject");
        DataObject obj;
        ArrayList<DataObject> dataObjects = new ArrayList<>();
        long[] hObjects;
        CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[1];
        CK_ATTRIBUTE attr = new CK_ATTRIBUTE();
        attr.type = PKCS11Constants.CKA_CLASS;
        // CKO_DATA selects generic data objects, which have label, application and value but no
        // key or certificate attributes.
        attr.pValue = PKCS11Constants.CKO_DATA;
        template[0] = attr;
        try {
            logger.debug("C_FindObjectsInit");
            p11.C_FindObjectsInit(sessionHandle, template);

            logger.debug("C_FindObjects");
            hObjects = p11.C_FindObjects(sessionHandle, 1000);

            logger.debug("C_FindObjectsFinal");
            p11.C_FindObjectsFinal(sessionHandle);

            for (int cont = 0; cont < hObjects.length; cont++) {
                obj = new DataObject();

                CK_ATTRIBUTE[] template_CKA_LABEL = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL)};
                try {
                    logger.debug("C_GetAttributeValue CKA_LABEL");
                    p11.C_GetAttributeValue(sessionHandle, hObjects[cont], template_CKA_LABEL);
                } catch (Exception ex) {
                    logger.error("Exception:", ex);
                }

                if (template_CKA_LABEL[0].pValue != null) {
                    obj.label = new String(template_CKA_LABEL[0].getCharArray());
                }

                CK_ATTRIBUTE[] template_CKA_APPLICATION = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_APPLICATION)};
                try {
                    logger.debug("C_GetAttributeValue CKA_APPLICATION");
                    p11.C_GetAttributeValue(sessionHandle, hObjects[cont], template_CKA_APPLICATION);
                } catch (Exception ex) {
                    logger.error("Exception:", ex);
                }

                if (template_CKA_APPLICATION[0].pValue != null) {
                    // The application attribute is read as chars, like the label, and becomes a
                    // String as returned.
                    obj.application = new String(template_CKA_APPLICATION[0].getCharArray());
                }

                CK_ATTRIBUTE[] template_CKA_VALUE = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_VALUE)};
                try {
                    logger.debug("C_GetAttributeValue CKA_VALUE");
                    p11.C_GetAttributeValue(sessionHandle, hObjects[cont], template_CKA_VALUE);
                } catch (Exception ex) {
                    logger.error("Exception:", ex);
                }

                if (template_CKA_VALUE[0].pValue != null) {
                    obj.value = template_CKA_VALUE[0].getByteArray();
                }

                dataObjects.add(obj);
            }
        } catch (Exception ex) {
            // A failed search returns an empty list, which looks the same as a token with no data
            // objects.
            logger.error("Exception:", ex);
        }
        logger.debug("FIN getDataObject");
        return dataObjects;
    }

    /**
     * Destroys public keys that have no CKA_ID or no certificate with the same CKA_ID.
     * Returns how many were destroyed, or -1 on the first PKCS11Exception. Deletions made before
     * the error are kept.
     */
    public int loadPublicKeys(long sessionHandle) {
        logger.debug("INICIO loadPublicKeys");

        ArrayList<byte[]> publicKeys_CKA_ID = new ArrayList<>();
        ArrayList<Long> publicKeysHObjects = new ArrayList<>();
        ArrayList<Long> publicKeysNoCKA = new ArrayList<Long>();

        int idObject = 0;
        long[] hObjects;
        CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[1];
        CK_ATTRIBUTE attr = new CK_ATTRIBUTE();
        attr.type = PKCS11Constants.CKA_CLASS;
        attr.pValue = PKCS11Constants.CKO_PUBLIC_KEY;
        template[0] = attr;
        try {
            logger.debug("C_FindObjectsInit");
            p11.C_FindObjectsInit(sessionHandle, template);

            logger.debug("C_FindObjects");
            hObjects = p11.C_FindObjects(sessionHandle, 1000);

            logger.debug("C_FindObjectsFinal");
            p11.C_FindObjectsFinal(sessionHandle);

            for (long hObject : hObjects) {
                // The class filter attribute is reused as the read template once its search has
                // finished; only its type changes to CKA_ID.
                attr.type = PKCS11Constants.CKA_ID;
                // Read here, not through getID, so that a failed read ends the run (-1) instead of
                // putting the key in publicKeysNoCKA, which is destroyed.
                logger.debug("C_GetAttributeValue CKA_ID");
                CK_ATTRIBUTE[] idRead = {attr};
                // A PKCS11Exception from this read jumps to the outer catch and returns -1 before
                // anything is destroyed in this run.
                p11.C_GetAttributeValue(sessionHandle, hObject, idRead);
                attr.pValue = idRead[0].pValue;
                if (attr.pValue != null) {
                    publicKeys_CKA_ID.add((byte[]) attr.pValue);
                    publicKeysHObjects.add(hObject);
                } else {
                    // Keys whose ID attribute has no value are queued and destroyed after the
                    // certificate check.
                    publicKeysNoCKA.add(hObject);
                }
            }

            //Borrar todas las claves que no tengan un certificado con el mismo CKA_ID
            long[] hPrivateObjects;
            // Worked example: key A (ID 01, certificate 01 exists), key B (ID 02, no certificate),
            // key C (no ID). A is kept, B is destroyed inside this loop, C is destroyed in the
            // loop after it, and the result is 2.
            for (int i = 0; i < publicKeys_CKA_ID.size(); i++) {
                CK_ATTRIBUTE attrClass = new CK_ATTRIBUTE();
                CK_ATTRIBUTE[] template_priv = new CK_ATTRIBUTE[2];
                attrClass.type = PKCS11Constants.CKA_CLASS;
                attrClass.pValue = PKCS11Constants.CKO_CERTIFICATE;
                attr.type = PKCS11Constants.CKA_ID;
                attr.pValue = publicKeys_CKA_ID.get(i);

                template_priv[0] = attrClass;
                template_priv[1] = attr;

                logger.debug("C_FindObjectsInit");
                p11.C_FindObjectsInit(sessionHandle, template_priv);
                logger.debug("C_FindObjects");
                hPrivateObjects = p11.C_FindObjects(sessionHandle, 1000);
                logger.debug("C_FindObjectsFinal");
                p11.C_FindObjectsFinal(sessionHandle);

                // An empty or null result means no certificate has this ID, so the key is
                // destroyed at once, inside the loop.
                if (hPrivateObjects == null || hPrivateObjects.length == 0) {
                    logger.debug("C_DestroyObject");
                    p11.C_DestroyObject(sessionHandle, publicKeysHObjects.get(i));
                    // Counts each successful destroy. If a later destroy throws, the count so far
                    // is discarded and -1 is returned.
                    idObject++;
                }
            }

            ///// Borrar las entradas sin CKA_ID //////
            for (long hObjectNoCKA : publicKeysNoCKA) {
                // Runs only after every key with an ID has been checked, so keys without an ID are
                // always destroyed last.
                logger.debug("C_DestroyObject publicKeysNoCKA");
                p11.C_DestroyObject(sessionHandle, hObjectNoCKA);
                idObject++;
            }

        } catch (PKCS11Exception ex) {
            logger.error("Exception:", ex);
            return -1;
        }

        logger.debug("FIN loadPublicKeys: " + idObject);
        return idObject;
    }

    /**
     * Destroys private keys that have no CKA_ID, share their CKA_ID with another private
     * key, or have no certificate with the same CKA_ID. Returns how many were destroyed, or -1 on
     * the first PKCS11Exception. Searches see at most 1000 keys.
     */
    public int loadPrivateKeys(long sessionHandle) {
        logger.debug("INICIO loadPrivateKeys");

        ArrayList<byte[]> privateKeys_CKA_ID = new ArrayList<>();
        ArrayList<Long> privateKeysHObjects = new ArrayList<>();
        ArrayList<Long> privateKeysNoCKA = new ArrayList<>();

        int idObject = 0;
        long[] hObjects;
        CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[1];
        CK_ATTRIBUTE attr = new CK_ATTRIBUTE();
        attr.type = PKCS11Constants.CKA_CLASS;
        attr.pValue = PKCS11Constants.CKO_PRIVATE_KEY;
        template[0] = attr;
        try {
            logger.debug("C_FindObjectsInit");
            p11.C_FindObjectsInit(sessionHandle, template);

            logger.debug("C_FindObjects");
            // This array is the base of the for-each below. Java evaluates that expression once,
            // so reassigning hObjects inside the loop does not change which keys are visited.
            hObjects = p11.C_FindObjects(sessionHandle, 1000);

            logger.debug("C_FindObjectsFinal");
            p11.C_FindObjectsFinal(sessionHandle);

            for (long hObject : hObjects) {
                CK_ATTRIBUTE attrClass = new CK_ATTRIBUTE();
                CK_ATTRIBUTE[] template2 = new CK_ATTRIBUTE[2];
                attrClass.type = PKCS11Constants.CKA_CLASS;
                attrClass.pValue = PKCS11Constants.CKO_PRIVATE_KEY;
                attr.type = PKCS11Constants.CKA_ID;
                // Read here, not through getID, so that a failed read ends the run (-1) instead
                // of counting as a key without an ID.
                logger.debug("C_GetAttributeValue CKA_ID");
                CK_ATTRIBUTE[] idRead = {attr};
                p11.C_GetAttributeValue(sessionHandle, hObject, idRead);
                attr.pValue = idRead[0].pValue;
                // With an ID, a second search counts the private keys carrying that same ID, to
                // find duplicates before any certificate check.
                if (attr.pValue != null) {
                    template2[0] = attrClass;
                    template2[1] = attr;

                    logger.debug("C_FindObjectsInit");
                    // Starting a new search here is allowed because the outer one was finalized
                    // before the loop.
                    p11.C_FindObjectsInit(sessionHandle, template2);

                    logger.debug("C_FindObjects");
                    // hObjects now holds the matches for this ID. The for-each keeps its own
                    // reference to the original array, so iteration still covers every key from
                    // the first search.
                    hObjects = p11.C_FindObjects(sessionHandle, 1000);

                    logger.debug("C_FindObjectsFinal");
                    p11.C_FindObjectsFinal(sessionHandle);

                    // A key goes on to the certificate check only when exactly one private key
                    // carries its CKA_ID. When an ID is duplicated, every copy finds two matches,
                    // so all of them are queued for deletion below. So is any key without a
                    // CKA_ID.
                    if (hObjects.length == 1) {
                        privateKeys_CKA_ID.add((byte[]) attr.pValue);  //referencia CKA_ID
                        privateKeysHObjects.add(hObject); //referencia long hObjects
                    } else {
                        privateKeysNoCKA.add(hObject);
                    }
                } else {
                    privateKeysNoCKA.add(hObject);
                }

            }

            //Borrar todas las claves que no tengan un certificado con el mismo CKA_ID
            long[] hPublicObjects;

            // Worked example: P (ID 01), Q (ID 01), R (ID 02, certificate 02) and S (ID 03, no
            // certificate). P and Q each see two matches and are queued. R is kept. S is destroyed
            // in this loop, then P and Q below, for a result of 3.
            for (int i = 0; i < privateKeys_CKA_ID.size(); i++) {
                CK_ATTRIBUTE attrClass = new CK_ATTRIBUTE();
                CK_ATTRIBUTE[] template_public = new CK_ATTRIBUTE[2];
                attrClass.type = PKCS11Constants.CKA_CLASS;
                attrClass.pValue = PKCS11Constants.CKO_CERTIFICATE;
                attr.type = PKCS11Constants.CKA_ID;
                attr.pValue = privateKeys_CKA_ID.get(i);
                template_public[0] = attrClass;
                template_public[1] = attr;

                logger.debug("C_FindObjectsInit");
                p11.C_FindObjectsInit(sessionHandle, template_public);
                logger.debug("C_FindObjects");
                hPublicObjects = p11.C_FindObjects(sessionHandle, 1000);
                logger.debug("C_FindObjectsFinal");
                p11.C_FindObjectsFinal(sessionHandle);

                // The rule is the same as in loadPublicKeys: no certificate with this ID means the
                // key is destroyed at once.
                if (hPublicObjects == null || hPublicObjects.length == 0) {
                    logger.debug("C_DestroyObject");
                    p11.C_DestroyObject(sessionHandle, privateKeysHObjects.get(i));
                    idObject++;
                }
            }

            ///// Borrar las entradas sin CKA_ID o con CKA_ID repetido //////
            for (long hObjectNoCKA : privateKeysNoCKA) {
                // Destroys keys without an ID and every copy of a duplicated ID, after the
                // certificate check has finished.
                logger.debug("C_DestroyObject privateKeysNoCKA");
                p11.C_DestroyObject(sessionHandle, hObjectNoCKA);
                idObject++;
            }
        } catch (PKCS11Exception ex) {
            logger.error("Exception:", ex);
            return -1;
        }

        logger.debug("FIN loadPrivateKeys: " + idObject);
        return idObject;
    }

    // Deletes all objects from the selected card
    public void deleteAllObjects(long sessionHandle) {
        // Destroys, in this order, every certificate, private key, public key and data object the
        // session can see, up to 1000 of each class per search. The first PKCS11Exception stops
        // the sequence and is only logged. Objects not yet reached stay on the token, and the
        // caller gets no result to tell.
        logger.debug("INICIO deleteAllObjects");
        long[] hssLongIDs;
        CK_ATTRIBUTE[] template;

        try {
            //Borrado de certificados
            template = new CK_ATTRIBUTE[1];
            // One attribute is reused for all four searches; only its pValue changes between them.
            CK_ATTRIBUTE attr = new CK_ATTRIBUTE();
            attr.type = PKCS11Constants.CKA_CLASS;
            attr.pValue = PKCS11Constants.CKO_CERTIFICATE;
            template[0] = attr;

            logger.debug("C_FindObjectsInit");
            p11.C_FindObjectsInit(sessionHandle, template);
            logger.debug("C_FindObjects");
            // Each class is searched and finalized before its handles are destroyed, so no search
            // is active during the destroys.
            hssLongIDs = p11.C_FindObjects(sessionHandle, 1000);
            logger.debug("C_FindObjectsFinal");
            p11.C_FindObjectsFinal(sessionHandle);

            for (long hLongID : hssLongIDs) {
                logger.debug("C_DestroyObject");
                p11.C_DestroyObject(sessionHandle, hLongID);
            }

            //Borrado de claves privadas
            attr.pValue = PKCS11Constants.CKO_PRIVATE_KEY;
            // Reassigning template[0] points it at the same attr object, which now carries the new
            // class value.
            template[0] = attr;

            logger.debug("C_FindObjectsInit");
            p11.C_FindObjectsInit(sessionHandle, template);
            logger.debug("C_FindObjects");
            hssLongIDs = p11.C_FindObjects(sessionHandle, 1000);
            logger.debug("C_FindObjectsFinal");
            p11.C_FindObjectsFinal(sessionHandle);

            for (long hLongID : hssLongIDs) {
                logger.debug("C_DestroyObject");
                p11.C_DestroyObject(sessionHandle, hLongID);
            }

            //Borrado de claves públicas
            attr.pValue = PKCS11Constants.CKO_PUBLIC_KEY;
            // Public keys go after private keys. Private keys are found only when the session is
            // logged in.
            template[0] = attr;

            logger.debug("C_FindObjectsInit");
            p11.C_FindObjectsInit(sessionHandle, template);
            logger.debug("C_FindObjects");
            hssLongIDs = p11.C_FindObjects(sessionHandle, 1000);
            logger.debug("C_FindObjectsFinal");
            p11.C_FindObjectsFinal(sessionHandle);

            for (long hLongID : hssLongIDs) {
                logger.debug("C_DestroyObject");
                p11.C_DestroyObject(sessionHandle, hLongID);
            }

            //Borrado de objetos de datos
            attr.pValue = PKCS11Constants.CKO_DATA;
            // Data objects are removed last, after all certificates and keys.
            template[0] = attr;

            logger.debug("C_FindObjectsInit");
            p11.C_FindObjectsInit(sessionHandle, template);
            logger.debug("C_FindObjects");
            hssLongIDs = p11.C_FindObjects(sessionHandle, 1000);
            logger.debug("C_FindObjectsFinal");
            p11.C_FindObjectsFinal(sessionHandle);

            for (long hLongID : hssLongIDs) {
                logger.debug("C_DestroyObject");
                p11.C_DestroyObject(sessionHandle, hLongID);
            }

        } catch (PKCS11Exception ex) {
            logger.error("Exception:", ex);
        }
        logger.debug("FIN deleteAllObjects");
    }

    // Gets the content of all certificates stored on the selected card as a
    // list of X509Certificate
    public X509Certificate[] getCertificates(long sessionHandle, boolean eliminarIncorrectos) {
        // Collects, in search order, each certificate whose CKA_ID is shared by at least one
        // public key, and records its handle in hObjects at the same index. Certificates without a
        // readable ID are skipped and never deleted. A PKCS11Exception or an unparsable
        // certificate returns null, leaving the two lists partly filled.
        logger.debug("INICIO getCertificates");

        // Both lists are replaced before the search, so they never mix entries from two calls.
        certificates = new ArrayList<X509Certificate>();
        hObjects = new ArrayList<Long>();
        long[] hObjects2;
        CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[1];
        CK_ATTRIBUTE attr = new CK_ATTRIBUTE();
        attr.type = PKCS11Constants.CKA_CLASS;
        attr.pValue = PKCS11Constants.CKO_CERTIFICATE;
        template[0] = attr;

        try {
            logger.debug("C_FindObjectsInit");
            p11.C_FindObjectsInit(sessionHandle, template);
            logger.debug("C_FindObjects");
            // Up to 1000 certificate handles. Each one is then checked for a matching public key.
            hObjects2 = p11.C_FindObjects(sessionHandle, 1000);
            logger.debug("C_FindObjectsFinal");
            p11.C_FindObjectsFinal(sessionHandle);
            for (long hObject : hObjects2) {
                CK_ATTRIBUTE attrClass = new CK_ATTRIBUTE();
                CK_ATTRIBUTE[] template2 = new CK_ATTRIBUTE[2];
                attrClass.type = PKCS11Constants.CKA_CLASS;
                attrClass.pValue = PKCS11Constants.CKO_PUBLIC_KEY;
                attr.type = PKCS11Constants.CKA_ID;
                // attr is reused as the ID template after the class search has ended. getID
                // swallows read failures and returns null for them.
                attr.pValue = getID(sessionHandle, hObject);
                if (attr.pValue != null) {
                    template2[0] = attrClass;
                    template2[1] = attr;

                    // Solo se incluyen los certificados con clave pública del mismo CKA_ID
                    logger.debug("C_FindObjectsInit");
                    // A nested search for public keys with this ID runs while the loop continues.
                    // The outer search was already finalized, so this is allowed.
                    p11.C_FindObjectsInit(sessionHandle, template2);
                    logger.debug("C_FindObjects");
                    long[] hPublicObjects = p11.C_FindObjects(sessionHandle, 1000);
                    logger.debug("C_FindObjectsFinal");
                    p11.C_FindObjectsFinal(sessionHandle);
                    // One or more matching public keys is enough. The certificate is parsed
                    // through loadCertificate, and the handle is recorded at the same index.
                    if (hPublicObjects.length > 0) {
                        certificates.add(loadCertificate(sessionHandle, hObject));
                        hObjects.add(hObject);
                    } else {
                        // Only with eliminarIncorrectos true is a certificate with no matching
                        // public key destroyed. With false, it is just left out of the result.
                        if (eliminarIncorrectos) {
                            p11.C_DestroyObject(sessionHandle, hObject); //Para eliminar certificados incorrectos
                        }
                    }
                }
            }

        } catch (PKCS11Exception | CertificateException ex) {
            logger.error("Exception:", ex);
            return null;
        }

        // The array has one entry per accepted certificate, in the order of hObjects.
        X509Certificate[] certs = toCertificateArray();
        logger.debug("FIN getCertificates");
        return certs;
    }

    // Gets the content of all certificates stored on the selected card as a
    // list of X509Certificate
    public X509Certificate[] getCertificatesLogout(long sessionHandle) {
        // Same selection as getCertificates but without the delete option, so it never changes the
        // token. Public keys the session cannot see in its current login state are not found, and
        // their certificates are skipped. Null is returned on a PKCS11Exception or an unparsable
        // certificate.
        logger.debug("INICIO getCertificatesLogout");

        certificates = new ArrayList<X509Certificate>();
        hObjects = new ArrayList<Long>();
        long[] hObjects2;

        CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[1];
        CK_ATTRIBUTE attr = new CK_ATTRIBUTE();
        attr.type = PKCS11Constants.CKA_CLASS;
        attr.pValue = PKCS11Constants.CKO_CERTIFICATE;
        template[0] = attr;

        try {
            logger.debug("C_FindObjectsInit");
            p11.C_FindObjectsInit(sessionHandle, template);
            logger.debug("C_FindObjects");
            hObjects2 = p11.C_FindObjects(sessionHandle, 1000);
            logger.debug("C_FindObjectsFinal");
            p11.C_FindObjectsFinal(sessionHandle);
            // Each certificate's ID is read with getID and then used to search for public keys, as
            // in getCertificates.
            for (long hObject : hObjects2) {
                CK_ATTRIBUTE attrClass = new CK_ATTRIBUTE();
                CK_ATTRIBUTE[] template2 = new CK_ATTRIBUTE[2];
                attrClass.type = PKCS11Constants.CKA_CLASS;
                attrClass.pValue = PKCS11Constants.CKO_PUBLIC_KEY;
                attr.type = PKCS11Constants.CKA_ID;
                attr.pValue = getID(sessionHandle, hObject);
                if (attr.pValue != null) {
                    template2[0] = attrClass;
                    template2[1] = attr;

                    logger.debug("C_FindObjectsInit");
                    p11.C_FindObjectsInit(sessionHandle, template2);
                    logger.debug("C_FindObjects");
                    long[] hPublicObjects = p11.C_FindObjects(sessionHandle, 1000);
                    logger.debug("C_FindObjectsFinal");
                    p11.C_FindObjectsFinal(sessionHandle);

                    // Certificates without a matching public key are skipped silently.
                    if (hPublicObjects.length > 0) {
                        certificates.add(loadCertificate(sessionHandle, hObject));
                        hObjects.add(hObject);
                    }
                }
            }

        } catch (PKCS11Exception | CertificateException ex) {
            logger.error("Exception:", ex);
            return null;
        }

        X509Certificate[] certs = toCertificateArray();
        logger.debug("FIN getCertificatesLogout");
        return certs;
    }

    /**
     * Returns true when no certificate with exactly this CKA_ID exists, and false when at least
     * one does.
     */
    public boolean isNewCertificate(long sessionHandle, byte[] CKA_ID) {
        logger.debug("INICIO isNewCertificate");

        long[] hsLongIDs;
        boolean isNew = true;
        CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[2];
        CK_ATTRIBUTE attr = new CK_ATTRIBUTE();
        CK_ATTRIBUTE attr2 = new CK_ATTRIBUTE();
        attr.type = PKCS11Constants.CKA_CLASS;
        attr.pValue = PKCS11Constants.CKO_CERTIFICATE;
        template[0] = attr;

        attr2.type = PKCS11Constants.CKA_ID;
        // The ID is compared as a whole byte array, so IDs that differ in length or in any byte
        // count as different.
        attr2.pValue = CKA_ID;
        template[1] = attr2;
        try {

            logger.debug("C_FindObjectsInit");
            p11.C_FindObjectsInit(sessionHandle, template);

            logger.debug("C_FindObjects");
            hsLongIDs = p11.C_FindObjects(sessionHandle, 1000);

            logger.debug("C_FindObjectsFinal");
            p11.C_FindObjectsFinal(sessionHandle);

            if (hsLongIDs.length > 0) {
                isNew = false;
            }

        } catch (PKCS11Exception ex) {
            // A failed search is logged and isNew stays true, so an error gives the same result as
            // an unused ID.
            logger.error("Exception:", ex);
        }
        logger.debug("FIN isNewCertificate");
        return isNew;
    }

    /**
     * Creates a token certificate object of type X.509 with the given label, ID, DER value,
     * subject, issuer and serial number. Returns the new handle, -2 when C_CreateObject fails with
     * error code 49, -1 on any other PKCS11Exception, and 0 when the module returns handle 0.
     */
    public long makeCertificate(long sessionHandle, String name, byte[] CKA_ID,
            byte[] CKA_VALUE, byte[] CKA_SUBJECT, byte[] CKA_ISSUER,
            byte[] CKA_SERIAL_NUMBER) {

        logger.debug("INICIO makeCertificate");

        // Nine attributes. Every slot is filled below, so the array holds no null entry when it is
        // passed to the wrapper.
        CK_ATTRIBUTE[] certificateAttributes = new CK_ATTRIBUTE[9];

        CK_ATTRIBUTE attribute1 = new CK_ATTRIBUTE();
        attribute1.type = PKCS11Constants.CKA_CLASS;
        attribute1.pValue = PKCS11Constants.CKO_CERTIFICATE;

        CK_ATTRIBUTE attribute2 = new CK_ATTRIBUTE();
        attribute2.type = PKCS11Constants.CKA_CERTIFICATE_TYPE;
        // CKC_X_509 sets the certificate type, which the PKCS#11 standard requires for a
        // certificate object.
        attribute2.pValue = PKCS11Constants.CKC_X_509;

        CK_ATTRIBUTE attribute3 = new CK_ATTRIBUTE();
        attribute3.type = PKCS11Constants.CKA_LABEL;
        attribute3.pValue = name;

        CK_ATTRIBUTE attribute4 = new CK_ATTRIBUTE();
        attribute4.type = PKCS11Constants.CKA_ID;
        attribute4.pValue = CKA_ID;

        certificateAttributes[0] = attribute1;
        // CKA_TOKEN true makes the object persistent on the token rather than a session object
        // that disappears when the session closes.
        certificateAttributes[1] = new CK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true);
        certificateAttributes[2] = attribute3;
        certificateAttributes[3] = attribute2;
        certificateAttributes[4] = new CK_ATTRIBUTE(PKCS11Constants.CKA_SUBJECT, CKA_SUBJECT);
        certificateAttributes[5] = attribute4;
        certificateAttributes[6] = new CK_ATTRIBUTE(PKCS11Constants.CKA_VALUE, CKA_VALUE);
        certificateAttributes[7] = new CK_ATTRIBUTE(PKCS11Constants.CKA_ISSUER, CKA_ISSUER);
        certificateAttributes[8] = new CK_ATTRIBUTE(PKCS11Constants.CKA_SERIAL_NUMBER, CKA_SERIAL_NUMBER);

        long hObject;

        try {
            logger.debug("C_CreateObject");
            hObject = p11.C_CreateObject(sessionHandle, certificateAttributes);
            // 0 is CK_INVALID_HANDLE, so it falls through to the final return 0 rather than being
            // returned as a handle.
            if (0 != hObject) {
                logger.debug("FIN makeCertificate");
                return hObject;
            }
        } catch (PKCS11Exception e) {
            logger.error("Exception:", e);
            logger.debug("FIN makeCertificate");
            // Only code 49 is mapped to -2. Callers can use it to tell that case apart from other
            // failures, which give -1.
            if (e.getErrorCode() == 49L) {
                return -2L;
            }
            return -1;
        }

        logger.debug("FIN makeCertificate");
        return 0;
    }

    /**
     * Creates a token RSA public key from big-endian modulus and exponent bytes, with the given
     * label, ID and subject. Returns the new handle, -1 on any exception from C_CreateObject, and
     * 0 when the module returns handle 0.
     */
    public long makePublicKey(long sessionHandle, String name, byte[] CKA_ID,
            byte[] CKA_SUBJECT, byte[] CKA_MODULUS, byte[] CKA_PUBLIC_EXPONENT) {

        logger.debug("INICIO makePublicKey");

        CK_ATTRIBUTE[] publickeyAttributes = new CK_ATTRIBUTE[8];

        CK_ATTRIBUTE attribute1 = new CK_ATTRIBUTE();
        attribute1.type = PKCS11Constants.CKA_CLASS;
        attribute1.pValue = PKCS11Constants.CKO_PUBLIC_KEY;

        CK_ATTRIBUTE attribute2 = new CK_ATTRIBUTE();
        attribute2.type = PKCS11Constants.CKA_KEY_TYPE;
        // The key type is fixed to RSA. EC public keys go through makeECPublicKey.
        attribute2.pValue = PKCS11Constants.CKK_RSA;

        CK_ATTRIBUTE attribute3 = new CK_ATTRIBUTE();
        attribute3.type = PKCS11Constants.CKA_LABEL;
        attribute3.pValue = name;

        CK_ATTRIBUTE attribute4 = new CK_ATTRIBUTE();
        attribute4.type = PKCS11Constants.CKA_ID;
        attribute4.pValue = CKA_ID;

        publickeyAttributes[0] = attribute1;
        publickeyAttributes[1] = new CK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true);
        publickeyAttributes[2] = attribute3;
        publickeyAttributes[3] = attribute2;
        publickeyAttributes[4] = attribute4;
        publickeyAttributes[5] = new CK_ATTRIBUTE(PKCS11Constants.CKA_SUBJECT, CKA_SUBJECT);

        // Quita el primer byte si la longitud no es múltiplo de 64
        if ((CKA_MODULUS.length % 64) != 0) {
            // Example: a 257-byte modulus with a leading sign byte becomes 256 bytes. Unlike in
            // makePrivateKey, the first byte is removed here without checking that it is 0x00.
            CKA_MODULUS = Arrays.copyOfRange(CKA_MODULUS, 1, CKA_MODULUS.length);
        }

        // This attribute takes the array after trimming, so the token stores the shortened
        // modulus.
        publickeyAttributes[6] = new CK_ATTRIBUTE(PKCS11Constants.CKA_MODULUS, CKA_MODULUS);
        publickeyAttributes[7] = new CK_ATTRIBUTE(PKCS11Constants.CKA_PUBLIC_EXPONENT, CKA_PUBLIC_EXPONENT);

        long hObject;

        try {
            logger.debug("C_CreateObject");
            // Any Exception is caught, including a wrapper rejection of the template, and gives
            // -1.
            hObject = p11.C_CreateObject(sessionHandle, publickeyAttributes);
            if (0 != hObject) {
                logger.debug("FIN makePublicKey");
                return hObject;
            }
        } catch (Exception e) {
            logger.error("Exception:", e);
            logger.debug("FIN makePublicKey");
            return -1;
        }
        
        logger.debug("FIN makePublicKey");
        return 0;
    }

    public long makePrivateKey(long sessionHandle, String name, byte[] CKA_ID,
            byte[] CKA_SUBJECT, byte[] CKA_MODULUS, byte[] CKA_PUBLIC_EXPONENT,
            byte[] CKA_PRIVATE_EXPONENT, byte[] CKA_PRIME_1, byte[] CKA_PRIME_2,
            byte[] CKA_EXPONENT_1, byte[] CKA_EXPONENT_2,
            byte[] CKA_COEFFICIENT) {

        logger.debug("INICIO makePrivateKey");

        // Sixteen attributes: class, token, private, label, key type, ID, subject, sensitive, then
        // the eight RSA components filled after their lengths are adjusted.
        CK_ATTRIBUTE[] privatekeyAttributes = new CK_ATTRIBUTE[16];

        CK_ATTRIBUTE attribute1 = new CK_ATTRIBUTE();
        attribute1.type = PKCS11Constants.CKA_CLASS;
        attribute1.pValue = PKCS11Constants.CKO_PRIVATE_KEY;

        CK_ATTRIBUTE attribute2 = new CK_ATTRIBUTE();
        attribute2.type = PKCS11Constants.CKA_KEY_TYPE;
        attribute2.pValue = PKCS11Constants.CKK_RSA;

        CK_ATTRIBUTE attribute3 = new CK_ATTRIBUTE();
        attribute3.type = PKCS11Constants.CKA_LABEL;
        attribute3.pValue = name;

        CK_ATTRIBUTE attribute4 = new CK_ATTRIBUTE();
        attribute4.type = PKCS11Constants.CKA_ID;
        attribute4.pValue = CKA_ID;

        privatekeyAttributes[0] = attribute1;
        privatekeyAttributes[1] = new CK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true);
        // CKA_PRIVATE true hides the key from sessions that are not logged in, so login must
        // precede creation under PKCS#11.
        privatekeyAttributes[2] = new CK_ATTRIBUTE(PKCS11Constants.CKA_PRIVATE, true);
        privatekeyAttributes[3] = attribute3;
        privatekeyAttributes[4] = attribute2;
        privatekeyAttributes[5] = attribute4;
        privatekeyAttributes[6] = new CK_ATTRIBUTE(PKCS11Constants.CKA_SUBJECT, CKA_SUBJECT);
        // CKA_SENSITIVE true means the private components cannot be read back from the token.
        privatekeyAttributes[7] = new CK_ATTRIBUTE(PKCS11Constants.CKA_SENSITIVE, true);

        // Quita el byte 0x00 inicial si la longitud no es múltiplo de 64
        if ((CKA_MODULUS.length % 64) != 0) {
            // The modulus is trimmed first because every later length check compares against its
            // final length. For example, 257 bytes starting with 0x00 become 256, while 257 bytes
            // starting with any other byte are kept.
            if (CKA_MODULUS[0] == 0x00) {
                CKA_MODULUS = Arrays.copyOfRange(CKA_MODULUS, 1, CKA_MODULUS.length);
            }
        }
        // The public exponent is passed unchanged, with no length adjustment.
        privatekeyAttributes[8] = new CK_ATTRIBUTE(PKCS11Constants.CKA_MODULUS, CKA_MODULUS);
        privatekeyAttributes[9] = new CK_ATTRIBUTE(PKCS11Constants.CKA_PUBLIC_EXPONENT, CKA_PUBLIC_EXPONENT);

        // Ajusta la longitud a la del módulo quitando o anteponiendo un byte 0x00
        if ((CKA_PRIVATE_EXPONENT.length % 64) != 0) {

            // This runs only when the private exponent's length is not a multiple of 64. Against a
            // 256-byte modulus: 257 bytes starting with 0x00 become 256, and 255 bytes become 256
            // with a leading 0x00. A single byte is added or removed, so 254 bytes would become
            // 255.
            if (CKA_PRIVATE_EXPONENT.length > CKA_MODULUS.length) {
                if (CKA_PRIVATE_EXPONENT[0] == 0x00) {
                    CKA_PRIVATE_EXPONENT = Arrays.copyOfRange(CKA_PRIVATE_EXPONENT, 1, CKA_PRIVATE_EXPONENT.length);
                }
            } else {
                if (CKA_PRIVATE_EXPONENT.length < CKA_MODULUS.length) {
                    byte[] cont = new byte[]{0x00};
                    // write(byte[]) is declared with IOException by OutputStream, which is why the
                    // catch exists. Writing to this in-memory buffer does not actually fail.
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    try {
                        buffer.write(cont);
                        buffer.write(CKA_PRIVATE_EXPONENT);
                    } catch (IOException e) {
                        logger.debug(e);
                    }
                    // The result is the original bytes with one 0x00 in front, which keeps the
                    // same unsigned big-endian value.
                    CKA_PRIVATE_EXPONENT = buffer.toByteArray();
                }
            }
        }

        // Added after its adjustment. A length that is already a multiple of 64 is left untouched
        // even if it differs from the modulus length.
        privatekeyAttributes[10] = new CK_ATTRIBUTE(PKCS11Constants.CKA_PRIVATE_EXPONENT, CKA_PRIVATE_EXPONENT);

        // Ajusta la longitud a la mitad del módulo
        if ((CKA_PRIME_1.length % 64) != 0) {

            // The target is half the modulus length. With a 256-byte modulus that is 128: 129
            // bytes starting with 0x00 become 128, and 127 bytes become 128 with a leading zero.
            if (CKA_PRIME_1.length > (CKA_MODULUS.length / 2)) {
                if (CKA_PRIME_1[0] == 0x00) {
                    CKA_PRIME_1 = Arrays.copyOfRange(CKA_PRIME_1, 1, CKA_PRIME_1.length);
                }
            } else {
                // When the length equals half the modulus, neither branch changes anything.
                if (CKA_PRIME_1.length < (CKA_MODULUS.length / 2)) {
                    byte[] cont = new byte[]{0x00};
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    try {
                        buffer.write(cont);
                        buffer.write(CKA_PRIME_1);
                    } catch (IOException e) {
                        logger.debug(e);
                    }
                    CKA_PRIME_1 = buffer.toByteArray();
                }
            }
        }

        privatekeyAttributes[11] = new CK_ATTRIBUTE(PKCS11Constants.CKA_PRIME_1, CKA_PRIME_1);

        // Ajusta la longitud a la mitad del módulo
        if ((CKA_PRIME_2.length % 64) != 0) {

            // Same half-modulus rule as the first prime, applied to the second.
            if (CKA_PRIME_2.length > (CKA_MODULUS.length / 2)) {
                if (CKA_PRIME_2[0] == 0x00) {
                    CKA_PRIME_2 = Arrays.copyOfRange(CKA_PRIME_2, 1, CKA_PRIME_2.length);
                }
            } else {
                if (CKA_PRIME_2.length < (CKA_MODULUS.length / 2)) {
                    byte[] cont = new byte[]{0x00};
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    try {
                        buffer.write(cont);
                        buffer.write(CKA_PRIME_2);
                    } catch (IOException e) {
                        logger.debug(e);
                    }
                    CKA_PRIME_2 = buffer.toByteArray();
                }
            }
        }

        privatekeyAttributes[12] = new CK_ATTRIBUTE(PKCS11Constants.CKA_PRIME_2, CKA_PRIME_2);

        // Ajusta la longitud a la mitad del módulo
        if ((CKA_EXPONENT_1.length % 64) != 0) {
            // Same half-modulus rule, applied to the first CRT exponent.
            if (CKA_EXPONENT_1.length > (CKA_MODULUS.length / 2)) {
                if (CKA_EXPONENT_1[0] == 0x00) {
                    CKA_EXPONENT_1 = Arrays.copyOfRange(CKA_EXPONENT_1, 1, CKA_EXPONENT_1.length);
                }
            } else {
                if (CKA_EXPONENT_1.length < (CKA_MODULUS.length / 2)) {
                    byte[] cont = new byte[]{0x00};
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    try {
                        buffer.write(cont);
                        buffer.write(CKA_EXPONENT_1);
                    } catch (IOException e) {
                        logger.debug(e);
                    }
                    CKA_EXPONENT_1 = buffer.toByteArray();
                }
            }
        }

        privatekeyAttributes[13] = new CK_ATTRIBUTE(PKCS11Constants.CKA_EXPONENT_1, CKA_EXPONENT_1);

        // Ajusta la longitud a la mitad del módulo
        if ((CKA_EXPONENT_2.length % 64) != 0) {
            // Same half-modulus rule, applied to the second CRT exponent.
            if (CKA_EXPONENT_2.length > (CKA_MODULUS.length / 2)) {
                if (CKA_EXPONENT_2[0] == 0x00) {
                    CKA_EXPONENT_2 = Arrays.copyOfRange(CKA_EXPONENT_2, 1, CKA_EXPONENT_2.length);
                }
            } else {
                if (CKA_EXPONENT_2.length < (CKA_MODULUS.length / 2)) {
                    byte[] cont = new byte[]{0x00};
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    try {
                        buffer.write(cont);
                        buffer.write(CKA_EXPONENT_2);
                    } catch (IOException e) {
                        logger.debug(e);
                    }
                    CKA_EXPONENT_2 = buffer.toByteArray();
                }
            }
        }

        privatekeyAttributes[14] = new CK_ATTRIBUTE(PKCS11Constants.CKA_EXPONENT_2, CKA_EXPONENT_2);

        // Ajusta la longitud a la mitad del módulo
        if ((CKA_COEFFICIENT.length % 64) != 0) {
            // Same half-modulus rule, applied to the CRT coefficient.
            if (CKA_COEFFICIENT.length > (CKA_MODULUS.length / 2)) {
                if (CKA_COEFFICIENT[0] == 0x00) {
                    CKA_COEFFICIENT = Arrays.copyOfRange(CKA_COEFFICIENT, 1, CKA_COEFFICIENT.length);
                }
            } else {
                if (CKA_COEFFICIENT.length < (CKA_MODULUS.length / 2)) {
                    byte[] cont = new byte[]{0x00};
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    try {
                        buffer.write(cont);
                        buffer.write(CKA_COEFFICIENT);
                    } catch (IOException e) {
                        logger.debug(e);
                    }

                    CKA_COEFFICIENT = buffer.toByteArray();
                }
            }
        }
        // The last slot is filled, so all sixteen entries are set before C_CreateObject.
        privatekeyAttributes[15] = new CK_ATTRIBUTE(PKCS11Constants.CKA_COEFFICIENT, CKA_COEFFICIENT);

        long hObject;

        try {
            logger.debug("C_CreateObject");
            // The token checks the components. A rejection comes back as an exception and gives
            // -1.
            hObject = p11.C_CreateObject(sessionHandle, privatekeyAttributes);
            if (0 != hObject) {
                logger.debug("FIN makePrivateKey");
                return hObject;
            }
        } catch (Exception e) {
            logger.error("Exception:", e);
            logger.debug("FIN makePrivateKey");
            return -1;
        }

        logger.debug("FIN makePrivateKey");
        return 0;
    }

    /**
     * Creates a token EC public key from DER curve parameters and a raw point. Returns the new
     * handle, -1 when C_CreateObject throws, and 0 either when the module returns handle 0 or when
     * encoding the point fails.
     */
    public long makeECPublicKey(long sessionHandle, String name, byte[] CKA_ID,
            byte[] CKA_SUBJECT, byte[] CKA_EC_PARAMS, byte[] CKA_EC_POINT) {

        logger.debug("INICIO makeECPublicKey");

        logger.debug("Parameters:");

        logger.debug("- Alias: " + name);
        // These debug lines log public values only: alias, ID, subject, curve parameters and
        // point, in hex.
        logger.debug("- Identifier: " + Utilities.bytesToHex(CKA_ID));
        logger.debug("- Subject: " + Utilities.bytesToHex(CKA_SUBJECT));
        logger.debug("- Oid curva: " + Utilities.bytesToHex(CKA_EC_PARAMS));
        logger.debug("- Public point: " + Utilities.bytesToHex(CKA_EC_POINT));

        //convertir el array de bytes de la clave pública al formato ASN1
        try {
            // PKCS#11 stores CKA_EC_POINT as a DER OCTET STRING around the point. For example, a
            // 65-byte uncompressed P-256 point 04||X||Y becomes 04 41 followed by those 65 bytes.
            ASN1OctetString asn1OctetString = new DEROctetString(CKA_EC_POINT);
            // getEncoded can throw IOException. The outer catch turns that into 0, the same result
            // as a zero handle.
            byte[] encoded = asn1OctetString.getEncoded();
            logger.debug("- Atributo CKA_EC_POINT: " + Utilities.bytesToHex(encoded));

            CK_ATTRIBUTE[] publickeyAttributes = new CK_ATTRIBUTE[8];

            CK_ATTRIBUTE attribute1 = new CK_ATTRIBUTE();
            attribute1.type = PKCS11Constants.CKA_CLASS;
            attribute1.pValue = PKCS11Constants.CKO_PUBLIC_KEY;

            CK_ATTRIBUTE attribute2 = new CK_ATTRIBUTE();
            attribute2.type = PKCS11Constants.CKA_KEY_TYPE;
            // The key type is fixed to ECDSA. The curve itself comes from CKA_EC_PARAMS below.
            attribute2.pValue = PKCS11Constants.CKK_ECDSA;

            CK_ATTRIBUTE attribute3 = new CK_ATTRIBUTE();
            attribute3.type = PKCS11Constants.CKA_LABEL;
            attribute3.pValue = name;

            CK_ATTRIBUTE attribute4 = new CK_ATTRIBUTE();
            attribute4.type = PKCS11Constants.CKA_ID;
            attribute4.pValue = CKA_ID;
            publickeyAttributes[0] = attribute1;
            publickeyAttributes[1] = new CK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true);
            publickeyAttributes[2] = attribute3;
            publickeyAttributes[3] = attribute2;
            publickeyAttributes[4] = attribute4;
            publickeyAttributes[5] = new CK_ATTRIBUTE(PKCS11Constants.CKA_SUBJECT, CKA_SUBJECT);
            // Passed through unchanged. It must be the DER form of the curve, which is the form
            // extraerAlgClaveCurvas returns.
            publickeyAttributes[6] = new CK_ATTRIBUTE(PKCS11Constants.CKA_EC_PARAMS, CKA_EC_PARAMS);
            // The wrapped encoding is stored, not the raw point given by the caller.
            publickeyAttributes[7] = new CK_ATTRIBUTE(PKCS11Constants.CKA_EC_POINT, encoded);

            long hObject;
            try {
                logger.debug("C_CreateObject");
                hObject = p11.C_CreateObject(sessionHandle, publickeyAttributes);
                if (0 != hObject) {
                    logger.debug("FIN makeECPublicKey");
                    return hObject;
                }
            } catch (Exception e) {
                // On failure only the message is logged, at debug level, and -1 is returned.
                logger.debug("FIN makeECPublicKey. ERROR:" + e.getMessage());
                return -1;
            }

            logger.debug("FIN makeECPublicKey");
            return 0;
        } catch (Exception ex) {
            // Reached only when building the template fails, which here means the point encoding,
            // so 0 also covers that case.
            return 0;
        }
    }

    /**
     * Creates a token EC private key from the raw private scalar, with the given label, ID and
     * subject. Returns the new handle, -1 when C_CreateObject throws, and 0 when the module
     * returns handle 0.
     */
    public long makeECPrivateKey(long sessionHandle, String name, byte[] CKA_ID,
            byte[] CKA_SUBJECT, byte[] CKA_VALUE) {

        logger.debug("INI makeECPrivateKey");

        logger.debug("Parameters:");

        logger.debug("- Alias: " + name);
        logger.debug("- Identifier: " + Utilities.bytesToHex(CKA_ID));
        logger.debug("- Subject: " + Utilities.bytesToHex(CKA_SUBJECT));
        // The private value is deliberately kept out of the log; only a placeholder is written.
        logger.debug("- Punto priv: <oculto>");

        // Nine attributes: class, token, private, label, key type, ID, subject, sensitive and
        // value.
        CK_ATTRIBUTE[] privatekeyAttributes = new CK_ATTRIBUTE[9];

        CK_ATTRIBUTE attribute1 = new CK_ATTRIBUTE();
        attribute1.type = PKCS11Constants.CKA_CLASS;
        attribute1.pValue = PKCS11Constants.CKO_PRIVATE_KEY;

        CK_ATTRIBUTE attribute2 = new CK_ATTRIBUTE();
        attribute2.type = PKCS11Constants.CKA_KEY_TYPE;
        attribute2.pValue = PKCS11Constants.CKK_ECDSA;

        CK_ATTRIBUTE attribute3 = new CK_ATTRIBUTE();
        attribute3.type = PKCS11Constants.CKA_LABEL;
        attribute3.pValue = name;

        CK_ATTRIBUTE attribute4 = new CK_ATTRIBUTE();
        attribute4.type = PKCS11Constants.CKA_ID;
        attribute4.pValue = CKA_ID;

        privatekeyAttributes[0] = attribute1;
        privatekeyAttributes[1] = new CK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true);
        privatekeyAttributes[2] = new CK_ATTRIBUTE(PKCS11Constants.CKA_PRIVATE, true);
        privatekeyAttributes[3] = attribute3;
        privatekeyAttributes[4] = attribute2;
        privatekeyAttributes[5] = attribute4;
        privatekeyAttributes[6] = new CK_ATTRIBUTE(PKCS11Constants.CKA_SUBJECT, CKA_SUBJECT);
        // CKA_SENSITIVE true keeps the scalar from being read back once it is stored.
        privatekeyAttributes[7] = new CK_ATTRIBUTE(PKCS11Constants.CKA_SENSITIVE, true);

        // Quita el byte 0x00 inicial si la longitud es impar
        if ((CKA_VALUE.length % 2) != 0) {
            // Examples: a 33-byte P-256 scalar starting with 0x00 becomes 32 bytes, and a 67-byte
            // P-521 scalar with a leading zero becomes 66. An odd length whose first byte is not
            // zero is kept as given.
            if (CKA_VALUE[0] == 0x00) {
                CKA_VALUE = Arrays.copyOfRange(CKA_VALUE, 1, CKA_VALUE.length);
            }
        }

        // The value attribute holds the big-endian private scalar after trimming.
        privatekeyAttributes[8] = new CK_ATTRIBUTE(PKCS11Constants.CKA_VALUE, CKA_VALUE);

        long hObject;

        try {
            logger.debug("C_CreateObject");
            hObject = p11.C_CreateObject(sessionHandle, privatekeyAttributes);
            if (0 != hObject) {
                logger.debug("FIN makeECPrivateKey");
                return hObject;
            }
        } catch (Exception e) {
            logger.debug("FIN makeECPrivateKey.ERROR:" + e.getMessage());
            return -1;
        }

        logger.debug("FIN makeECPrivateKey");
        return 0;
    }

    /* Extrae el OID de la curva buscando su codificación DER en los datos recibidos */
    public static byte[] extraerAlgClaveCurvas(byte[] encoded) {
        // Returns the DER form of the first supported curve OID found in the given bytes, such as
        // an encoded public key, ready for CKA_EC_PARAMS. Curves are tried in a fixed order, P-256
        // first. When none matches, the exception below is caught and logged, and null is
        // returned.
        byte[] algoritmo = null;
        try {
            // The Oid constructor parses the dotted form and would throw GSSException on a
            // malformed string; that is caught by the same handler.
            Oid nist256 = new Oid("1.2.840.10045.3.1.7");
            Oid nist384 = new Oid("1.3.132.0.34");
            Oid nist521 = new Oid("1.3.132.0.35");
            Oid brainpoolP256r1 = new Oid("1.3.36.3.3.2.8.1.1.7");
            Oid brainpoolP384r1 = new Oid("1.3.36.3.3.2.8.1.1.11");
            Oid brainpoolP512r1 = new Oid("1.3.36.3.3.2.8.1.1.13");
            //Buscar en array de enconded para identificar el oid
            logger.debug("nist256 encoded:" + Utilities.bytesToHex(nist256.getDER()));

            // getDER returns the full encoding with tag and length; for example,
            // 1.2.840.10045.3.1.7 gives 06 08 2A 86 48 CE 3D 03 01 07. Both sides go through the
            // same bytesToHex, so letter case matches.
            String nist256Hex = Utilities.bytesToHex(nist256.getDER());
            String nist384Hex = Utilities.bytesToHex(nist384.getDER());
            String nist521Hex = Utilities.bytesToHex(nist521.getDER());
            String brainpoolP256r1Hex = Utilities.bytesToHex(brainpoolP256r1.getDER());
            String brainpoolP384r1Hex = Utilities.bytesToHex(brainpoolP384r1.getDER());
            String brainpoolP512r1Hex = Utilities.bytesToHex(brainpoolP512r1.getDER());

            String publicEncoded = Utilities.bytesToHex(encoded);

            // A substring test on hex strings. The first curve whose encoding appears anywhere in
            // the input is chosen.
            if (publicEncoded.contains(nist256Hex)) {
                algoritmo = nist256.getDER();
            } else if (publicEncoded.contains(nist384Hex)) {
                algoritmo = nist384.getDER();
            } else if (publicEncoded.contains(nist521Hex)) {
                algoritmo = nist521.getDER();
            } else if (publicEncoded.contains(brainpoolP256r1Hex)) {
                algoritmo = brainpoolP256r1.getDER();
            } else if (publicEncoded.contains(brainpoolP384r1Hex)) {
                algoritmo = brainpoolP384r1.getDER();
            } else if (publicEncoded.contains(brainpoolP512r1Hex)) {
                algoritmo = brainpoolP512r1.getDER();
            } else {
                throw new Exception("Algoritmo de Clave no soportada");
            }
        } catch (Exception e) {
            logger.debug("Exception:" + e.getMessage());
        }
        return algoritmo;
    }

    /**
     * Signs 25 zero bytes, since new Java arrays are zero-filled, with CKM_RSA_PKCS_PSS. It uses the
     * private key found by getPrivateKeyObjectByModulus and then verifies it with the public key
     * found by getPublicKeyObjectByModulus on the same session. Only a PKCS11Exception is caught, and it is logged through java.util.logging, not
     * log4j.
     */
    public void testSign (long sessionHandle){
        // bytes is the fixed test message. Because the private key is located first, on the same
        // session, it is the one that produces the signature checked below.
        try {
            byte[] bytes = new byte[25];
            // If no key matches, the finder returns 0, which PKCS#11 reserves as the invalid
            // handle, so the init fails and is caught below.
            p11.C_SignInit(sessionHandle,new CK_MECHANISM(PKCS11Constants.CKM_RSA_PKCS_PSS), getPrivateKeyObjectByModulus (sessionHandle));
            // Single-part C_Sign finishes the signing operation that C_SignInit started, so the
            // verify operation can then be set up on the same session.
            byte[] signature = p11.C_Sign(sessionHandle, bytes);
            // The public key must carry the same modulus as the signing key, which both finders
            // guarantee by using one literal.
            p11.C_VerifyInit(sessionHandle, new CK_MECHANISM(PKCS11Constants.CKM_RSA_PKCS_PSS), getPublicKeyObjectByModulus(sessionHandle));
            // A mismatched signature makes the module return an error, which the wrapper raises as
            // PKCS11Exception. Reaching the end of the try means the check passed.
            p11.C_Verify(sessionHandle, bytes, signature);
            
        } catch (PKCS11Exception ex) {
            // Logs through java.util.logging at SEVERE with a null message and the exception
            // attached. Nothing is returned to the caller.
            java.util.logging.Logger.getLogger(PKCS11Helper.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
