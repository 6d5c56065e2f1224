/*
 * Modal Swing dialog that lists reader names in a combo box and reports whether the user confirmed
 * and which row was chosen. JDialog's constructor calls dialogInit, which builds every component
 * before the constructor body adds the items. showDialog blocks until a listener hides the dialog,
 * then returns the flag that listener set. Labels come from a resource bundle.
 */
package com.obveren.pkcs11helper;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The fields have no initializers, so the values dialogInit assigns during the super constructor
 * are not reset once it returns.
 */
class ComboBoxDialog extends JDialog {
    private JButton buttonOK;
    private JButton buttonCancel;
    private JComboBox comboBoxReaders;
    private JLabel labelSelectReader;
    private boolean pressed_OK;

    ComboBoxDialog(Frame frame, boolean modal) {
        super(frame, modal);
    }

    /**
     * A null datos throws NullPointerException in the loop. An empty array leaves the combo empty.
     * A null parent centres the dialog on the screen.
     */
    ComboBoxDialog(Frame padre, String[] datos) {
        super(padre, true);
        for (String dato : datos) comboBoxReaders.addItem(dato);
        setLocale(Locale.getDefault());

        pack();
        if (padre != null)
            setLocationRelativeTo(padre);
        else setLocationRelativeTo(null);
    }

    /**
     * Because the dialog is modal, setVisible(true) returns only once a listener hides it.
     * pressed_OK stays false unless OK was chosen.
     */
    boolean showDialog() {
        setVisible(true);
        return pressed_OK;
    }

    /**
     * Returns -1 when no row is selected, for example when the list is empty.
     */
    int getIndexCombo() {
        return comboBoxReaders.getSelectedIndex();
    }

    @Override
    protected void dialogInit() {
        // Each getString throws MissingResourceException if its key is absent from the bundle.
        final ResourceBundle res = ResourceBundle.getBundle("com/obveren/Bundle");

        setTitle(res.getString("ComboBoxDialog.tittle"));
        comboBoxReaders = new JComboBox();
        buttonOK = new JButton();
        buttonOK.setText(res.getString("ComboBoxDialog.jButton3.text"));
        buttonCancel = new JButton();
        buttonCancel.setText(res.getString("ComboBoxDialog.jButton4.text"));
        labelSelectReader = new JLabel();
        labelSelectReader.setText(res.getString("ComboBoxDialog.jLabel1.text"));

        // Runs after the components exist and before the listeners are wired up.
        super.dialogInit();

        KeyAdapter keyListener = new KeyAdapter() {
            @Override
            public final void keyPressed(KeyEvent e) {
                // Escape on any component that has this listener, or Enter on Cancel, closes the
                // dialog as a cancel.
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE || e.getSource() == buttonCancel && e.getKeyCode() == KeyEvent.VK_ENTER) {
                    setVisible(false);
                    pressed_OK = false;
                }
                if (e.getSource() == buttonOK && e.getKeyCode() == KeyEvent.VK_ENTER) {
                    setVisible(false);
                    pressed_OK = true;
                }
            }
        };

        addKeyListener(keyListener);

        ActionListener listener = e -> {
            // The flag is set before hiding, so showDialog sees it when it returns. Cancel is the
            // only other source, and it gives false.
            pressed_OK = e.getSource() == buttonOK;
            setVisible(false);
        };

        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints cons = new GridBagConstraints();
        cons.insets.top = cons.insets.bottom = 5;
        JPanel mainPanel = new JPanel(layout);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 20, 5, 20));

        cons.anchor = GridBagConstraints.CENTER;
        layout.setConstraints(labelSelectReader, cons);
        mainPanel.add(labelSelectReader);

        // Rows: label at 0, combo at 1, button panel at 2. All share a 5-pixel top and bottom
        // inset.
        cons.gridy = 1;

        layout.setConstraints(comboBoxReaders, cons);
        comboBoxReaders.addKeyListener(keyListener);
        mainPanel.add(comboBoxReaders);
        cons.gridy = 2;
        cons.gridwidth = GridBagConstraints.REMAINDER;
        cons.anchor = GridBagConstraints.CENTER;
        JPanel buttonsPanel = new JPanel();
        buttonOK.addActionListener(listener);
        buttonOK.addKeyListener(keyListener);
        buttonsPanel.add(buttonOK);
        buttonCancel.addActionListener(listener);
        buttonCancel.addKeyListener(keyListener);
        buttonsPanel.add(buttonCancel);
        layout.setConstraints(buttonsPanel, cons);
        mainPanel.add(buttonsPanel);
        getContentPane().add(mainPanel);
        setIconImage(new ImageIcon(getClass().getResource("/Resources/lector.png")).getImage());
        // Enter pressed elsewhere in the dialog fires OK through this default button.
        getRootPane().setDefaultButton(buttonOK);
    }
}
