/*
 * Asks for one secret in a modal Swing dialog and records whether the user accepted it. dialogInit
 * builds the label, field, buttons, layout and listeners. The constructor then uses the mode to
 * set the texts and install a document filter that caps the length and turns OK on or off.
 * showDialog blocks until a key, button or Enter in the field hides the dialog, then returns the
 * recorded choice. getPass reads the text afterwards. Caps Lock state is shown as a tooltip popup
 * under the field, except on Mac.
 */
package com.obveren.pkcs11helper;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Toolkit;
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
     * bundle, passLabel, pass, okButton and cancelButton are assigned in dialogInit, which the
     * JDialog constructor runs before this class's field initializers. Giving any of them an
     * initializer would overwrite the built value and leave later code with null. pressed_OK and
     * tipShowing are reset to false at that point, which matches their starting state.
     */
    private ResourceBundle bundle;

    private JLabel passLabel;
    private JPasswordField pass;
    /**
     * Set true only by an OK click or Enter on a focused OK button, and false by every cancel
     * path; showDialog reads it after the dialog hides.
     */
    private boolean pressed_OK=false;
    /**
     * Tracks whether the Caps Lock popup is up, so a repeated Caps Lock press can tell whether to
     * show or hide it.
     */
    private boolean tipShowing = false;

    boolean okPressed() {
        return pressed_OK;
    }

    /**
     * Builds a new String from the field's characters on each call; it is empty if nothing was
     * typed.
     */
    String getPass() {
        return new String(pass.getPassword());
    }

    private JButton okButton;
    private JButton cancelButton;

    PasswordDialog (Frame parent, int mode) {
        super(parent, true);

        // okButton already exists because super ran dialogInit. It starts disabled and only the
        // filters below enable it, so a mode outside 0 to 4 leaves it disabled.
        okButton.setEnabled(false);

        bundle = ResourceBundle.getBundle("com/obveren/Bundle");

        // Modes 0, 1 and 4 accept 4 or more characters, up to 16 or 30. Modes 2 and 3 require
        // exactly 16. Modes 1 to 4 replace the default title and label.
        switch (mode) {
            case 0:
            case 1:
                PlainDocument doc = (PlainDocument)pass.getDocument();
                doc.setDocumentFilter(new DocumentFilter() {
                    @Override
                    public final void remove(FilterBypass fb, int offs, int length) throws BadLocationException {
                        // A removal is ignored when the document is already empty.
                        String data = fb.getDocument().getText(0, fb.getDocument().getLength());
                        if (data.length() > 0) {
                            super.remove(fb, offs, length);
                            data = fb.getDocument().getText(0, fb.getDocument().getLength());
                            // Removing text only ever disables OK, since a shorter text cannot
                            // newly reach the minimum, e.g. 4 → 3 disables.
                            if (data.length() < 4) {
                                okButton.setEnabled(false);
                            }
                        }
                    }

                    @Override
                    public final void replace(FilterBypass fb, int offs, int length, String str, AttributeSet a) throws BadLocationException {
                        // The length checked is the text as the replacement leaves it, e.g. 14
                        // chars + 3 pasted = 17, and that edit is dropped entirely.
                        String data = fb.getDocument().getText(0, fb.getDocument().getLength());
                        // Builds the text as it would look after the edit, so the limits are
                        // checked before anything is committed.
                        data = data.substring(0, offs) + str + data.substring(offs + length);
                        if (data.length() <= 16) {
                            super.replace(fb, offs, length, str, a);
                            if (data.length() >= 4) {
                                okButton.setEnabled(true);
                                // Making OK the default button lets Enter in the field fire OK's
                                // action listener, which accepts.
                                getRootPane().setDefaultButton(okButton);
                            } else {
                                okButton.setEnabled(false);
                            }
                        }
                    }
                });

                if (mode == 1) {
                    setTitle(bundle.getString("PasswordDialog.tittle2"));
                    passLabel.setText(bundle.getString("PasswordDialog.passLabel.text2"));
                }
                break;

            case 2:
            case 3:
                if (mode == 2) {
                    setTitle(bundle.getString("PasswordDialog.tittle3"));
                    passLabel.setText(bundle.getString("PasswordDialog.passLabel.text3"));
                    // An echo char of 0 shows the typed characters as plain text.
                    pass.setEchoChar((char)0);
                } else if (mode == 3) {
                    setTitle(bundle.getString("PasswordDialog.tittle4"));
                    passLabel.setText(bundle.getString("PasswordDialog.passLabel.text4"));
                }
                PlainDocument doc1 = (PlainDocument)pass.getDocument();
                doc1.setDocumentFilter(new DocumentFilter() {
                    @Override
                    public final void remove(FilterBypass fb, int offs, int length) throws BadLocationException {
                        String data = fb.getDocument().getText(0, fb.getDocument().getLength());
                        if (data.length() > 0) {
                            super.remove(fb, offs, length);
                            data = fb.getDocument().getText(0, fb.getDocument().getLength());
                            // Any removal from a full 16 leaves fewer, e.g. 16 → 15, so OK is
                            // always disabled here.
                            if (data.length() < 16) {
                                okButton.setEnabled(false);
                            }
                        }
                    }

                    @Override
                    public final void replace(FilterBypass fb, int offs, int length, String str, AttributeSet a) throws BadLocationException {
                        String data = fb.getDocument().getText(0, fb.getDocument().getLength());
                        data = data.substring(0, offs) + str + data.substring(offs + length);
                        // E.g. 15 typed plus 1 more gives 16, which is accepted and enables OK,
                        // while a 17th character is dropped.
                        if (data.length() <= 16) {
                            super.replace(fb, offs, length, str, a);
                            // OK is enabled only at exactly 16 characters.
                            if (data.length() == 16) {
                                okButton.setEnabled(true);
                                getRootPane().setDefaultButton(okButton);
                            } else {
                                okButton.setEnabled(false);
                            }
                        }
                    }
                });
                break;

            case 4:
                setTitle(bundle.getString("PasswordDialog.tittle2"));
                passLabel.setText(bundle.getString("PasswordDialog.passLabel.text2"));
                // Replaces the icon that dialogInit set.
                setIconImage((new ImageIcon(getClass().getResource("/Resources/candado.png"))).getImage());

                PlainDocument doc2 = (PlainDocument)pass.getDocument();
                doc2.setDocumentFilter(new DocumentFilter() {
                    @Override
                    public final void remove(FilterBypass fb, int offs, int length) throws BadLocationException {
                        String data = fb.getDocument().getText(0, fb.getDocument().getLength());
                        if (data.length() > 0) {
                            super.remove(fb, offs, length);
                            data = fb.getDocument().getText(0, fb.getDocument().getLength());
                            if (data.length() < 4) {
                                okButton.setEnabled(false);
                            }
                        }
                    }

                    @Override
                    public final void replace(FilterBypass fb, int offs, int length, String str, AttributeSet a) throws BadLocationException {
                        String data = fb.getDocument().getText(0, fb.getDocument().getLength());
                        data = data.substring(0, offs) + str + data.substring(offs + length);

                        // The cap is 30 here, e.g. 28 characters plus a 3-character paste is 31,
                        // so the paste is dropped and the field stays at 28.
                        if (data.length() <= 30) {
                            super.replace(fb, offs, length, str, a);
                            if (data.length() >= 4) {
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

        // With no parent, the dialog keeps the screen-centred position set in dialogInit.
        if (parent != null)
            setLocationRelativeTo(parent);

        // Packs again because the mode may have changed the title and label text.
        pack();
    }

    @Override
    protected void dialogInit() {

        // Runs inside the JDialog constructor before the mode is known, so it builds the default
        // texts that the constructor may then replace.
        bundle = ResourceBundle.getBundle("com/obveren/Bundle");

        setTitle(bundle.getString("PasswordDialog.tittle"));

        passLabel = new JLabel(bundle.getString("PasswordDialog.passLabel.text"));
        pass = new JPasswordField("", 20);
        okButton = new JButton(bundle.getString("PasswordDialog.okButton.text"));
        cancelButton = new JButton(bundle.getString("PasswordDialog.cancelButton.text"));

        super.dialogInit();

        // One tip instance is shared by the key and focus listeners, so they show and hide the
        // same popup.
        final CapsLockTip capsLockTip = new CapsLockTip();

        // Key listener
        final KeyAdapter keyListener = new java.awt.event.KeyAdapter() {
            @Override
            public final void keyPressed(java.awt.event.KeyEvent evt) {

                // Escape on any component with this listener cancels, as does Enter on a focused
                // Cancel button.
                if (evt.getKeyCode() == KeyEvent.VK_ESCAPE
                        || (evt.getSource() == cancelButton
                        && evt.getKeyCode() == KeyEvent.VK_ENTER)) {
                    pressed_OK = false;
                    setVisible(false);
                }

                if (evt.getSource() == okButton
                        && evt.getKeyCode() == KeyEvent.VK_ENTER) {
                    pressed_OK = true;
                    setVisible(false);
                }

                // Caps lock
                if (evt.getKeyCode() == KeyEvent.VK_CAPS_LOCK
                        && !Utilities.isMac) {
                    if (Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK)) {

                        if (!tipShowing) {
                            capsLockTip.showTip(pass);
                            tipShowing = true;
                        } else {
                            // On Linux a press while the tip is showing hides it; on other systems
                            // the tip stays up.
                            if (Utilities.isLinux) {
                                capsLockTip.hideTip();
                                tipShowing = false;
                            }
                        }
                    } else {
                        capsLockTip.hideTip();
                        tipShowing=false;
                    }
                }
            }
        };
        // The same listener is also added to the field and both buttons, so Escape works wherever
        // the focus is.
        addKeyListener(keyListener);

        // Button listener
        final ActionListener buttonListener = e13 -> {
            // Any source other than OK counts as cancel. Hiding the dialog ends the modal wait in
            // showDialog.
            if (e13.getSource() == okButton) {
                pressed_OK = true;
            } else {
                pressed_OK = false;
            }
            setVisible(false);
        };

        // Layout and controls
        final GridBagLayout gridbag = new GridBagLayout();
        // One constraints object is reused for every row. GridBagLayout stores a copy on
        // setConstraints, so later changes to gridy affect only the components added after them.
        final GridBagConstraints c = new GridBagConstraints();
        c.insets.top = 5;
        c.insets.bottom = 5;
        final JPanel innerPane = new JPanel(gridbag);

        innerPane.setBorder(BorderFactory.createEmptyBorder(10, 20, 5, 20));

        // 1 row
        c.anchor = GridBagConstraints.CENTER;
        gridbag.setConstraints(passLabel, c);
        innerPane.add(passLabel);
        c.gridy = 1;
        gridbag.setConstraints(pass, c);
        pass.addKeyListener(keyListener);

        // Showing the tip on focus gain catches Caps Lock that was already on before the field was
        // entered; losing focus always hides it.
        if (!Utilities.isMac) {
            pass.addFocusListener(new FocusListener() {
                @Override
                public final void focusGained(FocusEvent e) {
                    if (Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK)) {
                        capsLockTip.showTip(pass);
                        tipShowing = true;
                    }
                }

                @Override
                public final void focusLost(FocusEvent e) {
                    capsLockTip.hideTip();
                    tipShowing = false;
                }
            });
        }

        innerPane.add(pass);

        // last row
        c.gridy = 2;
        // The button row spans the remaining columns and sits centred under the field.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.CENTER;

        JPanel panel_Button = new JPanel();
        okButton.addActionListener(buttonListener);
        okButton.addKeyListener(keyListener);
        panel_Button.add(okButton);
        cancelButton.addActionListener(buttonListener);
        cancelButton.addKeyListener(keyListener);
        panel_Button.add(cancelButton);
        gridbag.setConstraints(panel_Button, c);
        innerPane.add(panel_Button);

        // Prepare to display
        getContentPane().add(innerPane);

        // Default window icon; mode 4 replaces it in the constructor.
        setIconImage((new ImageIcon(getClass().getResource("/Resources/chip.png"))).getImage());

        pack();
        setResizable(false);
        // Centres the dialog on screen; the constructor re-centres it on the parent when one is
        // given.
        setLocationRelativeTo(null);

    }

    /**
     * setVisible(true) on this modal dialog blocks until a listener hides it, and then the
     * recorded choice is returned.
     */
    boolean showDialog() {
        // Display
        setVisible(true);
        return okPressed();
    }

    final class CapsLockTip {
        private Popup popup;

        final void showTip(JComponent parent) {
            // Hides any earlier popup first, so only one tip exists at a time.
            hideTip();
            String mensaje = bundle.getString("PasswordDialog.mayus");
            JToolTip tip = parent.createToolTip();
            tip.setTipText(mensaje);

            PopupFactory factory = PopupFactory.getSharedInstance();
            // Places the popup on screen directly below the component, at its left edge.
            Point tipLocation = parent.getLocationOnScreen();
            popup = factory.getPopup(parent, tip, 
                    tipLocation.x, tipLocation.y + parent.getHeight());
            popup.show();
        }

        final void hideTip() {
            // Does nothing when no tip is up, so the listeners can call it freely.
            if (popup != null) {
                popup.hide();
                popup = null;
            }
        }
    }
}
