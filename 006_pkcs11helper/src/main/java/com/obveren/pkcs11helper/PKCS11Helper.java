/*
 * Finds a native PKCS#11 module for the host system, loads it through the JDK's internal PKCS#11
 * wrapper, and drives token sessions with it. Those sessions open slots whose token manufacturer
 * matches, log in with a PIN from a dialog, list certificates, keys and data objects, create RSA
 * key and certificate objects, and destroy objects. Calls are expected in this order: initHelper,
 * then getP11Instance, then openSession, login and the object methods on a returned session
 * handle, then logout and closeSession. The static libraryPath and info fields, the p11 handle,
 * the cached password and the certificate, handle and reader lists are shared state that these
 * calls read and overwrite. Most methods report failure through null, -1 or a status code rather
 * than by throwing.
 */
package com.obveren.pkcs11helper;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_INFO;
import sun.security.pkcs11.wrapper.CK_SLOT_INFO;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * Instances are not independent: libraryPath and info are static, so building or initialising one
 * helper changes what every other helper reports or loads.
 */
public class PKCS11Helper {
    private static Logger LOG = LogManager.getLogger(PKCS11Helper.class.getName());

    /**
     * PIN cached by login after the dialog supplies it; later login calls reuse it without asking
     * again, and a failed C_Login resets it to null so the next call shows the dialog again.
     */
    KeyStore.PasswordProtection passwordProtection;

    /**
     * Static and shared by all instances: each constructor call overwrites it, and getP11Instance
     * replaces it with its canonical form before loading.
     */
    private static String libraryPath;
    /**
     * Rebuilt from scratch by getCertificates and getCertificatesLogout; certificatesToArray turns
     * it into the array those methods return.
     */
    private ArrayList<X509Certificate> certificateList = new ArrayList<>();
    /**
     * Certificate object handles kept in step with certificateList, so index i here is the token
     * object behind element i of the last returned certificate array.
     */
    public ArrayList<Long> hObjects = new ArrayList<>();
    /**
     * Slot descriptions appended by openSession, one per session it opens and in the same order;
     * getCertificates and getCertificatesLogout reset it to empty, so it must be read before those
     * run.
     */
    public ArrayList<String> lectores = new ArrayList<>();

    /**
     * Null until getP11Instance succeeds; every token method dereferences it, so calling one first
     * ends in a NullPointerException.
     */
    public PKCS11 p11 = null;
    /**
     * Module information from the last successful C_GetInfo; static, so it reflects whichever
     * helper loaded a module most recently.
     */
    public static CK_INFO info = null;

    /**
     * Only records the path; no native code is loaded until getP11Instance runs.
     */
    public PKCS11Helper(String pk11LibPath) {
        libraryPath = pk11LibPath;
        System.out.println("PKCS11Helper: pk11LibPath:" + libraryPath);
        LOG.info("PKCS11Helper: pk11LibPath:" + libraryPath);
    }

