/*
 * Shows a modal Swing dialog that asks for one secret string and reports whether the user
 * confirmed it. The JDialog constructor calls dialogInit, which builds the label, field and
 * buttons, lays them out and wires the shared key, focus and action listeners. The constructor
 * body then disables OK and, according to mode, installs a length filter on the field and swaps
 * the title and label text. Only the filters ever enable OK, and each listener that hides the
 * dialog sets pressed_OK first, so showDialog can read it once the modal setVisible returns.
 * CapsLockTip and tipShowing together track a warning popup shown under the field.
 */
package com.obveren.pkcs11helper;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.PlainDocument;

class PasswordDialog extends JDialog {

    /**
     * Field initializers run after the super constructor returns, so this assignment happens after
     * dialogInit has already run.
     */
    private boolean pressed_OK = false;
    /**
     * True while the caps lock popup is believed to be shown; the key listener reads it to decide
     * between showing and, on Linux, hiding the popup.
     */
    private boolean tipShowing = false;

    /**
     * These fields have no initializer because dialogInit assigns them from inside super(...); an
     * initializer, even null, would run afterwards and wipe out the built components.
     */
    private ResourceBundle bundle;

    private JButton cancelButton;
    private JButton okButton;
    private JPasswordField pass;
    private JLabel passLabel;

    boolean okPressed() {
        return pressed_OK;
    }

    /**
     * Copies the field's characters into a new String, which is empty when nothing was typed.
     */
    String getPass() {
        return new String(pass.getPassword());
    }

    /**
     * mode picks the length rule and the texts: 0 and 1 accept 4 to 16 characters, 2 and 3 exactly
     * 16, 5 and 6 12 to 16, and 4 from 4 to 30. Any other value installs no filter, so OK never
     * becomes enabled.
     */
    PasswordDialog(Frame father, int mode) {

        // JDialog's constructor calls dialogInit, so the components used below already exist here;
        // true makes the dialog modal.
        super(father, true);

        // OK starts disabled, and only the document filter turns it on once the length rule holds.
        okButton.setEnabled(false);

        bundle = ResourceBundle.getBundle("com/obveren/Bundle");

        switch (mode) {
            case 0:
            case 1:
                ((PlainDocument) pass.getDocument()).setDocumentFilter(new DocumentFilter() {
                    @Override
                    public final void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
                        // Reads the text before removal so the remaining length can be computed;
                        // on an empty document nothing is removed.
                        String text = fb.getDocument().getText(0, fb.getDocument().getLength());
                        if (text.length() > 0) {
                            super.remove(fb, offset, length);
                            // The check uses the length before removal minus the removed length. For
                            // example, 4 characters with one deleted gives 3, which is below 4, so OK
                            // is disabled.
                            if (text.length() - length < 4) {
                                okButton.setEnabled(false);
                            }
                        }
                    }

                    @Override
                    public final void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attr)
                            throws BadLocationException {

                        // The limit is checked against the text as the replacement leaves it,
                        // and the whole insert is rejected if it is too long. For example, pasting
                        // 2 characters into 15 gives 17, which is over 16, so nothing is inserted.
                        String text1 = fb.getDocument().getText(0, fb.getDocument().getLength());
                        // Builds the text the edit would produce: the prefix, then the new text,
                        // then what follows the replaced range. For example, "abcd" with offset 1,
                        // length 2 and text "X" gives "aXd".
                        text1 = text1.substring(0, offset) + text + text1.substring(offset + length);

                        if (text1.length() <= 16) {
                            super.replace(fb, offset, length, text, attr);
                            // Making OK the root pane's default button lets Enter in the field
                            // confirm once the length reaches 4.
                            if (text1.length() >= 4) {
                                okButton.setEnabled(true);
                                getRootPane().setDefaultButton(okButton);
                            } else {
                                okButton.setEnabled(false);
                            }
                        }

                    }
                });
                // Mode 0 keeps the default title and label set in dialogInit.
                if (mode == 1) {
                    setTitle(bundle.getString("PasswordDialog.tittle2"));
                    passLabel.setText(bundle.getString("PasswordDialog.passLabel.text2"));
                }

                break;

