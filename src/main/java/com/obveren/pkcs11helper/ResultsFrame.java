/*
 * Shows the progress and the result of an operation started from another window, with Back to
 * return to that window and Finish to close both.
 */
package com.obveren.pkcs11helper;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

public class ResultsFrame extends JFrame {

    private final JLabel label1 = new JLabel();
    private final JLabel label3 = new JLabel();
    private final JTextArea textArea = new JTextArea(4, 40);
    private final JButton buttonBack = new JButton();
    private final JButton buttonFinish = new JButton();

    /**
     * @param parent  window that Back shows again and Finish closes
     * @param label1  operation status
     * @param label3  operation detail
     * @param enabled initial state of both buttons
     */
    public ResultsFrame(final JFrame parent, String label1, String label3, boolean enabled) {
        final ResourceBundle bundle = ResourceBundle.getBundle("com/obveren/Bundle");
        setTitle(parent.getTitle());
        // The buttons decide where the user goes, so the close box does nothing.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        this.label1.setFont(new Font("SansSerif", Font.BOLD, 12));
        this.label1.setText(label1);
        this.label3.setFont(new Font("SansSerif", Font.PLAIN, 12));
        this.label3.setText(label3);
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setFocusable(false);

        buttonBack.setFont(new Font("SansSerif", Font.BOLD, 11));
        buttonBack.setText(bundle.getString("MainFrame.jButton4.text"));
        buttonBack.addActionListener(e -> {
            parent.setVisible(true);
            dispose();
        });
        buttonFinish.setFont(new Font("SansSerif", Font.BOLD, 11));
        buttonFinish.setText(bundle.getString("ResultsFrame.finish"));
        buttonFinish.addActionListener(e -> {
            parent.dispose();
            dispose();
        });
        setEnableButton(enabled, enabled);

        JPanel labels = new JPanel(new GridLayout(2, 1));
        labels.add(this.label1);
        labels.add(this.label3);
        JPanel buttons = new JPanel();
        buttons.add(buttonBack);
        buttons.add(buttonFinish);
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 20, 5, 20));
        panel.add(labels, BorderLayout.NORTH);
        panel.add(new JScrollPane(textArea), BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.SOUTH);
        getContentPane().add(panel);

        setIconImage(new ImageIcon(getClass().getResource("/Resources/fnmtNegro.png")).getImage());
        pack();
        setResizable(false);
        setLocationRelativeTo(parent);
    }

    public void setTextLabel1(String text) {
        label1.setText(text);
    }

    public void setTextLabel3(String text) {
        label3.setText(text);
    }

    /**
     * Shows the result text. The callers pass 1 as kind; the text always replaces what was shown.
     */
    public void setTextArea(String text, int kind) {
        textArea.setText(text);
    }

    public void setEnableButton(boolean finish, boolean back) {
        buttonFinish.setEnabled(finish);
        buttonBack.setEnabled(back);
    }
}