    /**
     * Picks a module path from the selector and wraps it in a new helper, or returns null. 0
     * detects by operating system; 1 and 2 share one branch; 3 and 4 each search their own DLL
     * names; any other value matches no case and yields null. Only selector 0 sets the Utilities
     * OS flags, which login and logout read to decide whether to run Windows service commands.
     */
    public static PKCS11Helper initHelper(byte library) {
        LOG.debug("INICIO initHelper");
        PKCS11Helper pkcs11Helper = null;

        // Both properties are lowercased so the contains checks below are case-insensitive; an
        // os.arch containing "64" is taken as a 64-bit JVM throughout.
        String osName = System.getProperty("os.name").toLowerCase();
        String osArch = System.getProperty("os.arch").toLowerCase();

        String jarPath = "";

        try {
            // The code source is the jar or class directory this class was loaded from; if the
            // lookup throws, jarPath stays empty and the search below starts from "/".
            jarPath = PKCS11Helper.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Moves from the jar file to its directory and then, when that directory is lib, to its
        // parent: for a location /app/lib/helper.jar, the first step gives /app/lib, the second
        // /app, and the appended slash gives /app/.
        if (jarPath.endsWith("jar")) {
            File jarDirectory = new File(jarPath);
            jarPath = jarDirectory.getParent();
        }

        if (jarPath.endsWith("lib") || jarPath.endsWith("lib/") || jarPath.endsWith("lib\\")) {
            File libDirectory = new File(jarPath);
            jarPath = libDirectory.getParent();
        }

        jarPath = jarPath + "/";


        LOG.info("initHelper: jarPath:" + jarPath);
        System.out.println("initHelper: jarPath:" + jarPath);
        String pk11LibPath = "";
        switch (library) {
            case 0: // detección automática
                if (osName.contains("windows")) {
                    Utilities.isWindows = true;

                    // The ProgramFiles(x86) variable exists only on 64-bit Windows, so this branch
                    // covers a 64-bit OS with either a 64-bit or a 32-bit JVM, split by osArch
                    // below.
                    if (System.getenv("ProgramFiles(x86)") != null) {
                        if (osArch.contains("64")) {
                            // For a 64-bit JVM the order is: the 64-bit DLL beside the jar, the
                            // 64-bit DLL in System32, the plain DLL in System32, and finally the
                            // bare 64-bit file name.
                            if (new File(jarPath + "FNMT_P11_x64.dll").exists()) {
                                pk11LibPath = jarPath + "FNMT_P11_x64.dll";
                                pkcs11Helper = new PKCS11Helper(pk11LibPath);
                            }

                            if (pkcs11Helper == null) {
                                if (new File("C:/Windows/System32/FNMT_P11_x64.dll").exists()) {
                                    pk11LibPath = "C:/Windows/System32/FNMT_P11_x64.dll";
                                    pkcs11Helper = new PKCS11Helper(pk11LibPath);
                                } else if (new File("C:/Windows/System32/FNMT_P11.dll").exists()) {
                                    pk11LibPath = "C:/Windows/System32/FNMT_P11.dll";
                                    pkcs11Helper = new PKCS11Helper(pk11LibPath);
                                }
                            }

                            //último caso
                            if (pkcs11Helper == null) {
                                // A bare name is made absolute against the working directory by
                                // getCanonicalPath in getP11Instance. This fallback always sets
                                // the helper, so the general fallback further down never applies
                                // to a 64-bit JVM on 64-bit Windows.
                                pk11LibPath = "FNMT_P11_x64.dll";
                                pkcs11Helper = new PKCS11Helper(pk11LibPath);
                            }
                        } else {
                            // A 32-bit JVM on 64-bit Windows looks beside the jar and then in
                            // SysWOW64, the directory where 64-bit Windows keeps 32-bit system
                            // DLLs.
                            if (new File(jarPath + "FNMT_P11.dll").exists()) {
                                pk11LibPath = jarPath + "FNMT_P11.dll";
                                pkcs11Helper = new PKCS11Helper(pk11LibPath);
                            }

                            if (pkcs11Helper == null) {
                                if (new File("C:/Windows/SysWOW64/FNMT_P11.dll").exists()) {
                                    pk11LibPath = "C:/Windows/SysWOW64/FNMT_P11.dll";
                                    pkcs11Helper = new PKCS11Helper(pk11LibPath);
                                }
                            }
                        }
                    } else {
                        // Without ProgramFiles(x86) the OS is 32-bit Windows, so only the plain
                        // DLL is searched, beside the jar and then in System32.
                        if (new File(jarPath + "FNMT_P11.dll").exists()) {
                            pk11LibPath = jarPath + "FNMT_P11.dll";
                            pkcs11Helper = new PKCS11Helper(pk11LibPath);
                        }

                        if (pkcs11Helper == null) {
                            if (new File("C:/Windows/System32/FNMT_P11.dll").exists()) {
                                pk11LibPath = "C:/Windows/System32/FNMT_P11.dll";
                                pkcs11Helper = new PKCS11Helper(pk11LibPath);
                            }
                        }
                    }

                    //último caso
                    if (pkcs11Helper == null) {
                        // Automatic detection on Windows never returns null: when no file was
                        // found, the bare name is still used, and a missing module only shows up
                        // as error 2 from getP11Instance.
                        pk11LibPath = "FNMT_P11.dll";
                        pkcs11Helper = new PKCS11Helper(pk11LibPath);
                    }
                } else if (osName.contains("linux")) {
                    Utilities.isLinux = true;
                    // The distribution name decides which library directory is searched;
                    // distributions outside the two families tested below get no helper, and
                    // initHelper returns null for them.
                    String distro = Utilities.getLinuxDistribution().toLowerCase();

                    if (distro.contains("ubuntu") || distro.contains("debian")) {
                        //Ubuntu o derivados
                        pk11LibPath = "/usr/lib/libpkcs11-fnmtdnie.so";
                        // The first file name is preferred and the second used only when the first
                        // is not a regular file; a helper is built only if the chosen file exists.
                        if (!new File(pk11LibPath).isFile()) {
                            pk11LibPath = "/usr/lib/libpkcs11-fnmt.so";
                        }
                        if (new File(pk11LibPath).isFile()) {
                            pkcs11Helper = new PKCS11Helper(pk11LibPath);
                        }
                    } else if (distro.contains("fedora") || distro.contains("opensuse")) {
                        // A 64-bit JVM on this family searches /usr/lib64 with the same
                        // preference; a 32-bit JVM searches /usr/lib.
                        if (osArch.contains("64")) {
                            pk11LibPath = "/usr/lib64/libpkcs11-fnmtdnie.so";
                            if (!new File(pk11LibPath).isFile()) {
                                pk11LibPath = "/usr/lib64/libpkcs11-fnmt.so";
                            }
                            if (new File(pk11LibPath).isFile()) {
                                pkcs11Helper = new PKCS11Helper(pk11LibPath);
                            }
                        } else {
                            // When neither file exists, pk11LibPath stays empty, the isFile test
                            // fails and no helper is created.
                            if (new File("/usr/lib/libpkcs11-fnmtdnie.so").isFile()) {
                                pk11LibPath = "/usr/lib/libpkcs11-fnmtdnie.so";
                            } else if (new File("/usr/lib/libpkcs11-fnmt.so").isFile()) {
                                pk11LibPath = "/usr/lib/libpkcs11-fnmt.so";
                            }
                            if (new File(pk11LibPath).isFile()) {
                                pkcs11Helper = new PKCS11Helper(pk11LibPath);
                            }
                        }
                    }
                } else if (osName.contains("mac")) {
                    Utilities.isMac = true;
                    // On macOS the two install directories are tried in order; with neither
                    // present the result is null.
                    if (new File("/Library/Libpkcs11-fnmtdnie/lib/libpkcs11-fnmtdnie.so").isFile()) {
                        pk11LibPath = "/Library/Libpkcs11-fnmtdnie/lib/libpkcs11-fnmtdnie.so";
                        pkcs11Helper = new PKCS11Helper(pk11LibPath);
                    } else if (new File("/Library/Libpkcs11-fnmt/lib/libpkcs11-fnmt.so").isFile()) {
                        pk11LibPath = "/Library/Libpkcs11-fnmt/lib/libpkcs11-fnmt.so";
                        pkcs11Helper = new PKCS11Helper(pk11LibPath);
                    }
                }
                break;
            case 1:
            case 2: // FNMT
                // Selectors 1 and 2 search the working directory, not jarPath, and then the
                // Windows system directory matching the JVM width. This branch never checks the OS
                // and has no bare-name fallback, so it returns null when nothing is found.
                if (osArch.contains("64")) {
                    if (new File("FNMT_P11_x64.dll").exists()) {
                        pk11LibPath = "FNMT_P11_x64.dll";
                        pkcs11Helper = new PKCS11Helper(pk11LibPath);
                    }
                    if (pkcs11Helper == null) {
                        if (new File("C:/Windows/System32/FNMT_P11_x64.dll").exists()) {
                            pk11LibPath = "C:/Windows/System32/FNMT_P11_x64.dll";
                            pkcs11Helper = new PKCS11Helper(pk11LibPath);
                        } else if (new File("C:/Windows/System32/FNMT_P11.dll").exists()) {
                            pk11LibPath = "C:/Windows/System32/FNMT_P11.dll";
                            pkcs11Helper = new PKCS11Helper(pk11LibPath);
                        }
                    }
                } else {
                    if (new File("FNMT_P11.dll").exists()) {
                        pk11LibPath = "FNMT_P11.dll";
                        pkcs11Helper = new PKCS11Helper(pk11LibPath);
                    }

                    if (pkcs11Helper == null) {
                        if (new File("C:/Windows/SysWOW64/FNMT_P11.dll").exists()) {
                            pk11LibPath = "C:/Windows/SysWOW64/FNMT_P11.dll";
                            pkcs11Helper = new PKCS11Helper(pk11LibPath);
                        }
                    }
                }
                break;
            case 3: // TIF
                if (osArch.contains("64")) {
                    // Same search pattern as selectors 1 and 2, with this selector's own DLL
                    // names.
                    if (new File("TIF_P11_x64.dll").exists()) {
                        pk11LibPath = "TIF_P11_x64.dll";
                        pkcs11Helper = new PKCS11Helper(pk11LibPath);
                    }
                    if (pkcs11Helper == null) {
                        if (new File("C:/Windows/System32/TIF_P11_x64.dll").exists()) {
                            pk11LibPath = "C:/Windows/System32/TIF_P11_x64.dll";
                            pkcs11Helper = new PKCS11Helper(pk11LibPath);
                        } else if (new File("C:/Windows/System32/TIF_P11.dll").exists()) {
                            pk11LibPath = "C:/Windows/System32/TIF_P11.dll";
                            pkcs11Helper = new PKCS11Helper(pk11LibPath);
                        }
                    }
                } else {
                    if (new File("TIF_P11.dll").exists()) {
                        pk11LibPath = "TIF_P11.dll";
                        pkcs11Helper = new PKCS11Helper(pk11LibPath);
                    }

                    if (pkcs11Helper == null) {
                        if (new File("C:/Windows/SysWOW64/TIF_P11.dll").exists()) {
                            pk11LibPath = "C:/Windows/SysWOW64/TIF_P11.dll";
                            pkcs11Helper = new PKCS11Helper(pk11LibPath);
                        }
                    }
                }
                break;
            case 4: // DNIe
                if (osArch.contains("64")) {
                    // In each location the name ending in _priv is tried before the plain one:
                    // first the working directory, then System32 for a 64-bit JVM or SysWOW64 for
                    // a 32-bit one.
                    if (new File("DNIe_P11_priv_x64.dll").exists()) {
                        pk11LibPath = "DNIe_P11_priv_x64.dll";
                        pkcs11Helper = new PKCS11Helper(pk11LibPath);
                    } else if (new File("DNIe_P11_x64.dll").exists()) {
                        pk11LibPath = "DNIe_P11_x64.dll";
                        pkcs11Helper = new PKCS11Helper(pk11LibPath);
                    }
                    if (pkcs11Helper == null) {
                        if (new File("C:/Windows/System32/DNIe_P11_priv_x64.dll").exists()) {
                            pk11LibPath = "C:/Windows/System32/DNIe_P11_priv_x64.dll";
                            pkcs11Helper = new PKCS11Helper(pk11LibPath);
                        } else if (new File("C:/Windows/System32/DNIe_P11_x64.dll").exists()) {
                            pk11LibPath = "C:/Windows/System32/DNIe_P11_x64.dll";
                            pkcs11Helper = new PKCS11Helper(pk11LibPath);
                        }
                    }
                } else {
                    if (new File("DNIe_P11_priv.dll").exists()) {
                        pk11LibPath = "DNIe_P11_priv.dll";
                        pkcs11Helper = new PKCS11Helper(pk11LibPath);
                    } else if (new File("DNIe_P11.dll").exists()) {
                        pk11LibPath = "DNIe_P11.dll";
                        pkcs11Helper = new PKCS11Helper(pk11LibPath);
                    }
                    if (pkcs11Helper == null) {
                        if (new File("C:/Windows/SysWOW64/DNIe_P11_priv.dll").exists()) {
                            pk11LibPath = "C:/Windows/SysWOW64/DNIe_P11_priv.dll";
                            pkcs11Helper = new PKCS11Helper(pk11LibPath);
                        } else if (new File("C:/Windows/SysWOW64/DNIe_P11.dll").exists()) {
                            pk11LibPath = "C:/Windows/SysWOW64/DNIe_P11.dll";
                            pkcs11Helper = new PKCS11Helper(pk11LibPath);
                        }
                    }
                }
                break;
        }
        // The path logged is the static field, which holds the path of the helper just
        // constructed.
        if (pkcs11Helper != null)
            LOG.debug("Cargada librería " + libraryPath);
        else
            LOG.debug("No se ha cargado librería");
        LOG.debug("FIN initHelper");
        return pkcs11Helper;
    }

    /**
     * Reads a certificate object's CKA_VALUE, its encoded bytes, and parses it as X.509; used only
     * by the certificate listing methods.
     */
    private X509Certificate loadCertificate(long hSession, long certObject) throws PKCS11Exception, CertificateException {
        LOG.debug("INICIO loadCert");
        CK_ATTRIBUTE template[] = {new CK_ATTRIBUTE(CKA_VALUE)};
        CertificateFactory factory;
        try {
            LOG.debug("C_GetAttributeValue CKA_VALUE");
            // The template entry starts with no value; the wrapper fills pValue with the attribute
            // bytes on success.
            p11.C_GetAttributeValue(hSession, certObject, template);
        } catch (PKCS11Exception ex2) {
            // se reintenta la lectura ante estos códigos de error
            int errorCode = (int) ex2.getErrorCode();
            // Only these two error codes get one retry, and a second failure propagates as
            // PKCS11Exception. Any other code is swallowed here, so the value stays null and the
            // check below raises CertificateException instead.
            if (errorCode == -2146408056 || errorCode == -2146407802) {
                p11.C_GetAttributeValue(hSession, certObject, template);
            }
        }
        byte[] value = template[0].getByteArray();

        if (value == null) {
            LOG.debug("unexpectedly retrieved null byte array");
            throw new CertificateException("unexpectedly retrieved null byte array");
        }
        // generateCertificate throws CertificateException when the bytes do not parse as a
        // certificate, which aborts the calling listing method.
        factory = CertificateFactory.getInstance("X.509");
        LOG.debug("generateCertificate");
        X509Certificate cert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(value));
        LOG.debug("FIN loadCert");
        return cert;
    }


    /**
     * Returns the object's raw CKA_ID bytes, or null when the read throws or no value comes back;
     * getCertificates uses that null to skip a certificate instead of failing.
     */
    public byte[] getID(long hSession, long hObject) {
        byte[] id = null;
        LOG.debug("INICIO getID");
        CK_ATTRIBUTE[] pTemplate = {new CK_ATTRIBUTE()};

        pTemplate[0].type = CKA_ID;
        try {
            LOG.debug("C_GetAttributeValue CKA_ID");
            p11.C_GetAttributeValue(hSession, hObject, pTemplate);
        } catch (PKCS11Exception e) {
            LOG.error("Exception:", e);
            return null;
        }

        // A read can succeed without a value, so the value is checked before conversion; id stays
        // null in that case.
        if (pTemplate[0].pValue != null) {
            id = pTemplate[0].getByteArray();
        }
        LOG.debug("FIN getID");

        return id;
    }

    /**
     * Returns CKA_LABEL as characters; null on a failed read or when no value is returned.
     */
    public char[] getLabel(long hSession, long hObject) {
        char[] label = null;
        LOG.debug("INICIO getLabel");
        CK_ATTRIBUTE[] pTemplate = {new CK_ATTRIBUTE()};

        pTemplate[0].type = CKA_LABEL;

        try {
            LOG.debug("C_GetAttributeValue CKA_LABEL");
            p11.C_GetAttributeValue(hSession, hObject, pTemplate);
        } catch (PKCS11Exception e) {
            LOG.error("Exception:", e);
            return null;
        }

        if (pTemplate[0].pValue != null) {
            label = pTemplate[0].getCharArray();
        }
        LOG.debug("FIN getLabel");

        return label;
    }

