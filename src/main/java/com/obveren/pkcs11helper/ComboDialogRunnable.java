package com.obveren.pkcs11helper;

import java.awt.Frame;

/**
 * Shows the reader choice and keeps the chosen position.
 */
public class ComboDialogRunnable implements Runnable {

    private Frame frame;
    private String[] items;
    /**
     * Stays -1 until run() completes with OK, and is -1 when the user cancels.
     */
    private int index = -1;

    public ComboDialogRunnable(Frame frame, String[] items) {
        this.frame = frame;
        this.items = items;
    }

    @Override
    public void run() {
        ComboBoxDialog dialog = new ComboBoxDialog(frame, items);
        index = dialog.showDialog() ? dialog.getIndexCombo() : -1;
        dialog.dispose();
    }

    /**
     * Returns the chosen position, or -1 when cancelled or not yet run.
     */
    public int getIndex() {
        return index;
    }
}
