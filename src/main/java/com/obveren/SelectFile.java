/*
 * Shows a small window where the user picks a PKCS#12 file, unlocks it with a password and copies
 * its first certificate and the matching private and public keys onto a PKCS#11 token through
 * PKCS11Helper. examineFile runs the file chooser and enables Next. processKeystore loads the
 * store on the event thread, hides this window behind a ResultsFrame and starts a SwingWorker. The
 * worker derives the object ID and key material, checks the library version, picks a session, logs
 * in and calls importP12Certificate. These steps share their data through instance fields rather
 * than parameters, so they must run in that order, and closeWindow hands control back to the
 * parent frame.
 */
package com.obveren;

import com.obveren.pkcs11helper.PKCS11Helper;
import com.obveren.pkcs11helper.ResultsFrame;
import com.obveren.pkcs11helper.Utilities;
import com.obveren.pkcs11helper.WaitDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECPoint;

import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * Holds the state of one import. Each press of Next reloads the keystore and overwrites the key,
 * certificate, ID and session fields that the worker and importP12Certificate read.
 */
public class SelectFile extends JFrame {

    static Logger log = LogManager.getLogger(SelectFile.class.getName());

    private ResourceBundle bundle;
    private JFrame mainFrame;

    /**
     * Passed as the second argument of results.setEnableButton. processKeystore resets it to true,
     * a successful import is the only path that clears it, and a null worker result sets it back
     * to true.
     */
    private boolean back = true;
    /**
     * Password taken from Utilities.passP12. It unlocks the file and is used again in the worker
     * to recover the private key, so the key must share the store's password.
     */
    private KeyStore.PasswordProtection passwordProtection;
    private ResultsFrame results;

    /**
     * Created anew on every run of processKeystore, and a null value makes the worker report the
     * library error message.
     */
    private PKCS11Helper pk11h;
    /**
     * Absolute path of the chosen file, null until the chooser returns one. It also sets the
     * directory where the chooser opens next time.
     */
    private String selectedFile = null;
    private String keyAlias = "";
    private Key key;
    private X509Certificate cert;
    /**
     * Aliases of the loaded store. The worker only ever takes the first one.
     */
    private Enumeration aliases;
    private KeyStore keystore;

    /**
     * Token session handle taken from session. It is -1 when the user dismisses the reader choice.
     */
    private long se;
    /**
     * ID given to all three objects created on the token, so the certificate and both keys share
     * it. isNewCertificate also checks it before anything is written: it is the SHA-1 of the RSA
     * modulus, or the bytes of the EC point's text form.
     */
    private byte[] newObjectID;

    private ArrayList<Long> session;

    private final Font font = new Font("SansSerif", Font.BOLD, 11);

    /**
     * A non-null value selects the EC branches in importP12Certificate. Only the EC path of the
     * worker sets it, from the curve parameters in the public key; processKeystore clears it.
     */
    private byte[] ecparamsOID = null;
    /**
     * Public EC point in uncompressed encoding, passed to makeECPublicKey.
     */
    private byte[] pubPoint;
    /**
     * Raw private EC value taken from the PKCS#8 encoding, passed to makeECPrivateKey.
     */
    private byte[] privk;

    /**
     * Handles or results of the certificate, private key and public key creation, in that order.
     * Index 0 equal to -2 makes the worker report the memory message.
     */
    private long[] resultImport = new long[3];

    private javax.swing.JButton buttonBack;
    private javax.swing.JButton buttonCancel;
    private javax.swing.JButton buttonExamine;
    private javax.swing.JButton buttonNext;
    private javax.swing.JFileChooser jFileChooser1;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JSeparator jSeparator2;
    private javax.swing.JLabel labelFileName;
    private javax.swing.JLabel labelVersion;
    private javax.swing.JLabel labelWelcome;
    private javax.swing.JTextField textFieldSelectedFile;