    /**
     * Returns CKA_SUBJECT through getCharArray, as characters, while getIssuer returns raw bytes;
     * null on failure or when no value is returned.
     */
    public char[] getSubject(long hSession, long hObject) {
        char[] subject = null;
        LOG.debug("INICIO getSubject");
        CK_ATTRIBUTE[] pTemplate = {new CK_ATTRIBUTE()};

        pTemplate[0].type = CKA_SUBJECT;
        try {
            LOG.debug("C_GetAttributeValue CKA_SUBJECT");
            p11.C_GetAttributeValue(hSession, hObject, pTemplate);
        } catch (PKCS11Exception e) {
            LOG.error("Exception:", e);
            return null;
        }

        if (pTemplate[0].pValue != null) {
            subject = pTemplate[0].getCharArray();
        }
        LOG.debug("FIN getSubject");

        return subject;
    }

    /**
     * Returns CKA_ISSUER as raw bytes; null on a failed read or when no value is returned.
     */
    public byte[] getIssuer(long hSession, long hObject) {
        byte[] issuer = null;
        LOG.debug("INICIO getIssuer");
        CK_ATTRIBUTE[] pTemplate = {new CK_ATTRIBUTE()};

        pTemplate[0].type = CKA_ISSUER;
        try {
            LOG.debug("C_GetAttributeValue CKA_ISSUER");
            p11.C_GetAttributeValue(hSession, hObject, pTemplate);
        } catch (PKCS11Exception e) {
            LOG.error("Exception:", e);
            return null;
        }

        if (pTemplate[0].pValue != null) {
            issuer = pTemplate[0].getByteArray();
        }
        LOG.debug("FIN getIssuer");

        return issuer;
    }

    /**
     * Copies certificateList into a new array, zero-length when the list is empty; later changes
     * to the list do not reach the returned array.
     */
    private X509Certificate[] certificatesToArray() {
        LOG.debug("INICIO getCertificates");
        X509Certificate[] emptyArray = new X509Certificate[0];
        X509Certificate[] certificates = certificateList.toArray(emptyArray);
        LOG.debug("FIN getCertificates");

        return certificates;
    }

    /**
     * Loads the module at libraryPath into p11 and stores C_GetInfo in info. Returns 0 when
     * loaded, 1 when the path cannot be made canonical, 2 when loading or C_GetInfo fails, and 3
     * when the Java version is not accepted. It must run before any method that uses p11.
     */
    public int getP11Instance() {
        LOG.debug("INICIO getP11Instance");

        int result = 0;

        File fLibPath = new File(libraryPath);
        try {
            // A relative name such as a bare DLL name resolves against the working directory, and
            // the static field keeps the resolved form for later logging.
            libraryPath = fLibPath.getCanonicalPath();
            LOG.debug("getCanonicalPath: " + libraryPath);
        } catch (IOException e) {
            LOG.error("Exception:", e);
            return 1;
        }

        String javaVersion = System.getProperty("java.version");
        LOG.debug("Java version: " + javaVersion);
        // Accepts the version by string prefix only: "1.8.0_292" and "11.0.2" pass, while "17.0.1"
        // and "16" do not. A rejected version returns 3 without loading, and p11 stays null.
        if (javaVersion.startsWith("1.8.") || javaVersion.startsWith("11.")
                || javaVersion.startsWith("12.") || javaVersion.startsWith("13.")
                || javaVersion.startsWith("14.") || javaVersion.startsWith("15.")) {
            try {
                LOG.debug("getInstance");
                // Loads the library at the canonical path and looks up its entry points through
                // the C_GetFunctionList symbol; a load failure arrives as IOException or
                // PKCS11Exception and gives 2.
                p11 = PKCS11.getInstance(libraryPath, "C_GetFunctionList", null, false);
                LOG.debug("C_GetInfo");
                // A failure here also returns 2, but p11 has already been assigned and stays set.
                info = p11.C_GetInfo();
            } catch (IOException | PKCS11Exception e) {
                e.getMessage();
                LOG.error("Exception:", e);
                return 2;
            }
        } else {
            result = 3;
        }
        LOG.debug("FIN getP11Instance");

        return result;
    }


    /**
     * Opens one session, with PK11_FLAG as the session flags, on each token-present slot whose
     * manufacturer ID matches, and records each slot's description in lectores. Returns the
     * session handles, possibly an empty list, or null when the slot list is missing or any token
     * call fails.
     */
    public ArrayList<Long> openSession(long PK11_FLAG, byte manufacturer) {
        LOG.debug("INICIO openSession");
        ArrayList<Long> sessions = new ArrayList<>();
        long[] slots;

        String modela;

        try {
            LOG.debug("C_GetSlotList");
            // true limits the result to slots that currently hold a token.
            slots = p11.C_GetSlotList(true);
        } catch (PKCS11Exception e) {
            LOG.error("Exception:", e);
            return null;
        }

        if (slots != null) {
            // Any PKCS11Exception inside this loop returns null, after closing the sessions already
            // opened for earlier slots in the same call.
            for (long lHandlertoken : slots) {
                try {
                    LOG.debug("C_GetMechanismList");
                    // The mechanism list is fetched and discarded; a failure here returns null at
                    // once, without the closeSession call that the later catch makes.
                    p11.C_GetMechanismList(lHandlertoken);
                } catch (PKCS11Exception e) {
                    LOG.error("Exception:", e);
                    return null;
                }
                try {
                    LOG.debug("C_GetTokenInfo");
                    CK_TOKEN_INFO tokenInfo = p11.C_GetTokenInfo(lHandlertoken);
                    // Only the first 8 characters of the manufacturer ID are compared, so the
                    // equality and contains tests below see only this prefix.
                    modela = new String(tokenInfo.manufacturerID).substring(0, 8);
                    LOG.debug("Manufacturer: " + modela);
                    // The first two manufacturer IDs are accepted for any manufacturer argument;
                    // the last two only when it is 1, so with any other value a token showing one
                    // of those two IDs is passed over.
                    if (modela.equalsIgnoreCase("FNMT-RCM") ||
                            modela.toUpperCase().contains("TC-FNMT") ||
                            (manufacturer == 1 && modela.equalsIgnoreCase("CNP-FNMT")) ||
                            (manufacturer == 1 && modela.equalsIgnoreCase("DGP-FNMT"))) {
                        LOG.debug("C_OpenSession");
                        // The handle is added before the slot info is read, so if C_GetSlotInfo
                        // throws, the catch still closes this session together with the earlier
                        // ones.
                        sessions.add(p11.C_OpenSession(lHandlertoken, PK11_FLAG, null, null));
                        //Obtenemos los modelos de lector
                        LOG.debug("C_GetSlotInfo");
                        CK_SLOT_INFO slotInfo = p11.C_GetSlotInfo(lHandlertoken);
                        // The description characters are kept unchanged, without trimming, and
                        // lectores grows in the same order as the sessions list.
                        String nombrelector = new String(slotInfo.slotDescription);
                        lectores.add(nombrelector);
                    }
                } catch (PKCS11Exception e) {
                    LOG.error("Exception:", e);
                    closeSession(sessions);
                    return null;
                }
            }
        } else {
            // A null slot list counts as failure, the same as an exception.
            return null;
        }
        LOG.debug("FIN openSession");

        return sessions;
    }

    /**
     * An empty list returns without any call; a non-empty list needs p11 to be loaded.
     */
    public void closeSession(ArrayList<Long> sessions) {
        LOG.debug("INICIO closeSession");
        // A failure does not stop the loop: the later sessions are closed too, and then the first
        // checked PKCS11Exception escapes undeclared through rethrow.
        PKCS11Exception failure = null;
        for (long session : sessions) {
            try {
                p11.C_CloseSession(session);
            } catch (PKCS11Exception e) {
                if (failure == null)
                    failure = e;
            }
        }
        if (failure != null)
            throw rethrow(failure);
        LOG.debug("FIN closeSession");
    }

    /**
     * Logs out, ignoring any failure. When initHelper selector 0 has set the Windows flag, it then
     * starts the CertPropSvc service that login stops, blocking until the sc command exits; a
     * failure to run the command is only logged.
     */
    public void logout(long hSession) {
        try {
            p11.C_Logout(hSession);
        } catch (PKCS11Exception e) {
            //el error de logout se ignora
        }

        if (Utilities.isWindows) {
            LOG.debug("Start CertPropSvc");
            try {
                String[] cmd = {"cmd.exe", "/c", "sc", "start", "CertPropSvc"};
                Process process = new ProcessBuilder(cmd).start();
                process.waitFor();
            } catch (Exception e) {
                LOG.debug("Exception : " + e);
            }
        }
    }

    /**
     * Returns 0 after a successful C_Login, 1 when the dialog gives no password (cancel), and 2
     * when C_Login throws, whatever its error code. A PIN cached by an earlier call is sent again
     * without showing the dialog.
     */
    public int login(Frame padre, long hSession) {
        int status = 0;
        LOG.debug("INICIO login");

        if (passwordProtection == null) {
            // run is called directly, so the dialog runs on the calling thread, and login does not
            // continue until it returns.
            PasswordDialogRunnable passwordDialogRunnable = new PasswordDialogRunnable(padre, 0, false);
            passwordDialogRunnable.run();
            passwordProtection = passwordDialogRunnable.getPasswordProtection();
        }

        try {
            if (passwordProtection != null) {
                LOG.debug("C_Login");
                // Logs in as the normal user (CKU_USER) with the PIN characters from the cached
                // protection.
                p11.C_Login(hSession, CKU_USER, passwordProtection.getPassword());

                // Only after a successful login on Windows (flag set by initHelper selector 0) is
                // CertPropSvc stopped; logout is the only method that starts it again.
                if (Utilities.isWindows) {
                    LOG.debug("Stop CertPropSvc");
                    try {
                        String[] cmd = {"cmd.exe", "/c", "net", "stop", "CertPropSvc"};
                        Process process = new ProcessBuilder(cmd).start();
                        process.waitFor();
                    } catch (Exception e) {
                        LOG.debug("Exception : " + e);
                    }
                }
            } else//ha cancelado
            {
                status = 1;
            }
        } catch (PKCS11Exception e) {
            passwordProtection = null;//si no, la próxima vez que se llame a login(), no pide pin

            LOG.error("Exception:", e);
            long error = e.getErrorCode();
            if (error != 256)
                e.getErrorCode();
            // Every PKCS11Exception leads here, so callers cannot tell a wrong PIN from other
            // login errors by the status alone.
            status = 2;
        }
        LOG.debug("FIN login");

        return status;
    }

