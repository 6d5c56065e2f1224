/*
 * Runs a password prompt and keeps the result as a KeyStore.PasswordProtection for later
 * retrieval. run builds a PasswordDialog, or a PasswordConfirmDialog when confirm is set, with the
 * same frame and mode. It stores the entered characters, or null on cancel, and
 * getPasswordProtection returns whatever the last run left.
 */
package com.obveren.pkcs11helper;

import java.awt.Frame;
import java.security.KeyStore;

public class PasswordDialogRunnable implements Runnable {

    private Frame frame;
    private int mode = 0;
    private boolean confirm = false;
    private KeyStore.PasswordProtection protection;

    /**
     * No parent frame, mode 0 (4 to 16 characters in PasswordDialog), and no confirmation.
     */
    public PasswordDialogRunnable() {
        this(null, 0, false);
    }

    public PasswordDialogRunnable(Frame frame, int mode, boolean confirm) {
        this.mode = mode;
        this.confirm = confirm;
        this.frame = frame;
    }

    @Override
    public void run() {

        PasswordDialog pd;
        PasswordConfirmDialog pcd;

        if (!confirm) {
            pd = new PasswordDialog(frame, mode);

            // showDialog blocks until the modal dialog closes.
            if (pd.showDialog()) {
                char[] pass = pd.getPass().toCharArray();
                protection = new KeyStore.PasswordProtection(pass);
            } else {
                protection = null;
            }

        } else {
            pcd = new PasswordConfirmDialog(frame, mode);
            if (pcd.showDialog()) {
                char[] pass = pcd.getPass().toCharArray();
                protection = new KeyStore.PasswordProtection(pass);
            } else {
                protection = null;
            }
        }
    }

    /**
     * Returns null before run has finished and after a cancelled dialog.
     */
    public KeyStore.PasswordProtection getPasswordProtection() {
        return protection;
    }
}