    /** Constructor */
    SelectFile() {

        // Builds the components before any layout, because the GroupLayout code below refers to
        // every one of them.
        jFileChooser1 = new javax.swing.JFileChooser();
        jPanel1 = new javax.swing.JPanel();
        labelWelcome = new javax.swing.JLabel();
        labelVersion = new javax.swing.JLabel();
        jSeparator1 = new javax.swing.JSeparator();
        jPanel3 = new javax.swing.JPanel();
        buttonBack = new javax.swing.JButton();
        buttonNext = new javax.swing.JButton();
        buttonCancel = new javax.swing.JButton();
        jSeparator2 = new javax.swing.JSeparator();
        jPanel2 = new javax.swing.JPanel();
        labelFileName = new javax.swing.JLabel();
        textFieldSelectedFile = new javax.swing.JTextField();
        buttonExamine = new javax.swing.JButton();

        // Limits the chooser listing through CertFileFilter.
        jFileChooser1.setFileFilter(new CertFileFilter());

        // The end of the constructor replaces this with DO_NOTHING_ON_CLOSE and a listener, so
        // closing the window returns to the parent instead of exiting.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        labelWelcome.setFont(new java.awt.Font("SansSerif", Font.BOLD, 12));
        // Every visible text comes from the same bundle, so each label can be translated without
        // changing this code.
        labelWelcome.setText(ResourceBundle.getBundle("com/obveren/Bundle").getString("MainFrame.jLabel1.text")); // NOI18N
        labelWelcome.setToolTipText(ResourceBundle.getBundle("com/obveren/Bundle").getString("MainFrame.jLabel1.toolTipText")); // NOI18N
        labelWelcome.setFocusable(false);

        labelVersion.setFont(new java.awt.Font("SansSerif", Font.PLAIN, 12));
        labelVersion.setText(ResourceBundle.getBundle("com/obveren/Bundle").getString("MainFrame.jLabel2.text")); // NOI18N
        labelVersion.setToolTipText(ResourceBundle.getBundle("com/obveren/Bundle").getString("MainFrame.jLabel2.toolTipText")); // NOI18N
        labelVersion.setFocusable(false);

        // Top panel: welcome and version labels stacked above a separator 10 pixels high.
        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(jSeparator1)
                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                                        .addComponent(labelVersion, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(labelWelcome, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(labelWelcome)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(labelVersion)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(jSeparator1, javax.swing.GroupLayout.PREFERRED_SIZE, 10, javax.swing.GroupLayout.PREFERRED_SIZE))
        );

        buttonBack.setFont(new java.awt.Font("SansSerif", Font.BOLD, 11));
        buttonBack.setText(ResourceBundle.getBundle("com/obveren/Bundle").getString("MainFrame.jButton4.text")); // NOI18N
        // Back stays disabled here. Its handlers are still wired, so enabling it later makes it
        // behave like Cancel.
        buttonBack.setEnabled(false);
        buttonBack.setFocusable(false);
        // A mouse listener only reacts to clicks, and hears them on a disabled button too. Enter
        // on a focused button is handled by the key listener added further down.
        buttonBack.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                if (buttonBack.isEnabled()) {
                    closeWindow();
                }
            }
        });

        buttonNext.setFont(new java.awt.Font("SansSerif", Font.BOLD, 11));
        buttonNext.setText(ResourceBundle.getBundle("com/obveren/Bundle").getString("MainFrame.jButton3.text")); // NOI18N
        // Next starts processKeystore, which needs selectedFile to be set. That is why the button
        // stays disabled until examineFile succeeds; a mouse listener still hears clicks on a
        // disabled button, so the click counts only when it is enabled.
        buttonNext.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                if (buttonNext.isEnabled()) {
                    processKeystore();
                }
            }
        });

        buttonCancel.setFont(new java.awt.Font("SansSerif", Font.BOLD, 11));
        buttonCancel.setText(ResourceBundle.getBundle("com/obveren/Bundle").getString("MainFrame.jButton2.text")); // NOI18N
        buttonCancel.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                closeWindow();
            }
        });

        // Bottom panel: Back, Next and Cancel aligned right on one baseline below a separator.
        javax.swing.GroupLayout jPanel3Layout = new javax.swing.GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
                jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(jSeparator2, javax.swing.GroupLayout.Alignment.TRAILING)
                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel3Layout.createSequentialGroup()
                                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(buttonBack)
                                .addGap(2, 2, 2)
                                .addComponent(buttonNext)
                                .addGap(18, 18, 18)
                                .addComponent(buttonCancel)
                                .addGap(26, 26, 26))
        );
        jPanel3Layout.setVerticalGroup(
                jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel3Layout.createSequentialGroup()
                                .addComponent(jSeparator2, javax.swing.GroupLayout.PREFERRED_SIZE, 10, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addGap(1, 1, 1)
                                .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(buttonCancel)
                                        .addComponent(buttonNext)
                                        .addComponent(buttonBack))
                                .addGap(0, 12, Short.MAX_VALUE))
        );

        labelFileName.setFont(new java.awt.Font("SansSerif", Font.PLAIN, 12));
        labelFileName.setText(ResourceBundle.getBundle("com/obveren/Bundle").getString("SelectFile.labelFileName.text")); // NOI18N
        labelFileName.setFocusable(false);

        // The path field is read-only and unfocusable, so the only way to change selectedFile is
        // through the chooser.
        textFieldSelectedFile.setEditable(false);
        textFieldSelectedFile.setFocusable(false);

        buttonExamine.setFont(new java.awt.Font("SansSerif", Font.BOLD, 11));
        buttonExamine.setText(ResourceBundle.getBundle("com/obveren/Bundle").getString("SelectFile.buttonExamine.text")); // NOI18N
        buttonExamine.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                examineFile();
            }
        });

        // Middle panel: label, path field 489 pixels wide and the Examine button, in one column.
        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
                jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addComponent(buttonExamine)
                                        .addComponent(textFieldSelectedFile, javax.swing.GroupLayout.PREFERRED_SIZE, 489, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(labelFileName, javax.swing.GroupLayout.PREFERRED_SIZE, 489, javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addGap(26, 26, 26))
        );
        jPanel2Layout.setVerticalGroup(
                jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel2Layout.createSequentialGroup()
                                .addComponent(labelFileName)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(textFieldSelectedFile, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addGap(18, 18, 18)
                                .addComponent(buttonExamine)
                                .addGap(0, 10, Short.MAX_VALUE))
        );

        // Stacks the three panels vertically, each at its preferred height and full width.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(jPanel3, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jPanel2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jPanel2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(jPanel3, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addGap(2, 2, 2))
        );

        // pack sizes the frame from the layouts above, and setResizable then fixes that size.
        pack();

        setResizable(false);

        // The icon is loaded from the classpath, and getResource returns null if the resource is
        // missing.
        setIconImage(new ImageIcon(getClass().getResource("/Resources/fnmtNegro.png")).getImage());

        buttonNext.setEnabled(false);
        // Replaces the version label text set earlier with the text for this window.
        labelVersion.setText(ResourceBundle.getBundle("com/obveren/Bundle").getString("SelectFile.jLabel2.text"));  // NOI18N

        textFieldSelectedFile.setText(selectedFile);
        // Enter first triggers Examine. examineFile moves the default button to Next once a file
        // is chosen.
        getRootPane().setDefaultButton(buttonExamine);

        this.bundle = ResourceBundle.getBundle("com/obveren/Bundle");

        // Enter on a focused button repeats that button's click action. Escape closes the window
        // from any source that has this listener, whichever button has focus.
        KeyAdapter keyListener = new KeyAdapter() {
            public final void keyPressed(KeyEvent e) {
                if (e.getSource() == buttonNext && e.getKeyCode() == KeyEvent.VK_ENTER) {
                    processKeystore();
                } else if (e.getSource() == buttonExamine && e.getKeyCode() == KeyEvent.VK_ENTER) {
                    examineFile();
                } else if ((e.getSource() == buttonBack && e.getKeyCode() == KeyEvent.VK_ENTER) || e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    closeWindow();
                } else if (e.getSource() == buttonCancel && e.getKeyCode() == KeyEvent.VK_ENTER) {
                    closeWindow();
                }
            }
        };

        // The same listener is added to the frame and to each button, because key events go to the
        // focused component.
        this.addKeyListener(keyListener);
        buttonNext.addKeyListener(keyListener);
        buttonExamine.addKeyListener(keyListener);
        buttonBack.addKeyListener(keyListener);
        buttonCancel.addKeyListener(keyListener);

        // Overrides the earlier EXIT_ON_CLOSE so that the close box goes through closeWindow and
        // shows the parent again.
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        this.addWindowListener(new WindowAdapter() {
            public final void windowClosing(WindowEvent e) {
                closeWindow();
            }
        });

        // Registers the provider that the "BC" keystore fallback in processKeystore looks up by
        // name. It runs on every construction.
        java.security.Security.addProvider(
                new BouncyCastleProvider()
        );
    }

    /**
     * Constructor
     *
     * @param jFrame main JFrame
     */
    SelectFile(JFrame jFrame) {

        // Builds and lays out the window before the parent is stored and used for positioning.
        this();

        // Required by closeWindow, which shows this frame again, and by the worker's done, which
        // casts it to MainGestor to refresh its list.
        mainFrame = jFrame;

        setLocationRelativeTo(jFrame);
    }

    //setFontRecursive:	 Set the specified font for all components and childs
    //param:	 components: components to modify the font
    private void setFontRecursive(Component[] components) {

        // Depth-first: a container's children get the font before the container itself, so every
        // nested part of the chooser is reached.
        for (Component component : components) {
            if (component instanceof Container) {
                setFontRecursive(((Container) component).getComponents());
            }
            // Any exception from setFont is ignored so that one component cannot stop the walk.
            try {
                component.setFont(font);
            } catch (Exception ignored) {
            }
        }
    }

    //chooseFile: Open a JFileChooser dialog for open the file
    //param:	 component: reference to the component to execute the dialog
    private String chooseFile(final Component component) {

        // The font is applied again before each display, so chooser parts rebuilt since the last
        // call also get it.
        setFontRecursive(jFileChooser1.getComponents());
        jFileChooser1.setDialogTitle(this.bundle.getString("SelectFile.jLabel2.text"));
        jFileChooser1.setFileSelectionMode(JFileChooser.FILES_ONLY);

        // Opens the chooser near the last chosen file. When given a file rather than a directory,
        // JFileChooser uses that file's parent.
        if (selectedFile != null) {
            jFileChooser1.setCurrentDirectory(new File(selectedFile));
        }
        // Blocks until the modal dialog closes. Only an approved choice replaces the path.
        if (jFileChooser1.showOpenDialog(component) == JFileChooser.APPROVE_OPTION) {
            // Select the file
            return jFileChooser1.getSelectedFile().getAbsolutePath();
        }
        // A cancelled dialog returns the previous choice, which is null if nothing was ever
        // chosen.
        return selectedFile;
    }

    /**
     * importP12Certificate:
     *
     * @return true if the certificate and its keys were created on the token
     */
    private boolean importP12Certificate() {

        log.debug("INICIO importP12Certificate");
        String label;
        // The token label comes from the subject DN. CN is tried first, then OU, O and C, and the
        // whole DN is used when none of them can be extracted.
        String dn = cert.getSubjectDN().getName();

        label = Utilities.extraerString(dn, "CN=", ",", true);
        if (label == null) {
            label = Utilities.extraerString(dn, "OU=", ",", true);
            if (label == null) {
                label = Utilities.extraerString(dn, "O=", ",", true);
                if (label == null) {
                    label = Utilities.extraerString(dn, "C=", ",", true);
                }
            }
        }
        if (label == null) {
            label = dn;
        }

        try {
            // Creates the certificate object from its DER encoding, subject, issuer and serial,
            // all under the shared newObjectID.
            resultImport[0] = pk11h.makeCertificate(se, label, newObjectID, cert.getEncoded(),
                    cert.getSubjectX500Principal().getEncoded(),
                    cert.getIssuerX500Principal().getEncoded(),
                    cert.getSerialNumber().toByteArray());
        } catch (CertificateEncodingException e) {
            log.error("Exception", e);
            log.debug("FIN importP12Certificate NO OK");
            return false;
        }

        // A created object is accepted only when its value, without the low byte, is 0x200000
        if ((resultImport[0] & ~0xFFL) != 2097152L) {
            log.debug("FIN importP12Certificate NO OK");
            return false;
        }

        // With no curve parameters the key is treated as RSA. All CRT parts are passed as
        // BigInteger.toByteArray output, which can start with a sign byte of zero.
        if (ecparamsOID == null) {
            resultImport[1] = pk11h.makePrivateKey(se, label, newObjectID, cert.getSubjectX500Principal().getEncoded(),
                    ((RSAPrivateCrtKey) key).getModulus().toByteArray(),
                    ((RSAPrivateCrtKey) key).getPublicExponent().toByteArray(),
                    ((RSAPrivateCrtKey) key).getPrivateExponent().toByteArray(),
                    ((RSAPrivateCrtKey) key).getPrimeP().toByteArray(),
                    ((RSAPrivateCrtKey) key).getPrimeQ().toByteArray(),
                    ((RSAPrivateCrtKey) key).getPrimeExponentP().toByteArray(),
                    ((RSAPrivateCrtKey) key).getPrimeExponentQ().toByteArray(),
                    ((RSAPrivateCrtKey) key).getCrtCoefficient().toByteArray()
            );
        } else {
            // EC path: the private value extracted by the worker, under the same label and ID.
            resultImport[1] = pk11h.makeECPrivateKey(se, label, newObjectID, cert.getSubjectX500Principal().getEncoded(), privk);
        }
        // If the private key was not created, the certificate just created is deleted so that it
        // does not stay on the token without its key.
        if ((resultImport[1] & ~0xFFL) != 2097152L) {
            try {
                log.debug("C_DestroyObject");
                pk11h.p11.C_DestroyObject(se, resultImport[0]);
            } catch (PKCS11Exception e) {
                log.error("Exception", e);
            }
            log.debug("FIN importP12Certificate NO OK");
            return false;
        }

        if (ecparamsOID == null) {
            // The RSA public key is taken from the certificate, not from the keystore entry, so it
            // always matches what was written as the certificate.
            resultImport[2] = pk11h.makePublicKey(se, label, newObjectID, cert.getSubjectX500Principal().getEncoded(),
                    ((RSAPublicKey) cert.getPublicKey()).getModulus().toByteArray(),
                    ((RSAPublicKey) cert.getPublicKey()).getPublicExponent().toByteArray());
        } else {
            resultImport[2] = pk11h.makeECPublicKey(se, label, newObjectID, cert.getSubjectX500Principal().getEncoded(), ecparamsOID, pubPoint);
        }
        // If the public key was not created, both objects written before it are removed. The
        // finally block deletes the private key even when deleting the certificate throws.
        if ((resultImport[2] & ~0xFFL) != 2097152L) {
            try {
                try {
                    log.debug("C_DestroyObject");
                    pk11h.p11.C_DestroyObject(se, resultImport[0]);
                } catch (PKCS11Exception ignored) {
                    try {
                        pk11h.p11.C_OpenSession(se, PKCS11Constants.CKF_SERIAL_SESSION | PKCS11Constants.CKF_RW_SESSION, null, null);
                    } catch (PKCS11Exception ignoredOpen) {
                    }
                }
            } finally {
                try {
                    log.debug("C_DestroyObject");
                    pk11h.p11.C_DestroyObject(se, resultImport[1]);
                } catch (PKCS11Exception e) {
                    log.error("Exception", e);
                    log.debug("FIN importP12Certificate NO OK");
                    return false;
                }
            }
            log.debug("FIN importP12Certificate NO OK");
            return false;
        }
        // Success only when all three handles passed the check, so the token holds the certificate
        // and both keys.
        log.debug("FIN importP12Certificate OK");
        return true;

    }

    /**
     * processKeystore
     * Begin the process to load and parse the P12 file
     */
    private void processKeystore() {

        // Reset before every attempt, so a failed run after a successful one enables the results
        // buttons with back set again, and an RSA file after an EC one takes the RSA branches.
        back = true;
        ecparamsOID = null;
        // Runs later on the event thread, so the click handler returns before the password dialog
        // opens.
        EventQueue.invokeLater(() -> {

            pk11h = PKCS11Helper.initHelper((byte) 0);
            // A null result is treated as no password given, and the user is told so while this
            // window stays open.
            passwordProtection = Utilities.passP12(SelectFile.this);

            if (passwordProtection == null) {
                JOptionPane.showMessageDialog(SelectFile.this, bundle.getString("SelectFile.introduce"), null, JOptionPane.ERROR_MESSAGE);
                return;
            }

            FileInputStream in = null;
            try {
                char[] p = passwordProtection.getPassword();
                in = new FileInputStream(selectedFile);
                // The default PKCS12 implementation is tried first. An IOException from it
                // switches to the provider registered in the constructor.
                keystore = KeyStore.getInstance("PKCS12");
                try {
                    keystore.load(in, p);
                } catch (IOException e1) {
                    keystore = KeyStore.getInstance("PKCS12", "BC");
                    in.close();
                    // The file is opened again for the retry, because the first load has already
                    // read from the old stream.
                    in = new FileInputStream(selectedFile);
                    keystore.load(in, p);
                }
                aliases = keystore.aliases();
            } catch (KeyStoreException | NoSuchAlgorithmException e) {
                // Each loading failure shows a message and returns, so this window stays open for
                // another attempt.
                JOptionPane.showMessageDialog(SelectFile.this, e.getMessage(), null, JOptionPane.ERROR_MESSAGE);
                return;
            } catch (IOException e) {
                JOptionPane.showMessageDialog(SelectFile.this, bundle.getString("SelectFile.errorKey"), null, JOptionPane.ERROR_MESSAGE);
                return;
            } catch (CertificateException e) {
                JOptionPane.showMessageDialog(SelectFile.this, bundle.getString("SelectFile.errorCert"), null, JOptionPane.ERROR_MESSAGE);
                return;
            } catch (NoSuchProviderException ex) {
                java.util.logging.Logger.getLogger(SelectFile.class.getName()).log(Level.SEVERE, null, ex);
                JOptionPane.showMessageDialog(SelectFile.this, "internal error", null, JOptionPane.ERROR_MESSAGE);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        log.error("Exception", e);
                    }
                }
            }

            // The results frame replaces this window while the worker runs. The worker writes its
            // status labels, and done fills in its text area.
            SelectFile.this.results = new ResultsFrame(SelectFile.this, bundle.getString("ResultsFrame.opProcess"), bundle.getString("ResultsFrame.processing"), false);
            SelectFile.this.results.setVisible(true);
            SelectFile.this.setVisible(false);
            // A second invokeLater lets the results frame appear before the modal wait dialog
            // blocks the event thread.
            EventQueue.invokeLater(() -> {

                final WaitDialog dialog = new WaitDialog(SelectFile.this.results, true);

                SwingWorker worker = new SwingWorker() {

                    // Every branch returns the bundle text that done shows. Exceptions thrown here
                    // reach done wrapped in ExecutionException.
                    protected final Object doInBackground() throws Exception {

                        // An empty store skips all token work and reports the general error.
                        if (aliases.hasMoreElements()) {
                            log.debug("keyAlias");
                            keyAlias = (String) aliases.nextElement();
                            try {
                                log.debug("getKey");
                                // A key that cannot be recovered with the file's password ends the
                                // run with the key message, before anything is written.
                                key = keystore.getKey(keyAlias, passwordProtection.getPassword());
                            } catch (UnrecoverableKeyException e) {
                                log.error("Exception", e);
                                results.setTextLabel1(bundle.getString("ResultsFrame.noOperation"));
                                results.setTextLabel3(bundle.getString("ResultsFrame.noOperation"));
                                return bundle.getString("SelectFile.errorKey");
                            }
                            log.debug("getCertificate");
                            cert = (X509Certificate) keystore.getCertificate(keyAlias);
                            log.debug("newObjectID");
                            try {
                                // For a 2048-bit modulus with the top bit set, toByteArray gives
                                // 257 bytes. 257 % 128 is 1, so the sign byte is dropped, leaving
                                // 256 bytes, whose SHA-1 is the 20-byte ID.
                                newObjectID = ((RSAPublicKey) cert.getPublicKey()).getModulus().toByteArray();
                                if (newObjectID.length % 128 != 0) {
                                    newObjectID = Arrays.copyOfRange(newObjectID, 1, newObjectID.length);
                                }

                                MessageDigest md = MessageDigest.getInstance("SHA-1");
                                md.reset();
                                md.update(newObjectID);
                                log.debug("digest()");
                                newObjectID = md.digest();
                            } catch (Exception e) {
                                // A public key that is not RSA makes the cast above throw, which
                                // lands here. The EC path then takes its ID from the bytes of the
                                // point's text form.
                                newObjectID = ((ECPublicKey) cert.getPublicKey()).getW().toString().getBytes();
                                //Extraemos datos de EC para importar clave privada y p\u00fablica
                                log.debug("Algoritmo clave:" + ((ECPublicKey) cert.getPublicKey()).getAlgorithm());
                                byte[] encSPKI = ((ECPublicKey) cert.getPublicKey()).getEncoded();
                                log.debug("SPKI encoded:" + Utilities.bytesToHex(encSPKI));
                                // Curve parameters come from the SubjectPublicKeyInfo encoding.
                                // Setting them here is what switches importP12Certificate to its
                                // EC branches.
                                ecparamsOID = PKCS11Helper.extraerAlgClaveCurvas(encSPKI);
                                // Decoding through Bouncy Castle exposes the point as an ECPoint,
                                // whose getEncoded(false) gives the uncompressed form.
                                PublicKey javaPK = BouncyCastleProvider.getPublicKey(SubjectPublicKeyInfo.getInstance(encSPKI));
                                ECPoint ecpt = ((org.bouncycastle.jce.interfaces.ECPublicKey) javaPK).getQ();
                                pubPoint = ecpt.getEncoded(false);
                                log.debug("Punto p\u00fablico G:" + Utilities.bytesToHex(pubPoint));
                                // The PKCS#8 wrapper holds an ECPrivateKey sequence whose element
                                // 1 is the octet string carrying the private value.
                                PrivateKeyInfo pkInfo = PrivateKeyInfo.getInstance(DERSequence.getInstance(key.getEncoded()));
                                DEROctetString octs = (DEROctetString) DERSequence.getInstance(pkInfo.parsePrivateKey()).getObjectAt(1);
                                log.debug("Tama\u00f1o punto privado:" + octs.getOctets().length);
                                privk = octs.getOctets();
                            }

                            if (pk11h != null) {
                                // Instance 0 (library loaded) goes on to the token. 3 reports errorVM, 4
                                // reports errorArch, and any other value reports the general
                                // error.
                                int instance = pk11h.getP11Instance();
                                if (instance == 0) {

                                    // The minimum library version depends on the platform. On
                                    // Windows, major 1 needs minor 22 or more. Elsewhere it needs
                                    // minor 30 or more. Major 0 or below always fails, and major 2
                                    // or above always passes, so 1.21 is rejected on Windows while
                                    // 2.0 is accepted.
                                    if (Utilities.isWindows) {
                                        if (PKCS11Helper.info.libraryVersion.major <= 0 || ((PKCS11Helper.info.libraryVersion.major == 1) && (PKCS11Helper.info.libraryVersion.minor < 22))) {
                                            // CHECK DLL VERSION = 1.0.2.2
                                            results.setTextLabel1(bundle.getString("ResultsFrame.noOperation"));
                                            results.setTextLabel3(bundle.getString("ResultsFrame.noOperation"));
                                            return bundle.getString("ResultsFrame.errorLib") + (" 1.0.2.2");
                                        }
                                    } else {
                                        // CHECK SO VERSION = 1.3.1
                                        if (PKCS11Helper.info.libraryVersion.major <= 0 || ((PKCS11Helper.info.libraryVersion.major == 1) && (PKCS11Helper.info.libraryVersion.minor < 30))) {
                                            results.setTextLabel1(bundle.getString("ResultsFrame.noOperation"));
                                            results.setTextLabel3(bundle.getString("ResultsFrame.noOperation"));
                                            return bundle.getString("ResultsFrame.errorLib") + (" 1.3.1");
                                        }
                                    }
                                    // An empty or null list means no card is present and reports
                                    // noCard.
                                    session = pk11h.openSession(PKCS11Constants.CKF_SERIAL_SESSION | PKCS11Constants.CKF_RW_SESSION, (byte) 0);
                                    int index = 0;
                                    if ((session != null) && (!session.isEmpty())) {
                                        // With several sessions the user picks a reader by name.
                                        // The chosen index selects both the session and, further
                                        // down, the token info. With one session, index stays
                                        // 0.
                                        if (session.size() > 1) {
                                            index = Utilities.generateCombo(results, pk11h.lectores.toArray(new String[pk11h.lectores.size()]));
                                            if (index != -1) {
                                                se = session.get(index);
                                            } else {
                                                se = -1;
                                            }
                                        } else {
                                            se = session.get(0);
                                        }
                                        if (se != -1) {
                                            int response;
                                            // An ID that already exists on the token means nothing
                                            // is written, and the imported message is returned.
                                            if (pk11h.isNewCertificate(se, newObjectID)) {
                                                // The login mode depends on the token's manufacturer
                                                // ID. An ID containing the shown text with no
                                                // trailing space gets mode 5, and every other ID
                                                // gets mode 0.
                                                if (!new String(pk11h.tarjetas.get(index).manufacturerID).contains("TC-FNMT5 ") && new String(pk11h.tarjetas.get(index).manufacturerID).contains("TC-FNMT5")) {
                                                    response = pk11h.login(5, results, se);
                                                } else {
                                                    response = pk11h.login(0, results, se);
                                                }
                                                // Responses 0 and 3 go on to the import. 1 reports
                                                // cancel, 4 reports errorLogin, and any other value
                                                // reports noPIN.
                                                if ((response == 0) || (response == 3)) {
                                                    if (importP12Certificate()) {
                                                        // Logout happens on both the success and the failure
                                                        // path, so the session never stays logged in after
                                                        // an import attempt.
                                                        pk11h.logout(se);
                                                        results.setTextLabel1(bundle.getString("ResultsFrame.finishedOperation"));
                                                        results.setTextLabel3(bundle.getString("ResultsFrame.import"));
                                                        // Only a complete import clears back, and done
                                                        // passes that to the results frame.
                                                        back = false;
                                                        return bundle.getString("ResultsFrame.completlyUpdate");
                                                    } else {
                                                        pk11h.logout(se);
                                                        results.setTextLabel1(bundle.getString("ResultsFrame.noOperation"));
                                                        results.setTextLabel3(bundle.getString("ResultsFrame.noOperation"));
                                                        // -2 from the certificate step gets its own message.
                                                        // Every other failure reports noimport.
                                                        if (resultImport[0] == -2L) {
                                                            return bundle.getString("ResultsFrame.memory");
                                                        } else {
                                                            return bundle.getString("ResultsFrame.noimport");
                                                        }
                                                    }
                                                } else {
                                                    if (response == 1) {
                                                        results.setTextLabel1(bundle.getString("ResultsFrame.noOperation"));
                                                        results.setTextLabel3(bundle.getString("ResultsFrame.noOperation"));
                                                        return bundle.getString("ResultsFrame.cancel");
                                                    } else {
                                                        if ((response == 4)) {
                                                            results.setTextLabel1(bundle.getString("ResultsFrame.noOperation"));
                                                            results.setTextLabel3(bundle.getString("ResultsFrame.noOperation"));
                                                            return bundle.getString("ResultsFrame.errorLogin");
                                                        } else {
                                                            results.setTextLabel1(bundle.getString("ResultsFrame.noOperation"));
                                                            results.setTextLabel3(bundle.getString("ResultsFrame.noOperation"));
                                                            return bundle.getString("ResultsFrame.noPIN");
                                                        }
                                                    }
                                                }
                                            } else {
                                                results.setTextLabel1(bundle.getString("ResultsFrame.noOperation"));
                                                results.setTextLabel3(bundle.getString("ResultsFrame.noOperation"));
                                                return bundle.getString("ResultsFrame.imported");
                                            }
                                        } else {
                                            results.setTextLabel1(bundle.getString("ResultsFrame.noOperation"));
                                            results.setTextLabel3(bundle.getString("ResultsFrame.noOperation"));
                                            return bundle.getString("ResultsFrame.cancel");
                                        }
                                    } else {
                                        results.setTextLabel1(bundle.getString("ResultsFrame.noOperation"));
                                        results.setTextLabel3(bundle.getString("ResultsFrame.noOperation"));
                                        return bundle.getString("ResultsFrame.noCard");
                                    }
                                } else if (instance == 3) {
                                    results.setTextLabel1(bundle.getString("ResultsFrame.noOperation"));
                                    results.setTextLabel3(bundle.getString("ResultsFrame.noOperation"));
                                    return bundle.getString("ResultsFrame.errorVM");
                                } else if (instance == 4) {
                                    results.setTextLabel1(bundle.getString("ResultsFrame.noOperation"));
                                    results.setTextLabel3(bundle.getString("ResultsFrame.noOperation"));
                                    return bundle.getString("ResultsFrame.errorArch");
                                } else {
                                    //dll can't charge
                                    results.setTextLabel1(bundle.getString("ResultsFrame.noOperation"));
                                    results.setTextLabel3(bundle.getString("ResultsFrame.noOperation"));
                                    return bundle.getString("ResultsFrame.error");
                                }
                            } else {
                                results.setTextLabel1(bundle.getString("ResultsFrame.noOperation"));
                                results.setTextLabel3(bundle.getString("ResultsFrame.noOperation"));
                                return bundle.getString("ResultsFrame.errorLibrary");
                            }
                        } else {
                            //Certificado no le\u00eddo
                            results.setTextLabel1(bundle.getString("ResultsFrame.noOperation"));
                            results.setTextLabel3(bundle.getString("ResultsFrame.noOperation"));
                            return bundle.getString("ResultsFrame.error");
                        }
                    }

                    // Runs on the event thread. Disposing the dialog first ends its modal
                    // setVisible call in the code that started the worker.
                    protected final void done() {

                        dialog.dispose();
                        try {
                            Object result;
                            if ((result = this.get()) != null) {

                                results.setTextArea((String) result, 1);
                                // The parent list is refreshed only when the returned text equals
                                // the success message exactly.
                                if ((((String) result)
                                        .compareTo(bundle.getString("ResultsFrame.completlyUpdate"))) == 0) {
                                    ((MainGestor) mainFrame).updateList();
                                }
                            } else {
                                back = true;
                                results.setTextArea(bundle.getString("ResultsFrame.error"), 1);
                            }
                            results.setEnableButton(true, back);
                            // Sessions are closed after every run that loaded the library. Any
                            // exception is only logged, so the results frame stays usable.
                            if (pk11h != null && pk11h.p11 != null) {
                                try {
                                    pk11h.closeSession(session);
                                } catch (Exception e) {
                                    log.error("Exception: ", e);
                                }
                            }
                        } catch (InterruptedException | ExecutionException e) {
                            // An exception from doInBackground ends here. The buttons are enabled
                            // with back set to true and the general error is shown; the sessions
                            // are closed here too, which also ends a login.
                            log.error("Exception: ", e);
                            results.setEnableButton(true, true);
                            results.setTextArea(bundle.getString("ResultsFrame.error"), 1);
                            if (pk11h != null && pk11h.p11 != null) {
                                pk11h.closeSession(session);
                            }
                        }
                    }
                };
                worker.execute();
                dialog.setVisible(true);
            });
        });
    }

    /** examineFile -- */
    private void examineFile() {

        // Deferred to the event thread, like the other actions, so the chooser opens after the
        // click or key handler returns.
        EventQueue.invokeLater(() -> {

            // The field is always overwritten, but a cancelled chooser returns the previous value,
            // so the selection only changes on approval.
            String path = selectedFile = chooseFile(SelectFile.this);

            // Next is enabled, focused and made the default button only once a non-empty path
            // exists, so processKeystore always has a file to open.
            if (path != null && !path.equals("")) {
                textFieldSelectedFile.setText(path);
                buttonNext.setEnabled(true);
                buttonNext.requestFocusInWindow();
                getRootPane().setDefaultButton(buttonNext);
            }
        });
    }

    /** closeWindow */
    private void closeWindow() {

        // Relies on mainFrame set by the one-argument constructor. The parent is shown before this
        // frame is hidden and disposed, so a visible window is always left.
        mainFrame.setVisible(true);
        setVisible(false);
        dispose();
    }
}