    /**
     * Lists certificate objects and reads six attributes from each, one at a time. A failed read
     * is logged and leaves that field unset, so an entry can carry null values. A failure of the
     * search itself returns whatever has been collected, which is an empty list when the search
     * fails at the start.
     */
    public ArrayList<CertificateObject> getCertificateObject(long hSession) {
        LOG.debug("INICIO getCertificateObject");
        ArrayList<CertificateObject> certificates = new ArrayList<>();
        CK_ATTRIBUTE[] AttrsCert = new CK_ATTRIBUTE[1];
        CK_ATTRIBUTE Attr = new CK_ATTRIBUTE();
        Attr.type = CKA_CLASS;
        Attr.pValue = CKO_CERTIFICATE;
        AttrsCert[0] = Attr;
        try {
            LOG.debug("C_FindObjectsInit");
            p11.C_FindObjectsInit(hSession, AttrsCert);
            LOG.debug("C_FindObjects");
            // At most 1000 handles are returned; further certificates on the token are not listed.
            long[] hcertificados = p11.C_FindObjects(hSession, 1000L);
            LOG.debug("C_FindObjectsFinal");
            // The search is finalised before the attribute reads; the handle array stays valid
            // after that.
            p11.C_FindObjectsFinal(hSession);
            // Recuperamos los atributos de cada certificado
            for (int i = 0; i < hcertificados.length; i++) {
                // Each attribute is read with its own one-entry template built from the type
                // alone, so the wrapper fills in the value, and one failed attribute does not stop
                // the others.
                CertificateObject cert = new CertificateObject();
                //Obtenemos el VALUE
                CK_ATTRIBUTE[] AttrVals = {new CK_ATTRIBUTE(CKA_VALUE)};
                try {
                    LOG.debug("C_GetAttributeValue CKA_VALUE");
                    p11.C_GetAttributeValue(hSession, hcertificados[i], AttrVals);
                } catch (Exception e) {
                    LOG.error("Exception:", e);
                }
                // The value is assigned only when the read produced one, so a failed or empty read
                // leaves the field at its default.
                if (AttrVals[0].pValue != null) {
                    cert.value = AttrVals[0].getByteArray();
                }
                //Obtenemos el LABEL
                AttrVals = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(CKA_LABEL)};
                try {
                    LOG.debug("C_GetAttributeValue CKA_LABEL");
                    p11.C_GetAttributeValue(hSession, hcertificados[i], AttrVals);
                } catch (Exception e) {
                    LOG.error("Exception:", e);
                }
                if (AttrVals[0].pValue != null) {
                    // The label characters become a String; CKA_VALUE, CKA_ID, serial, subject and
                    // issuer are kept as raw bytes.
                    cert.label = new String(AttrVals[0].getCharArray());
                }
                //Obtenemos el CKA_ID
                AttrVals = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(CKA_ID)};
                try {
                    LOG.debug("C_GetAttributeValue CKA_ID");
                    p11.C_GetAttributeValue(hSession, hcertificados[i], AttrVals);
                } catch (Exception e) {
                    LOG.error("Exception:", e);
                }
                if (AttrVals[0].pValue != null) {
                    cert.id = AttrVals[0].getByteArray();
                }

                //Obtenemos el CKA_SERIAL_NUMBER
                AttrVals = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(CKA_SERIAL_NUMBER)};
                try {
                    LOG.debug("C_GetAttributeValue CKA_SERIAL_NUMBER");
                    p11.C_GetAttributeValue(hSession, hcertificados[i], AttrVals);
                } catch (Exception e) {
                    LOG.error("Exception:", e);
                }
                if (AttrVals[0].pValue != null) {
                    cert.serialNumber = AttrVals[0].getByteArray();
                }
                //Obtenemos el CKA_SUBJECT
                AttrVals = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(CKA_SUBJECT)};
                try {
                    LOG.debug("C_GetAttributeValue CKA_SUBJECT");
                    p11.C_GetAttributeValue(hSession, hcertificados[i], AttrVals);
                } catch (Exception e) {
                    LOG.error("Exception:", e);
                }
                if (AttrVals[0].pValue != null) {
                    cert.subject = AttrVals[0].getByteArray();
                }
                //Obtenemos el CKA_ISSUER
                AttrVals = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(CKA_ISSUER)
                };
                try {
                    LOG.debug("C_GetAttributeValue CKA_ISSUER");
                    p11.C_GetAttributeValue(hSession, hcertificados[i], AttrVals);
                } catch (Exception e) {
                    LOG.error("Exception:", e);
                }
                if (AttrVals[0].pValue != null) {
                    cert.issuer = AttrVals[0].getByteArray();
                }
                // The entry is added even when every attribute read failed.
                certificates.add(cert);
            }
        } catch (PKCS11Exception e) {
            LOG.error("Exception:", e);
        }
        LOG.debug("FIN getCertificateObject");
        return certificates;
    }

    /**
     * Lists public key objects with the same per-attribute pattern, reading eight attributes. The
     * outer catch takes any Exception, unlike getCertificateObject, so a runtime error also ends
     * the loop and returns the partial list.
     */
    public ArrayList<PublicKeyObject> getPublicKeyObject(long hSession) {
        LOG.debug("INICIO getPublicKeyObject");
        ArrayList<PublicKeyObject> pubkeys = new ArrayList<>();
        CK_ATTRIBUTE[] AttrsCert = new CK_ATTRIBUTE[1];
        CK_ATTRIBUTE Attr = new CK_ATTRIBUTE();
        Attr.type = CKA_CLASS;
        Attr.pValue = CKO_PUBLIC_KEY;
        AttrsCert[0] = Attr;
        try {
            LOG.debug("C_FindObjectsInit");
            p11.C_FindObjectsInit(hSession, AttrsCert);
            LOG.debug("C_FindObjects");
            long[] hpubkeys = p11.C_FindObjects(hSession, 1000L);
            LOG.debug("C_FindObjectsFinal");
            p11.C_FindObjectsFinal(hSession);
            // Recuperamos los atributos de cada clave
            for (int i = 0; i < hpubkeys.length; i++) {
                PublicKeyObject pubkey = new PublicKeyObject();
                //Obtenemos el LABEL
                CK_ATTRIBUTE[] AttrVals = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(CKA_LABEL)};
                try {
                    LOG.debug("C_GetAttributeValue CKA_LABEL");
                    p11.C_GetAttributeValue(hSession, hpubkeys[i], AttrVals);
                } catch (Exception e) {
                    LOG.error("Exception:", e);
                }
                if (AttrVals[0].pValue != null) {
                    pubkey.label = new String(AttrVals[0].getCharArray());
                }
                //Obtenemos el CKA_ID
                AttrVals = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(CKA_ID)};
                try {
                    LOG.debug("C_GetAttributeValue CKA_ID");
                    p11.C_GetAttributeValue(hSession, hpubkeys[i], AttrVals);
                } catch (Exception e) {
                    LOG.error("Exception:", e);
                }
                if (AttrVals[0].pValue != null) {
                    pubkey.id = AttrVals[0].getByteArray();
                }
                //Obtenemos el CKA_MODULUS_BITS
                AttrVals = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(CKA_MODULUS_BITS)};
                try {
                    LOG.debug("C_GetAttributeValue CKA_MODULUS_BITS");
                    p11.C_GetAttributeValue(hSession, hpubkeys[i], AttrVals);
                } catch (Exception e) {
                    LOG.error("Exception:", e);
                }
                if (AttrVals[0].pValue != null) {
                    // CKA_MODULUS_BITS is read as a number, for example 2048 for an RSA key with a
                    // 256-byte modulus.
                    pubkey.modulus_bits = AttrVals[0].getLong();
                }
                //Obtenemos el CKA_SUBJECT
                AttrVals = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(CKA_SUBJECT)};
                try {
                    LOG.debug("C_GetAttributeValue CKA_SUBJECT");
                    p11.C_GetAttributeValue(hSession, hpubkeys[i], AttrVals);
                } catch (Exception e) {
                    LOG.error("Exception:", e);
                }
                if (AttrVals[0].pValue != null) {
                    pubkey.subject = AttrVals[0].getByteArray();
                }
                //Obtenemos el CKA_MODULUS
                AttrVals = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(CKA_MODULUS)};
                try {
                    LOG.debug("C_GetAttributeValue CKA_MODULUS");
                    p11.C_GetAttributeValue(hSession, hpubkeys[i], AttrVals);
                } catch (Exception e) {
                    LOG.error("Exception:", e);
                }
                if (AttrVals[0].pValue != null) {
                    pubkey.modulus = AttrVals[0].getByteArray();
                }
                //Obtenemos el CKA_ENCRYPT
                AttrVals = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(CKA_ENCRYPT)};
                try {
                    LOG.debug("C_GetAttributeValue CKA_ENCRYPT");
                    p11.C_GetAttributeValue(hSession, hpubkeys[i], AttrVals);
                } catch (Exception e) {
                    LOG.error("Exception:", e);
                }
                if (AttrVals[0].pValue != null) {
                    // The usage flags are read as booleans; a failed read leaves the field at its
                    // default.
                    pubkey.encrypt = AttrVals[0].getBoolean();
                }
                //Obtenemos el CKA_VERIFY
                AttrVals = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(CKA_VERIFY)};
                try {
                    LOG.debug("C_GetAttributeValue CKA_VERIFY");
                    p11.C_GetAttributeValue(hSession, hpubkeys[i], AttrVals);
                } catch (Exception e) {
                    LOG.error("Exception:", e);
                }
                if (AttrVals[0].pValue != null) {
                    pubkey.verify = AttrVals[0].getBoolean();
                }
                //Obtenemos el CKA_VERIFY_RECOVER
                AttrVals = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(CKA_VERIFY_RECOVER)};
                try {
                    LOG.debug("C_GetAttributeValue CKA_VERIFY_RECOVER");
                    p11.C_GetAttributeValue(hSession, hpubkeys[i], AttrVals);
                } catch (Exception e) {
                    LOG.error("Exception:", e);
                }
                if (AttrVals[0].pValue != null) {
                    pubkey.verify_recover = AttrVals[0].getBoolean();
                }
                //Obtenemos el CKA_WRAP
                AttrVals = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(CKA_WRAP)};
                try {
                    LOG.debug("C_GetAttributeValue CKA_WRAP");
                    p11.C_GetAttributeValue(hSession, hpubkeys[i], AttrVals);
                } catch (Exception e) {
                    LOG.error("Exception:", e);
                }
                if (AttrVals[0].pValue != null) {
                    pubkey.wrap = AttrVals[0].getBoolean();
                }
                pubkeys.add(pubkey);
            }
        } catch (Exception e) {
            // Reached by a failed search or a runtime error in the loop; the keys collected before
            // it are still returned.
            LOG.error("Exception:", e);
        }
        LOG.debug("FIN getPublicKeyObject");
        return pubkeys;
    }

    /**
     * Lists private key objects with the same per-attribute pattern, reading twelve attributes:
     * label, ID, modulus, subject and eight boolean flags. Any Exception ends the loop and returns
     * the partial list.
     */
    public ArrayList<PrivateKeyObject> getPrivateKeyObject(long hSession) {
        LOG.debug("INICIO getPrivateKeyObject");
        ArrayList<PrivateKeyObject> privkeys = new ArrayList<>();
        CK_ATTRIBUTE[] AttrsCert = new CK_ATTRIBUTE[1];
        CK_ATTRIBUTE Attr = new CK_ATTRIBUTE();
        Attr.type = CKA_CLASS;
        Attr.pValue = CKO_PRIVATE_KEY;
        AttrsCert[0] = Attr;
        try {
            LOG.debug("C_FindObjectsInit");
            p11.C_FindObjectsInit(hSession, AttrsCert);
            LOG.debug("C_FindObjects");
            long[] hprivkeys = p11.C_FindObjects(hSession, 1000L);
            LOG.debug("C_FindObjectsFinal");
            p11.C_FindObjectsFinal(hSession);
            // Recuperamos los atributos de cada clave
            for (int i = 0; i < hprivkeys.length; i++) {
                PrivateKeyObject privkey = new PrivateKeyObject();
                //Obtenemos el LABEL
                CK_ATTRIBUTE[] AttrVals = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(CKA_LABEL)};
                try {
                    LOG.debug("C_GetAttributeValue CKA_LABEL");
                    p11.C_GetAttributeValue(hSession, hprivkeys[i], AttrVals);
                } catch (Exception e) {
                    LOG.error("Exception:", e);
                }
                if (AttrVals[0].pValue != null) {
                    privkey.label = new String(AttrVals[0].getCharArray());
                }
                //Obtenemos el CKA_ID
                AttrVals = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(CKA_ID)};
                try {
                    LOG.debug("C_GetAttributeValue CKA_ID");
                    p11.C_GetAttributeValue(hSession, hprivkeys[i], AttrVals);
                } catch (Exception e) {
                    LOG.error("Exception:", e);
                }
                if (AttrVals[0].pValue != null) {
                    privkey.id = AttrVals[0].getByteArray();
                }
                //Obtenemos el CKA_MODULUS
                AttrVals = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(CKA_MODULUS)};
                try {
                    LOG.debug("C_GetAttributeValue CKA_MODULUS");
                    p11.C_GetAttributeValue(hSession, hprivkeys[i], AttrVals);
                } catch (Exception e) {
                    LOG.error("Exception:", e);
                }
                if (AttrVals[0].pValue != null) {
                    privkey.modulus = AttrVals[0].getByteArray();
                }
                //Obtenemos el CKA_SUBJECT
                AttrVals = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(CKA_SUBJECT)};
                try {
                    LOG.debug("C_GetAttributeValue CKA_SUBJECT");
                    p11.C_GetAttributeValue(hSession, hprivkeys[i], AttrVals);
                } catch (Exception e) {
                    LOG.error("Exception:", e);
                }
                if (AttrVals[0].pValue != null) {
                    privkey.subject = AttrVals[0].getByteArray();
                }
                //Obtenemos el CKA_SENSITIVE
                AttrVals = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(CKA_SENSITIVE)};
                try {
                    LOG.debug("C_GetAttributeValue CKA_SENSITIVE");
                    p11.C_GetAttributeValue(hSession, hprivkeys[i], AttrVals);
                } catch (Exception e) {
                    LOG.error("Exception:", e);
                }
                if (AttrVals[0].pValue != null) {
                    privkey.sensitive = AttrVals[0].getBoolean();
                }
                //Obtenemos el CKA_DECRYPT
                AttrVals = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(CKA_DECRYPT)};
                try {
                    LOG.debug("C_GetAttributeValue CKA_DECRYPT");
                    p11.C_GetAttributeValue(hSession, hprivkeys[i], AttrVals);
                } catch (Exception e) {
                    LOG.error("Exception:", e);
                }
                if (AttrVals[0].pValue != null) {
                    privkey.decrypt = AttrVals[0].getBoolean();
                }
                //Obtenemos el CKA_SIGN
                AttrVals = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(CKA_SIGN)};
                try {
                    LOG.debug("C_GetAttributeValue CKA_SIGN");
                    p11.C_GetAttributeValue(hSession, hprivkeys[i], AttrVals);
                } catch (Exception e) {
                    LOG.error("Exception:", e);
                }
                if (AttrVals[0].pValue != null) {
                    privkey.sign = AttrVals[0].getBoolean();
                }
                //Obtenemos el CKA_SIGN_RECOVER
                AttrVals = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(CKA_SIGN_RECOVER)};
                try {
                    LOG.debug("C_GetAttributeValue CKA_SIGN_RECOVER");
                    p11.C_GetAttributeValue(hSession, hprivkeys[i], AttrVals);
                } catch (Exception e) {
                    LOG.error("Exception:", e);
                }
                if (AttrVals[0].pValue != null) {
                    privkey.sign_recover = AttrVals[0].getBoolean();
                }
                //Obtenemos el CKA_UNWRAP
                AttrVals = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(CKA_UNWRAP)};
                try {
                    LOG.debug("C_GetAttributeValue CKA_UNWRAP");
                    p11.C_GetAttributeValue(hSession, hprivkeys[i], AttrVals);
                } catch (Exception e) {
                    LOG.error("Exception:", e);
                }
                if (AttrVals[0].pValue != null) {
                    privkey.unwrap = AttrVals[0].getBoolean();
                }
                //Obtenemos el CKA_EXTRACTABLE
                AttrVals = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(CKA_EXTRACTABLE)};
                try {
                    LOG.debug("C_GetAttributeValue CKA_EXTRACTABLE");
                    p11.C_GetAttributeValue(hSession, hprivkeys[i], AttrVals);
                } catch (Exception e) {
                    LOG.error("Exception:", e);
                }
                if (AttrVals[0].pValue != null) {
                    privkey.extractable = AttrVals[0].getBoolean();
                }
                //Obtenemos el CKA_ALWAYS_SENSITIVE
                AttrVals = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(CKA_ALWAYS_SENSITIVE)};
                try {
                    LOG.debug("C_GetAttributeValue CKA_ALWAYS_SENSITIVE");
                    p11.C_GetAttributeValue(hSession, hprivkeys[i], AttrVals);
                } catch (Exception e) {
                    LOG.error("Exception:", e);
                }
                if (AttrVals[0].pValue != null) {
                    privkey.always_sensitive = AttrVals[0].getBoolean();
                }
                //Obtenemos el CKA_NEVER_EXTRACTABLE
                AttrVals = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(CKA_NEVER_EXTRACTABLE)};
                try {
                    LOG.debug("C_GetAttributeValue CKA_NEVER_EXTRACTABLE");
                    p11.C_GetAttributeValue(hSession, hprivkeys[i], AttrVals);
                } catch (Exception e) {
                    LOG.error("Exception:", e);
                }
                if (AttrVals[0].pValue != null) {
                    privkey.never_extractable = AttrVals[0].getBoolean();
                }
                privkeys.add(privkey);
            }
        } catch (Exception e) {
            LOG.error("Exception:", e);
        }
        LOG.debug("FIN getPrivateKeyObject");
        return privkeys;
    }

    /**
     * Lists data objects and reads label, application and value from each; a failed read leaves
     * that field unset, and a failed search returns what was collected so far.
     */
    public ArrayList<DataObject> getDataObject(long hSession) {
        LOG.debug("INICIO getDataObject");
        ArrayList<DataObject> objects = new ArrayList<>();
        CK_ATTRIBUTE[] AttrsCert = new CK_ATTRIBUTE[1];
        CK_ATTRIBUTE Attr = new CK_ATTRIBUTE();
        Attr.type = CKA_CLASS;
        Attr.pValue = CKO_DATA;
        AttrsCert[0] = Attr;
        try {
            LOG.debug("C_FindObjectsInit");
            p11.C_FindObjectsInit(hSession, AttrsCert);
            LOG.debug("C_FindObjects");
            long[] hobjects = p11.C_FindObjects(hSession, 1000L);
            LOG.debug("C_FindObjectsFinal");
            p11.C_FindObjectsFinal(hSession);
            // Recuperamos los atributos de cada objeto
            for (int i = 0; i < hobjects.length; i++) {
                DataObject object = new DataObject();
                //Obtenemos el LABEL
                CK_ATTRIBUTE[] AttrVals = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(CKA_LABEL)};
                try {
                    LOG.debug("C_GetAttributeValue CKA_LABEL");
                    p11.C_GetAttributeValue(hSession, hobjects[i], AttrVals);
                } catch (Exception e) {
                    LOG.error("Exception:", e);
                }
                if (AttrVals[0].pValue != null) {
                    object.label = new String(AttrVals[0].getCharArray());
                }
                //Obtenemos el CKA_APPLICATION
                AttrVals = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(CKA_APPLICATION)};
                try {
                    LOG.debug("C_GetAttributeValue CKA_APPLICATION");
                    p11.C_GetAttributeValue(hSession, hobjects[i], AttrVals);
                } catch (Exception e) {
                    LOG.error("Exception:", e);
                }
                if (AttrVals[0].pValue != null) {
                    // CKA_APPLICATION is kept as a String from its characters, while CKA_VALUE
                    // stays raw bytes.
                    object.application = new String(AttrVals[0].getCharArray());
                }
                //Obtenemos el CKA_VALUE
                AttrVals = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(CKA_VALUE)};
                try {
                    LOG.debug("C_GetAttributeValue CKA_VALUE");
                    p11.C_GetAttributeValue(hSession, hobjects[i], AttrVals);
                } catch (Exception e) {
                    LOG.error("Exception:", e);
                }
                if (AttrVals[0].pValue != null) {
                    object.value = AttrVals[0].getByteArray();
                }
                objects.add(object);
            }
        } catch (Exception e) {
            LOG.error("Exception:", e);
        }
        LOG.debug("FIN getDataObject");

        return objects;
    }

    /**
     * Destroys public keys that lack a matching certificate: keys whose CKA_ID comes back null,
     * and keys whose ID no certificate shares. Returns the number destroyed, or -1 at the first
     * PKCS11Exception, by which point earlier deletions are already done. Example: key A with ID
     * 01 and a certificate, B with ID 02 and none, C with no ID; B and C are destroyed and 2 is
     * returned.
     */
    public int loadPublicKeys(long hSession) {
        LOG.debug("INICIO loadPublicKeys");

        int out = 0;
        // id and handle grow together, so id.get(i) is the CKA_ID of the key whose handle is
        // handle.get(i); _handle holds keys without an ID.
        ArrayList<byte[]> id = new ArrayList<>();
        ArrayList<Long> handle = new ArrayList<Long>();
        ArrayList<Long> _handle = new ArrayList<Long>();

        CK_ATTRIBUTE[] AttrsCert = new CK_ATTRIBUTE[1];
        CK_ATTRIBUTE Attr = new CK_ATTRIBUTE();
        Attr.type = CKA_CLASS;
        Attr.pValue = CKO_PUBLIC_KEY;
        AttrsCert[0] = Attr;
        try {
            LOG.debug("C_FindObjectsInit");
            p11.C_FindObjectsInit(hSession, AttrsCert);
            LOG.debug("C_FindObjects");
            long[] publicKeys = p11.C_FindObjects(hSession, 1000L);
            LOG.debug("C_FindObjectsFinal");
            p11.C_FindObjectsFinal(hSession);

            for (long hObject : publicKeys) {
                CK_ATTRIBUTE[] pTemplate = {new CK_ATTRIBUTE(), new CK_ATTRIBUTE()};
                pTemplate[0].type = CKA_CLASS;
                pTemplate[0].pValue = CKO_PUBLIC_KEY;
                pTemplate[1].type = CKA_ID;
                LOG.debug("C_GetAttributeValue CKA_ID");
                CK_ATTRIBUTE[] idRead = {pTemplate[1]};
                // Unlike getID, a failed read here is not caught per key; it reaches the outer
                // catch and the method returns -1.
                p11.C_GetAttributeValue(hSession, hObject, idRead);
                pTemplate[1].pValue = idRead[0].pValue;
                if (pTemplate[1].pValue != null) {
                    // Only the key handle is kept beside its ID; the template's class entry is
                    // never sent to the token.
                    id.add((byte[]) pTemplate[1].pValue);
                    handle.add(hObject);
                } else
                    _handle.add(hObject);
            }

            // se eliminan las claves públicas sin certificado con el mismo CKA_ID
            for (int i = 0; i < id.size(); i++) {
                // One search per ID, for a certificate with that CKA_ID; the first search has
                // already been finalised, so each new C_FindObjectsInit can start.
                CK_ATTRIBUTE[] pTemplate = {new CK_ATTRIBUTE(), new CK_ATTRIBUTE()};
                pTemplate[0].type = CKA_CLASS;
                pTemplate[0].pValue = CKO_CERTIFICATE;
                pTemplate[1].type = CKA_ID;
                pTemplate[1].pValue = id.get(i);

                LOG.debug("C_FindObjectsInit");
                p11.C_FindObjectsInit(hSession, pTemplate);
                LOG.debug("C_FindObjects");
                long[] certificates = p11.C_FindObjects(hSession, 1000L);
                LOG.debug("C_FindObjectsFinal");
                p11.C_FindObjectsFinal(hSession);

                // No certificate with this ID, so the key at the same index is destroyed.
                if (certificates == null || certificates.length == 0) {
                    LOG.debug("C_DestroyObject");
                    p11.C_DestroyObject(hSession, handle.get(i));
                    out++;
                }
            }

            // Keys without an ID are destroyed without any certificate check, after those with
            // IDs.
            for (long h : _handle) {
                LOG.debug("C_DestroyObject publicKeysNoCKA");
                p11.C_DestroyObject(hSession, h);
                out++;
            }

        } catch (PKCS11Exception e) {
            LOG.error("Exception:", e);
            return -1;
        }

        LOG.debug("FIN loadPublicKeys: " + out);
        return out;
    }

    /**
     * Same procedure as loadPublicKeys applied to private keys: keys with no ID, or with an ID no
     * certificate shares, are destroyed. Returns the count, or -1 at the first PKCS11Exception
     * with earlier deletions kept.
     */
    public int loadPrivateKeys(long hSession) {
        LOG.debug("INICIO loadPrivateKeys");

        int out = 0;
        ArrayList<byte[]> id = new ArrayList<>();
        ArrayList<Long> handle = new ArrayList<Long>();
        ArrayList<Long> _handle = new ArrayList<Long>();

        CK_ATTRIBUTE[] AttrsCert = new CK_ATTRIBUTE[1];
        CK_ATTRIBUTE Attr = new CK_ATTRIBUTE();
        Attr.type = CKA_CLASS;
        Attr.pValue = CKO_PRIVATE_KEY;
        AttrsCert[0] = Attr;
        try {
            LOG.debug("C_FindObjectsInit");
            p11.C_FindObjectsInit(hSession, AttrsCert);
            LOG.debug("C_FindObjects");
            long[] privateKeys = p11.C_FindObjects(hSession, 1000L);
            LOG.debug("C_FindObjectsFinal");
            p11.C_FindObjectsFinal(hSession);

            // Same split as in loadPublicKeys. Private keys with an ID go to id and handle, and
            // keys without one go to _handle. The ID is read here, not through getID, so that a
            // failed read ends the run instead of counting as a key without an ID.
            for (long hObject : privateKeys) {
                CK_ATTRIBUTE[] pTemplate = {new CK_ATTRIBUTE(), new CK_ATTRIBUTE()};
                pTemplate[0].type = CKA_CLASS;
                pTemplate[0].pValue = CKO_PUBLIC_KEY;
                pTemplate[1].type = CKA_ID;
                LOG.debug("C_GetAttributeValue CKA_ID");
                CK_ATTRIBUTE[] idRead = {pTemplate[1]};
                p11.C_GetAttributeValue(hSession, hObject, idRead);
                pTemplate[1].pValue = idRead[0].pValue;
                if (pTemplate[1].pValue != null) {
                    id.add((byte[]) pTemplate[1].pValue);
                    handle.add(hObject);
                } else
                    _handle.add(hObject);
            }

            // se eliminan las claves privadas sin certificado con el mismo CKA_ID
            for (int i = 0; i < id.size(); i++) {
                // Looks for a certificate with the same CKA_ID; an empty result destroys the
                // private key at index i.
                CK_ATTRIBUTE[] pTemplate = {new CK_ATTRIBUTE(), new CK_ATTRIBUTE()};
                pTemplate[0].type = CKA_CLASS;
                pTemplate[0].pValue = CKO_CERTIFICATE;
                pTemplate[1].type = CKA_ID;
                pTemplate[1].pValue = id.get(i);

                LOG.debug("C_FindObjectsInit");
                p11.C_FindObjectsInit(hSession, pTemplate);
                LOG.debug("C_FindObjects");
                long[] certificates = p11.C_FindObjects(hSession, 1000L);
                LOG.debug("C_FindObjectsFinal");
                p11.C_FindObjectsFinal(hSession);

                if (certificates == null || certificates.length == 0) {
                    LOG.debug("C_DestroyObject");
                    p11.C_DestroyObject(hSession, handle.get(i));
                    out++;
                }
            }

            // Private keys without an ID are destroyed unconditionally, after the ID check loop.
            for (long h : _handle) {
                LOG.debug("C_DestroyObject privateKeysNoCKA");
                p11.C_DestroyObject(hSession, h);
                out++;
            }

        } catch (PKCS11Exception e) {
            LOG.error("Exception:", e);
            // Deletions that happened before the exception are not undone.
            return -1;
        }

        LOG.debug("FIN loadPrivateKeys: " + out);
        return out;
    }

    /**
     * Destroys up to 1000 objects of each class in this order: certificates, private keys, public
     * keys and data objects, each class found and finalised before its deletions. The first
     * PKCS11Exception stops all remaining deletions, and it is only logged, so the caller cannot
     * tell whether everything was removed.
     */
    public void deleteAllObjects(long hSession) {
        LOG.debug("INICIO deleteAllObjects");

        CK_ATTRIBUTE[] AttrsCert = new CK_ATTRIBUTE[1];
        CK_ATTRIBUTE Attr = new CK_ATTRIBUTE();
        Attr.type = CKA_CLASS;
        Attr.pValue = CKO_CERTIFICATE;
        AttrsCert[0] = Attr;
        try {
            LOG.debug("C_FindObjectsInit");
            p11.C_FindObjectsInit(hSession, AttrsCert);
            LOG.debug("C_FindObjects");
            long[] certificates = p11.C_FindObjects(hSession, 1000L);
            LOG.debug("C_FindObjectsFinal");
            p11.C_FindObjectsFinal(hSession);

            for (long hObject : certificates) {
                LOG.debug("C_DestroyObject");
                p11.C_DestroyObject(hSession, hObject);
            }
            // The same attribute object is reused, with only its value changed; storing it into
            // the array again has no effect because it is already there.
            Attr.pValue = CKO_PRIVATE_KEY;
            AttrsCert[0] = Attr;
            LOG.debug("C_FindObjectsInit");
            p11.C_FindObjectsInit(hSession, AttrsCert);
            LOG.debug("C_FindObjects");
            long[] privateKeys = p11.C_FindObjects(hSession, 1000L);
            LOG.debug("C_FindObjectsFinal");
            p11.C_FindObjectsFinal(hSession);

            for (long hObject : privateKeys) {
                LOG.debug("C_DestroyObject");
                p11.C_DestroyObject(hSession, hObject);

            }
            Attr.pValue = CKO_PUBLIC_KEY;
            AttrsCert[0] = Attr;
            LOG.debug("C_FindObjectsInit");
            p11.C_FindObjectsInit(hSession, AttrsCert);
            LOG.debug("C_FindObjects");
            long[] publicKeys = p11.C_FindObjects(hSession, 1000L);
            LOG.debug("C_FindObjectsFinal");
            p11.C_FindObjectsFinal(hSession);

            for (long hObject : publicKeys) {
                LOG.debug("C_DestroyObject");
                p11.C_DestroyObject(hSession, hObject);
            }

            Attr.pValue = CKO_DATA;
            AttrsCert[0] = Attr;
            LOG.debug("C_FindObjectsInit");
            p11.C_FindObjectsInit(hSession, AttrsCert);
            LOG.debug("C_FindObjects");
            long[] datas = p11.C_FindObjects(hSession, 1000L);
            LOG.debug("C_FindObjectsFinal");
            p11.C_FindObjectsFinal(hSession);

            for (long hObject : datas) {
                LOG.debug("C_DestroyObject");
                p11.C_DestroyObject(hSession, hObject);
            }
        } catch (PKCS11Exception e) {
            // Objects destroyed before the exception stay destroyed; the remaining classes are
            // left untouched.
            LOG.error("Exception:", e);
        }
        LOG.debug("FIN deleteAllObjects");
    }

    /**
     * Returns the certificates that have a public key with the same CKA_ID, parsed as X.509, and
     * records their handles in hObjects in the same order. A certificate whose ID read fails or is
     * null, or which has no matching public key, is skipped. Any PKCS11Exception or parse failure
     * returns null, leaving the lists filled only up to that point.
     */
    public X509Certificate[] getCertificates(long hSession) {
        LOG.debug("INICIO getCertificates");

        // All three lists are replaced, including the reader names that openSession recorded.
        certificateList = new ArrayList<>();
        hObjects = new ArrayList<>();
        lectores = new ArrayList<>();


        CK_ATTRIBUTE[] AttrsCert = new CK_ATTRIBUTE[1];
        CK_ATTRIBUTE Attr = new CK_ATTRIBUTE();
        Attr.type = CKA_CLASS;
        Attr.pValue = CKO_CERTIFICATE;
        AttrsCert[0] = Attr;
        try {
            LOG.debug("C_FindObjectsInit");
            p11.C_FindObjectsInit(hSession, AttrsCert);
            LOG.debug("C_FindObjects");
            long[] hcertificados = p11.C_FindObjects(hSession, 1000L);
            LOG.debug("C_FindObjectsFinal");
            p11.C_FindObjectsFinal(hSession);

            // Recuperamos los certificados: uno para cada clave
            for (long hcertificado1 : hcertificados) {
                // Recuperamos el ID del certificado y buscamos su clave pública
                CK_ATTRIBUTE[] template = {new CK_ATTRIBUTE(), new CK_ATTRIBUTE()};
                template[0].type = CKA_CLASS;
                template[0].pValue = CKO_PUBLIC_KEY;
                template[1].type = CKA_ID;
                // getID returns null on a failed read instead of throwing, so such a certificate
                // is skipped and the loop goes on.
                template[1].pValue = getID(hSession, hcertificado1);
                if (template[1].pValue != null) {
                    LOG.debug("C_FindObjectsInit");
                    // The outer certificate search is already finalised, so this nested search for
                    // a public key with the same ID can start.
                    p11.C_FindObjectsInit(hSession, template);
                    LOG.debug("C_FindObjects");
                    long[] pPublicKey = p11.C_FindObjects(hSession, 1000L);
                    LOG.debug("C_FindObjectsFinal");
                    p11.C_FindObjectsFinal(hSession);
                    // A certificate whose ID matches no public key is left out of both lists.
                    if (pPublicKey.length > 0) {
                        // A parse failure here throws CertificateException, which ends the whole
                        // method with null.
                        certificateList.add(loadCertificate(hSession, hcertificado1));
                        hObjects.add(hcertificado1);
                    }
                }
            }

        } catch (PKCS11Exception | CertificateException e) {
            // The partial certificateList and hObjects are not cleared, so they can hold entries
            // that the caller never received.
            LOG.error("Exception:", e);
            return null;
        }

        X509Certificate[] certificates = certificatesToArray();

        LOG.debug("FIN getCertificates");
        return certificates;
    }

    /**
     * Performs the same steps as getCertificates, with the same list resets, including lectores,
     * and the same null on failure; only the log text differs.
     */
    public X509Certificate[] getCertificatesLogout(long hSession) {
        LOG.debug("INICIO getCertificatesLogout");

        certificateList = new ArrayList<>();
        hObjects = new ArrayList<>();
        lectores = new ArrayList<>();


        CK_ATTRIBUTE[] AttrsCert = new CK_ATTRIBUTE[1];
        CK_ATTRIBUTE Attr = new CK_ATTRIBUTE();
        Attr.type = CKA_CLASS;
        Attr.pValue = CKO_CERTIFICATE;
        AttrsCert[0] = Attr;
        try {
            LOG.debug("C_FindObjectsInit");
            p11.C_FindObjectsInit(hSession, AttrsCert);
            LOG.debug("C_FindObjects");
            long[] hcertificados = p11.C_FindObjects(hSession, 1000L);
            LOG.debug("C_FindObjectsFinal");
            p11.C_FindObjectsFinal(hSession);

            // Recuperamos los certificados: uno para cada clave
            for (long hcertificado1 : hcertificados) {
                // Recuperamos el ID del certificado y buscamos su clave pública
                CK_ATTRIBUTE[] template = {new CK_ATTRIBUTE(), new CK_ATTRIBUTE()};
                template[0].type = CKA_CLASS;
                template[0].pValue = CKO_PUBLIC_KEY;
                template[1].type = CKA_ID;
                template[1].pValue = getID(hSession, hcertificado1);
                if (template[1].pValue != null) {
                    LOG.debug("C_FindObjectsInit");
                    p11.C_FindObjectsInit(hSession, template);
                    LOG.debug("C_FindObjects");
                    long[] pPublicKey = p11.C_FindObjects(hSession, 1000L);
                    LOG.debug("C_FindObjectsFinal");
                    p11.C_FindObjectsFinal(hSession);
                    if (pPublicKey.length > 0) {
                        certificateList.add(loadCertificate(hSession, hcertificado1));
                        hObjects.add(hcertificado1);
                    }
                }
            }

        } catch (PKCS11Exception | CertificateException e) {
            LOG.error("Exception:", e);
            return null;
        }

        X509Certificate[] certificates = certificatesToArray();

        LOG.debug("FIN getCertificatesLogout");
        return certificates;
    }

    /**
     * Returns true when no certificate with the given CKA_ID is found. A failed search is only
     * logged, so it also returns true.
     */
    public boolean isNewCertificate(long hSession, byte[] id) {
        LOG.debug("INICIO isNewCertificate");


        CK_ATTRIBUTE[] pTemplate = {new CK_ATTRIBUTE(), new CK_ATTRIBUTE()};
        CK_ATTRIBUTE classTemplate = new CK_ATTRIBUTE();
        classTemplate.type = CKA_CLASS;
        classTemplate.pValue = CKO_CERTIFICATE;
        pTemplate[0] = classTemplate;
        CK_ATTRIBUTE idTemplate = new CK_ATTRIBUTE();
        idTemplate.type = CKA_ID;
        idTemplate.pValue = id;
        pTemplate[1] = idTemplate;

        boolean isNewCert = true;
        try {
            LOG.debug("C_FindObjectsInit");
            p11.C_FindObjectsInit(hSession, pTemplate);
            LOG.debug("C_FindObjects");
            long[] pPublicKey = p11.C_FindObjects(hSession, 1000L);
            LOG.debug("C_FindObjectsFinal");
            p11.C_FindObjectsFinal(hSession);
            // One matching certificate is enough to return false.
            if (pPublicKey.length > 0) {
                isNewCert = false;
            }
        } catch (PKCS11Exception e) {
            LOG.error("Exception:", e);
        }
        LOG.debug("FIN isNewCertificate");

        return isNewCert;
    }

    /**
     * Creates a persistent X.509 certificate object (CKA_TOKEN true) from the given values, passed
     * to the token unchanged. Returns the new handle, or -1 when creation throws any exception.
     */
    public long makeCertificate(long hSession, String label, byte[] id, byte[] certificate, byte[] subject, byte[] issuer, byte[] serialNumber) {
        LOG.debug("INICIO makeCertificate");

        CK_ATTRIBUTE classTemplate = new CK_ATTRIBUTE();
        classTemplate.type = CKA_CLASS;
        classTemplate.pValue = CKO_CERTIFICATE;

        CK_ATTRIBUTE typeTemplate = new CK_ATTRIBUTE();
        typeTemplate.type = CKA_CERTIFICATE_TYPE;
        typeTemplate.pValue = CKC_X_509;

        CK_ATTRIBUTE labelTemplate = new CK_ATTRIBUTE();
        labelTemplate.type = CKA_LABEL;
        // The label is set as a String; the other values are byte arrays.
        labelTemplate.pValue = label;

        CK_ATTRIBUTE idTemplate = new CK_ATTRIBUTE();
        idTemplate.type = CKA_ID;
        idTemplate.pValue = id;

        // Nine attributes: class, token flag, label, certificate type, subject, ID, issuer, serial
        // number and value; each slot of the array is filled below.
        CK_ATTRIBUTE[] AttrsCert = new CK_ATTRIBUTE[9];
        AttrsCert[0] = classTemplate;
        AttrsCert[1] = new CK_ATTRIBUTE(CKA_TOKEN, true);
        AttrsCert[2] = labelTemplate;
        AttrsCert[3] = typeTemplate;
        AttrsCert[4] = new CK_ATTRIBUTE(CKA_SUBJECT, subject);
        AttrsCert[5] = idTemplate;
        AttrsCert[6] = new CK_ATTRIBUTE(CKA_ISSUER, issuer);
        AttrsCert[7] = new CK_ATTRIBUTE(CKA_SERIAL_NUMBER, serialNumber);
        AttrsCert[8] = new CK_ATTRIBUTE(CKA_VALUE, certificate);

        try {
            LOG.debug("C_CreateObject");
            // The handle is returned as the token gave it, so a handle of 0 also comes back as 0.
            long create = p11.C_CreateObject(hSession, AttrsCert);
            if (0 == create) {
                return 0L;
            }
            return create;
        } catch (Exception e) {
            LOG.error("Exception:", e);
            return -1L;
        } finally {
            LOG.debug("FIN makeCertificate");
        }

    }

    /**
     * Creates a persistent RSA public key object with label, ID, subject, modulus and public
     * exponent. Returns the new handle, or -1 when creation throws any exception.
     */
    public long makePublicKey(long hSession, String label, byte[] id, byte[] subject, byte[] modulus, byte[] publicExp) {
        LOG.debug("INICIO makePublicKey");

        CK_ATTRIBUTE classTemplate = new CK_ATTRIBUTE();
        classTemplate.type = CKA_CLASS;
        classTemplate.pValue = CKO_PUBLIC_KEY;

        CK_ATTRIBUTE typeTemplate = new CK_ATTRIBUTE();
        typeTemplate.type = CKA_KEY_TYPE;
        typeTemplate.pValue = CKK_RSA;

        CK_ATTRIBUTE labelTemplate = new CK_ATTRIBUTE();
        labelTemplate.type = CKA_LABEL;
        labelTemplate.pValue = label;

        CK_ATTRIBUTE idTemplate = new CK_ATTRIBUTE();
        idTemplate.type = CKA_ID;
        idTemplate.pValue = id;


        CK_ATTRIBUTE[] AttrsCert = new CK_ATTRIBUTE[8];
        AttrsCert[0] = classTemplate;
        AttrsCert[1] = new CK_ATTRIBUTE(CKA_TOKEN, true);
        AttrsCert[2] = labelTemplate;
        AttrsCert[3] = typeTemplate;
        AttrsCert[4] = idTemplate;
        AttrsCert[5] = new CK_ATTRIBUTE(CKA_SUBJECT, subject);
        // A modulus whose length is not a multiple of 64 loses its first byte, whatever that byte
        // is: 257 bytes (a leading 0x00 and 256 bytes) become 256; 256 is kept. A null modulus
        // throws NullPointerException here, outside the try.
        if (modulus.length % 64 != 0)
            modulus = Arrays.copyOfRange(modulus, 1, modulus.length);
        AttrsCert[6] = new CK_ATTRIBUTE(CKA_MODULUS, modulus);
        AttrsCert[7] = new CK_ATTRIBUTE(CKA_PUBLIC_EXPONENT, publicExp);

        try {
            LOG.debug("C_CreateObject");
            long create = p11.C_CreateObject(hSession, AttrsCert);
            if (0 == create) {
                return 0L;
            }
            return create;
        } catch (Exception e) {
            LOG.error("Exception:", e);
            return -1L;
        } finally {
            LOG.debug("FIN makePublicKey");
        }

    }

    /**
     * Creates a persistent RSA private key object from its modulus, exponents and CRT components,
     * with sixteen attributes. Returns the new handle, or -1 when creation throws any exception.
     */
    public long makePrivateKey(long hSession, String label, byte[] id, byte[] subject, byte[] modulus, byte[] publicExponent, byte[] privateExponent,
                               byte[] prime1, byte[] prime2, byte[] exponent1, byte[] exponent2, byte[] coefficient) {
        LOG.debug("INICIO makePrivateKey");

        CK_ATTRIBUTE classTemplate = new CK_ATTRIBUTE();
        classTemplate.type = CKA_CLASS;
        classTemplate.pValue = CKO_PRIVATE_KEY;

        CK_ATTRIBUTE typeTemplate = new CK_ATTRIBUTE();
        typeTemplate.type = CKA_KEY_TYPE;
        typeTemplate.pValue = CKK_RSA;

        CK_ATTRIBUTE labelTemplate = new CK_ATTRIBUTE();
        labelTemplate.type = CKA_LABEL;
        labelTemplate.pValue = label;

        CK_ATTRIBUTE idTemplate = new CK_ATTRIBUTE();
        idTemplate.type = CKA_ID;
        idTemplate.pValue = id;


        CK_ATTRIBUTE[] AttrsCert = new CK_ATTRIBUTE[16];
        AttrsCert[0] = classTemplate;
        AttrsCert[1] = new CK_ATTRIBUTE(CKA_TOKEN, true);
        // The key is created with CKA_PRIVATE and CKA_SENSITIVE set to true, in addition to the
        // token flag.
        AttrsCert[2] = new CK_ATTRIBUTE(CKA_PRIVATE, true);
        AttrsCert[3] = labelTemplate;
        AttrsCert[4] = typeTemplate;
        AttrsCert[5] = idTemplate;
        AttrsCert[6] = new CK_ATTRIBUTE(CKA_SUBJECT, subject);
        AttrsCert[7] = new CK_ATTRIBUTE(CKA_SENSITIVE, true);
        // Same modulus rule as makePublicKey: the first byte is dropped when the length is not a
        // multiple of 64, without checking that it is zero.
        if (modulus.length % 64 != 0)
            modulus = Arrays.copyOfRange(modulus, 1, modulus.length);
        AttrsCert[8] = new CK_ATTRIBUTE(CKA_MODULUS, modulus);
        AttrsCert[9] = new CK_ATTRIBUTE(CKA_PUBLIC_EXPONENT, publicExponent);
        // Each CRT component below is trimmed on its own by the same rule, and only of a leading
        // sign byte 0x00. A 129-byte prime becomes 128 bytes; a 127-byte one is kept whole. The
        // public exponent is never trimmed. Any null component throws NullPointerException
        // before the try block.
        if (privateExponent.length % 64 != 0 && privateExponent[0] == 0)
            privateExponent = Arrays.copyOfRange(privateExponent, 1, privateExponent.length);
        AttrsCert[10] = new CK_ATTRIBUTE(CKA_PRIVATE_EXPONENT, privateExponent);
        if (prime1.length % 64 != 0 && prime1[0] == 0)
            prime1 = Arrays.copyOfRange(prime1, 1, prime1.length);
        AttrsCert[11] = new CK_ATTRIBUTE(CKA_PRIME_1, prime1);
        if (prime2.length % 64 != 0 && prime2[0] == 0)
            prime2 = Arrays.copyOfRange(prime2, 1, prime2.length);
        AttrsCert[12] = new CK_ATTRIBUTE(CKA_PRIME_2, prime2);
        if (exponent1.length % 64 != 0 && exponent1[0] == 0)
            exponent1 = Arrays.copyOfRange(exponent1, 1, exponent1.length);
        AttrsCert[13] = new CK_ATTRIBUTE(CKA_EXPONENT_1, exponent1);
        if (exponent2.length % 64 != 0 && exponent2[0] == 0)
            exponent2 = Arrays.copyOfRange(exponent2, 1, exponent2.length);
        AttrsCert[14] = new CK_ATTRIBUTE(CKA_EXPONENT_2, exponent2);
        if (coefficient.length % 64 != 0 && coefficient[0] == 0)
            coefficient = Arrays.copyOfRange(coefficient, 1, coefficient.length);
        AttrsCert[15] = new CK_ATTRIBUTE(CKA_COEFFICIENT, coefficient);

        try {
            LOG.debug("C_CreateObject");
            long create = p11.C_CreateObject(hSession, AttrsCert);
            if (0 == create) {
                return 0L;
            }
            return create;
        } catch (Exception e) {
            LOG.error("Exception:", e);
            return -1L;
        } finally {
            LOG.debug("FIN makePrivateKey");
        }
    }

    // relanza la excepción sin declararla
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so callers need no throws clause.
        // The cast is unchecked and erased at run time, so the original checked exception is
        // thrown unchanged. The declared return type lets callers write throw rethrow(e), so the
        // compiler sees that the path ends there.
        throw (T) thrown;
    }
}