            case 2:
            case 3:
                ((PlainDocument) pass.getDocument()).setDocumentFilter(new DocumentFilter() {
                    @Override
                    public final void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
                        String text = fb.getDocument().getText(0, fb.getDocument().getLength());
                        if (text.length() > 0) {
                            super.remove(fb, offset, length);
                            // Modes 2 and 3 need exactly 16 characters, so any removal from a full
                            // field disables OK.
                            if (text.length() - length < 16) {
                                okButton.setEnabled(false);
                            }
                        }
                    }

                    @Override
                    public final void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attr)
                            throws BadLocationException {

                        String text1 = fb.getDocument().getText(0, fb.getDocument().getLength());
                        text1 = text1.substring(0, offset) + text + text1.substring(offset + length);

                        if (text1.length() <= 16) {
                            super.replace(fb, offset, length, text, attr);
                            // With 15 characters OK stays disabled and with 16 it is enabled; 17
                            // was already rejected by the check above.
                            if (text1.length() == 16) {
                                okButton.setEnabled(true);
                                getRootPane().setDefaultButton(okButton);
                            } else {
                                okButton.setEnabled(false);
                            }
                        }

                    }
                });
                if (mode == 2) {
                    setTitle(bundle.getString("PasswordDialog.tittle3"));
                    passLabel.setText(bundle.getString("PasswordDialog.passLabel.text3"));
                    // An echo character of 0 makes the field show the typed text instead of
                    // masking it.
                    pass.setEchoChar((char) 0);
                } else if (mode == 3) {
                    setTitle(bundle.getString("PasswordDialog.tittle4"));
                    passLabel.setText(bundle.getString("PasswordDialog.passLabel.text4"));
                }
                break;

            case 5:
            case 6:
                ((PlainDocument) pass.getDocument()).setDocumentFilter(new DocumentFilter() {
                    @Override
                    public final void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
                        String text = fb.getDocument().getText(0, fb.getDocument().getLength());
                        if (text.length() > 0) {
                            super.remove(fb, offset, length);
                            // Below 12 characters OK is disabled; for example, 12 characters with
                            // one removed gives 11.
                            if (text.length() - length < 12) {
                                okButton.setEnabled(false);
                            }
                        }
                    }

                    @Override
                    public final void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attr)
                            throws BadLocationException {

                        String text1 = fb.getDocument().getText(0, fb.getDocument().getLength());
                        text1 = text1.substring(0, offset) + text + text1.substring(offset + length);

                        if (text1.length() <= 16) {
                            super.replace(fb, offset, length, text, attr);
                            if (text1.length() >= 12) {
                                okButton.setEnabled(true);
                                getRootPane().setDefaultButton(okButton);
                            } else {
                                okButton.setEnabled(false);
                            }
                        }

                    }
                });
                // Mode 5 keeps the title and label set in dialogInit.
                if (mode == 6) {
                    setTitle(bundle.getString("PasswordDialog.tittle2"));
                    passLabel.setText(bundle.getString("PasswordDialog.passLabel.text2"));
                }
                break;

            case 4:
                setTitle(bundle.getString("PasswordDialog.tittle2"));
                passLabel.setText(bundle.getString("PasswordDialog.passLabel.text2"));
                // Replaces the icon that dialogInit set.
                setIconImage(new ImageIcon(getClass().getResource("/Resources/candado.png")).getImage());

                ((PlainDocument) pass.getDocument()).setDocumentFilter(new DocumentFilter() {
                    @Override
                    public final void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
                        String text = fb.getDocument().getText(0, fb.getDocument().getLength());
                        if (text.length() > 0) {
                            super.remove(fb, offset, length);
                            if (text.length() - length < 4) {
                                okButton.setEnabled(false);
                            }
                        }
                    }

                    @Override
                    public final void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attr)
                            throws BadLocationException {

                        String text1 = fb.getDocument().getText(0, fb.getDocument().getLength());
                        text1 = text1.substring(0, offset) + text + text1.substring(offset + length);

                        // Mode 4 allows up to 30 characters instead of 16, with the same minimum
                        // of 4.
                        if (text1.length() <= 30) {
                            super.replace(fb, offset, length, text, attr);
                            if (text1.length() >= 4) {
                                okButton.setEnabled(true);
                                getRootPane().setDefaultButton(okButton);
                            } else {
                                okButton.setEnabled(false);
                            }
                        }

                    }
                });

                break;
        }

        setLocale(Locale.getDefault());

        // dialogInit already centred the dialog on screen; when there is a parent, the dialog is
        // moved over the parent instead.
        if (father != null) {
            setLocationRelativeTo(father);
        }
        // Packs again because the mode may have changed the label text and therefore the size the
        // dialog needs.
        pack();

    }

    @Override
    protected void dialogInit() {
        // Runs inside the JDialog constructor, before the constructor body, so the bundle and
        // components created here are ready for both this method and the constructor.
        bundle = ResourceBundle.getBundle("com/obveren/Bundle");

        setTitle(bundle.getString("PasswordDialog.tittle"));

        passLabel = new JLabel(bundle.getString("PasswordDialog.passLabel.text"));

        pass = new JPasswordField("", 20);

        okButton = new JButton(bundle.getString("PasswordDialog.okButton.text"));

        cancelButton = new JButton(bundle.getString("PasswordDialog.cancelButton.text"));

        super.dialogInit();

        // One popup holder is shared by the key and focus listeners, so a popup shown by one can
        // be hidden by the other.
        final CapsLockTip capsLock = new CapsLockTip();
        // The same listener is attached to the dialog, the field and both buttons, so Escape
        // cancels from any of them and Enter acts according to which button has focus.
        KeyAdapter keyListener = new KeyAdapter() {
            @Override
            public final void keyPressed(KeyEvent evt) {
                if (evt.getKeyCode() == KeyEvent.VK_ESCAPE || (evt.getSource() == cancelButton && evt.getKeyCode() == KeyEvent.VK_ENTER)) {
                    pressed_OK = false;
                    setVisible(false);
                }
                if (evt.getSource() == okButton && evt.getKeyCode() == KeyEvent.VK_ENTER) {
                    pressed_OK = true;
                    setVisible(false);
                }

                // On Linux, a second Caps Lock press while the state still reads on hides the tip,
                // so the key toggles it; on other platforms the tip stays until the state reads
                // off or focus leaves the field.
                if (evt.getKeyCode() == KeyEvent.VK_CAPS_LOCK && !Utilities.isMac) {
                    if (Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK)) {
                        if (!tipShowing) {
                            capsLock.show(pass);
                            tipShowing = true;
                        } else {
                            if (Utilities.isLinux) {
                                capsLock.hide();
                                tipShowing = false;
                            }
                        }
                    } else {
                        capsLock.hide();
                        tipShowing = false;
                    }
                }
            }
        };

        addKeyListener(keyListener);

        // Both buttons share one handler, which tells them apart by the event source.
        ActionListener l = this::button_actionPerformed;

        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();

        // The same constraints object c is reused for every row; only the fields changed later
        // differ between rows.
        c.insets.top = 5;
        c.insets.bottom = 5;

        JPanel panel = new JPanel(gbl);
        panel.setBorder(BorderFactory.createEmptyBorder(10, 20, 5, 20));

        c.anchor = GridBagConstraints.CENTER;

        gbl.setConstraints(passLabel, c);
        panel.add(passLabel);

        // Row 1 holds the password field, under the label in row 0.
        c.gridy = 1;
        gbl.setConstraints(pass, c);

        pass.addKeyListener(keyListener);

        // On Mac the caps lock tip is skipped for focus events as well as key events.
        if (!Utilities.isMac) {
            pass.addFocusListener(new FocusListener() {

                @Override
                public final void focusGained(FocusEvent evt) {
                    // Focusing the field with caps lock already on shows the tip without any key
                    // press.
                    if (Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK)) {
                        capsLock.show(pass);
                        tipShowing = true;
                    }
                }

                @Override
                public final void focusLost(FocusEvent e) {
                    capsLock.hide();
                    tipShowing = false;
                }
            });
        }
        panel.add(pass);

        c.gridy = 2;
        // The button panel spans the remaining columns of row 2.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.CENTER;

        JPanel panelBotones = new JPanel();
        okButton.addActionListener(l);
        okButton.addKeyListener(keyListener);
        panelBotones.add(okButton);

        cancelButton.addActionListener(l);
        cancelButton.addKeyListener(keyListener);
        panelBotones.add(cancelButton);

        gbl.setConstraints(panelBotones, c);
        panel.add(panelBotones);

        getContentPane().add(panel);

        // Default icon; mode 4 replaces it in the constructor.
        setIconImage(new ImageIcon(getClass().getResource("/Resources/chip.png")).getImage());

        pack();

        setResizable(false);

        setLocationRelativeTo(null);
    }

    /**
     * Because the dialog is modal, setVisible(true) blocks until a listener hides it. Closing the
     * window sets nothing, so a fresh dialog then returns false.
     */
    boolean showDialog() {
        setVisible(true);
        return okPressed();
    }

    private void button_actionPerformed(ActionEvent evt) {
        // Any source other than OK counts as cancel.
        pressed_OK = evt.getSource() == okButton;
        setVisible(false);
    }

    //
    // Created to show a tip message about caps lock key
    //
    final class CapsLockTip {

        /**
         * The popup currently shown, or null when none is.
         */
        private Popup popup;

        /**
         * Hides any earlier popup first so repeated calls leave only one. The tip is placed just
         * below the component in screen coordinates, so the component must be on screen.
         */
        final void show(JComponent component) {
            hide();

            JToolTip tip = component.createToolTip();
            tip.setTipText(bundle.getString("PasswordDialog.mayus"));

            PopupFactory factory = PopupFactory.getSharedInstance();

            Point pos = component.getLocationOnScreen();

            popup = factory.getPopup(component, tip, pos.x, pos.y + component.getHeight());
            popup.show();
        }

        /**
         * Does nothing when no popup is shown; clearing the field lets the next show create a
         * fresh popup.
         */
        final void hide() {
            if (popup != null) {
                popup.hide();
                popup = null;
            }
        }
    }

}
