/*
 * Runs one password prompt and keeps the result as a KeyStore.PasswordProtection. It uses
 * PasswordDialog normally, or PasswordConfirmDialog when confirmMode is set, and passes the same
 * parent and mode to either. getProtection then yields the entered characters, or null after a
 * cancel.
 */
package com.obveren.pkcs11helper;

import java.awt.Frame;
import java.security.KeyStore;

public class PasswordDialogRunnable implements Runnable  {

    private Frame frame;
    private int mode = 0;
    private boolean confirmMode = false;

    PasswordDialogRunnable() {

        // Defaults to no parent frame, mode 0 and no confirmation.
        this (null, 0, false);

    }

    PasswordDialogRunnable(Frame frame, int mode, boolean confirmMode) {

        this.mode = mode;
        this.confirmMode = confirmMode;
        this.frame = frame;

    }

    /**
     * Stays null until run completes, and is set back to null whenever the dialog is cancelled.
     */
    private KeyStore.PasswordProtection protection;

    @Override
    public void run() {

        if (!confirmMode){
            PasswordDialog password = new PasswordDialog (frame, mode);
            boolean accept = password.showDialog();

            if (!accept) {
                protection = null;
            } else {
                protection = new KeyStore.PasswordProtection(password.getPass().toCharArray());
            }
        } else {

            PasswordConfirmDialog passconfirm = new PasswordConfirmDialog (frame, mode);
            boolean plain = passconfirm.showDialog();
            if (plain){                
                protection = new KeyStore.PasswordProtection(passconfirm.getPass().toCharArray());
            } else {
                protection = null;
            }
        }
    }

    final KeyStore.PasswordProtection getProtection() {
        return protection;
    }
}
