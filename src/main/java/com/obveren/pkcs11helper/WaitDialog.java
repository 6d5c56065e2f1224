/*
 * Shows a fixed-size dialog with an indeterminate "Please wait" progress bar, built in dialogInit,
 * which the JDialog constructor calls before this constructor's body runs.
 */
package com.obveren.pkcs11helper;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

public class WaitDialog extends JDialog {

    /**
     * Set in dialogInit during the superclass constructor; an initializer here would run
     * afterwards and overwrite it.
     */
    private JProgressBar bar;

    public WaitDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        // Runs after dialogInit centered the window on screen, so the final position is over the
        // parent.
        this.setLocationRelativeTo(parent);
    }

    @Override
    protected void dialogInit() {
        bar = new JProgressBar();
        bar.setIndeterminate(true);
        bar.setStringPainted(true);
        bar.setString("Please wait");

        super.dialogInit();

        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets.top = 5;
        constraints.insets.bottom = 5;

        JPanel panel = new JPanel(layout);
        panel.setBorder(BorderFactory.createEmptyBorder(10, 20, 5, 20));

        constraints.anchor = GridBagConstraints.CENTER;
        
        JPanel panelIn = new JPanel();
        panelIn.add(bar);
        layout.setConstraints(panelIn, constraints);
        panel.add(panelIn);
        
        getContentPane().add(panel);

        this.setIconImage(new ImageIcon(getClass().getResource("/Resources/chip.png")).getImage());
        pack();
        this.setResizable(false);
        this.setLocationRelativeTo(null);
        // The title-bar close button does nothing, so the code that shows the dialog must dispose
        // it.
        this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        // Makes the dialog modal even when the constructor was passed false.
        this.setModal(true);
    }

}
