/*
 * Shows a modal Swing dialog that asks for a password twice and reports whether the user accepted
 * matching entries. Document filters on both fields cap each entry at 16 characters. Per mode,
 * they enable the confirm field and then the OK button once the first and then the second entry
 * reach the required length: at least 4 in modes 0–1, exactly 16 in modes 2–3. The filters keep
 * the shared samePassword flag current, and the OK button, its Enter key and the button listener
 * close with success only while that flag is true. Two tip managers show a Caps Lock warning under
 * the focused field and a mismatch warning under OK.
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

@SuppressWarnings("serial")
class PasswordConfirmDialog extends JDialog {

	/**
	 * These initializers run after the JDialog constructor has already called dialogInit, so they
	 * reset the flags and replace both TipManager instances. The listeners read these fields when
	 * events fire, so they use the new objects. Fields assigned in dialogInit (bundle and the
	 * components) must stay without initializers, or they would be reset here.
	 */
	private boolean pressed_OK = false;
	private boolean tipShowing = false;
	/**
	 * True while the two entries are equal. The first field's filters also require OK to be
	 * enabled.
	 */
	private boolean samePassword = false;
	private final TipManager tipManager = new TipManager();
	private final TipManager sameTipManager = new TipManager();
	private ResourceBundle bundle;
	private JButton cancelButton;
	private JButton okButton;
	private JPasswordField pass;
	private JPasswordField passConfirm;
	private JLabel passLabel;

	boolean okPressed() {
		return pressed_OK;
	}
	
	String getPass() {
		return new String(pass.getPassword());
	}
	
	String getPassConfirm() {
		return new String(passConfirm.getPassword());
	}

	/**
	 * The mode picks the length rule and the title texts. A mode outside 0–3 installs no filter,
	 * so the confirm field and OK stay disabled.
	 */
	PasswordConfirmDialog(Frame owner, int mode) {
		super(owner, true);
		// okButton already exists here because dialogInit ran inside super(owner, true).
		okButton.setEnabled(false);
		bundle =  ResourceBundle.getBundle( "com/obveren/Bundle" );
		switch (mode) {

		// Modes 0 and 1: password of 4 to 16 characters
		case 0:
		case 1:

			PlainDocument pDoc = (PlainDocument) pass.getDocument();
			PlainDocument pDocC = (PlainDocument) passConfirm.getDocument();


			DocumentFilter passFilter = new DocumentFilter() {

				@Override
				public final void remove(FilterBypass fb, int offset,
						int length) throws BadLocationException {
					// The length read here is taken before the removal. The check below takes the
					// removed length off, so 4 characters minus 1 disables the confirm field.
					String text = fb.getDocument().getText(0, fb.getDocument().getLength());
					if (text.length() > 0) {
						super.remove(fb, offset, length);
						if (((text.length() - length) < 4))
							passConfirm.setEnabled(false);
						// The first field's filters count a match only while OK is enabled, which
						// means the confirm entry has reached the minimum length. Editing this
						// field updates the flag but does not change OK's state or the mismatch
						// tip.
						samePassword = okButton.isEnabled() && getPass().equals(getPassConfirm());
					}
				}

				@Override
				public final void replace(FilterBypass fb, int offset,
						int length, String str, AttributeSet attrs)
								throws BadLocationException {
					String aux = fb.getDocument().getText(0, fb.getDocument().getLength());
					// The cap counts the text as the replacement leaves it. An insert that
					// would pass 16, such as pasting 2 characters into 15, is dropped entirely,
					// not truncated.
					aux = aux.substring(0, offset) + str + aux.substring(offset + length);
					if (aux.length() <= 16 ){
						super.replace(fb, offset, length, str, attrs);
						if (aux.length() >= 4)
							passConfirm.setEnabled(true);
						else
							passConfirm.setEnabled(false);
						samePassword = okButton.isEnabled() && getPass().equals(getPassConfirm());
					}
				}
			};
			DocumentFilter passConfirmFilter = new DocumentFilter() {

				@Override
				public final void remove(FilterBypass fb, int offset,
						int length) throws BadLocationException {
					String text = fb.getDocument().getText(0, fb.getDocument().getLength());
					if (text.length() > 0) {
						super.remove(fb, offset, length);
						if (((text.length() - length) < 4))
							okButton.setEnabled(false);
						// Unlike the first field's filter, this recomputes the match without the
						// OK-enabled guard and shows or hides the mismatch tip on every deletion.
						samePassword = getPass().equals(getPassConfirm());
						if (!samePassword)
							sameTipManager.show(okButton, TipManager.TYPE_SAME);
						else
							sameTipManager.hide();
					}
				}

				@Override
				public final void replace(FilterBypass fb, int offset,
						int length, String str, AttributeSet attrs)
								throws BadLocationException {
					String aux = fb.getDocument().getText(0, fb.getDocument().getLength());
					aux = aux.substring(0, offset) + str + aux.substring(offset + length);
					if (aux.length() <= 16) {
						super.replace(fb, offset, length, str, attrs);
						if (aux.length() >= 4) {
							okButton.setEnabled(true);
							// Making OK the root pane's default button lets Enter in a field
							// trigger it; the button listener still checks samePassword before
							// closing.
							getRootPane().setDefaultButton(okButton);
							samePassword = getPass().equals(getPassConfirm());
							if (!samePassword)
								sameTipManager.show(okButton, TipManager.TYPE_SAME);
							else
								sameTipManager.hide();
						} else {
							okButton.setEnabled(false);
							// Below the minimum length the flag is forced false, even if the two
							// short entries are equal.
							samePassword = false;
						}
					}
				}
			};

			pDoc.setDocumentFilter(passFilter);
			pDocC.setDocumentFilter(passConfirmFilter);
			// Mode 1 changes only the texts; its length rules are those of mode 0.
			if (mode == 1) {
				setTitle( bundle.getString("PasswordDialog.tittle2") );
				passLabel.setText(bundle.getString("PasswordDialog.passLabel.text2"));
			}
			break;
			
		// Modes 2 and 3: password of exactly 16 characters
		case 2:
		// The 16 cap combined with enabling only at exactly 16 means both fields must be full. For
		// example, 15 characters leave the confirm field disabled, and typing the 16th enables it.
		case 3:
			if (mode == 2) {
				setTitle( bundle.getString("PasswordDialog.tittle3") );
				passLabel.setText(bundle.getString("PasswordDialog.passLabel.text3"));
			} else if (mode == 3) {
				setTitle( bundle.getString("PasswordDialog.tittle4") );
				passLabel.setText(bundle.getString("PasswordDialog.passLabel.text4"));
			}

			PlainDocument pDoc2 = (PlainDocument) pass.getDocument();
			PlainDocument pDocC2 = (PlainDocument) passConfirm.getDocument();

			DocumentFilter passFilter2 = new DocumentFilter() {

				@Override
				public final void remove(FilterBypass fb, int offset,
						int length) throws BadLocationException {
					String text = fb.getDocument().getText(0, fb.getDocument().getLength());
					if (text.length() > 0) {
						super.remove(fb, offset, length);
						// Since the entry can never exceed 16, any deletion from a full entry
						// disables the confirm field again.
						if (((text.length() - length) < 16))
							passConfirm.setEnabled(false);
						samePassword = okButton.isEnabled() && getPass().equals(getPassConfirm());
					}
				}

				@Override
				public final void replace(FilterBypass fb, int offset,
						int length, String str, AttributeSet attrs)
								throws BadLocationException {
					String aux = fb.getDocument().getText(0, fb.getDocument().getLength());
					aux = aux.substring(0, offset) + str + aux.substring(offset + length);
					if (aux.length() <= 16){
						super.replace(fb, offset, length, str, attrs);
						if (aux.length() == 16)
							passConfirm.setEnabled(true);
						else
							passConfirm.setEnabled(false);
						samePassword = okButton.isEnabled() && getPass().equals(getPassConfirm());
					}
				}
			};
			DocumentFilter passConfirmFilter2 = new DocumentFilter() {

				@Override
				public final void remove(FilterBypass fb, int offset,
						int length) throws BadLocationException {
					String text = fb.getDocument().getText(0, fb.getDocument().getLength());
					if (text.length() > 0) {
						super.remove(fb, offset, length);
						if (((text.length() - length) < 16))
							okButton.setEnabled(false);
						samePassword = getPass().equals(getPassConfirm());
						if (!samePassword)
							sameTipManager.show(okButton, TipManager.TYPE_SAME);
						else
							sameTipManager.hide();
					}
				}

				@Override
				public final void replace(FilterBypass fb, int offset,
						int length, String str, AttributeSet attrs)
								throws BadLocationException {
					String aux = fb.getDocument().getText(0, fb.getDocument().getLength());
					aux = aux.substring(0, offset) + str + aux.substring(offset + length);
					if (aux.length() <= 16) {
						super.replace(fb, offset, length, str, attrs);
						if (aux.length() == 16) {
							okButton.setEnabled(true);
							getRootPane().setDefaultButton(okButton);
							samePassword = getPass().equals(getPassConfirm());
							if (!samePassword)
								sameTipManager.show(okButton, TipManager.TYPE_SAME);
							else
								sameTipManager.hide();
						} else {
							okButton.setEnabled(false);
							samePassword = false;
						}
					}
				}
			};

			pDoc2.setDocumentFilter(passFilter2);
			pDocC2.setDocumentFilter(passConfirmFilter2);
			break;
		}
		setLocale( Locale.getDefault() );
		// dialogInit centred the dialog on the screen; this re-centres it on the owner when one is
		// given.
		if ( owner != null ) this.setLocationRelativeTo( owner );
		pack();
	}
	
	/**
	 * The JDialog constructor calls this before the subclass constructor body runs, so the
	 * components, bundle and listeners are all ready when the constructor configures modes.
	 */
	protected void dialogInit() {
		bundle =  ResourceBundle.getBundle( "com/obveren/Bundle" );
		setTitle( bundle.getString("PasswordDialog.tittle") );
		
        passLabel = new JLabel(bundle.getString("PasswordDialog.passLabel.text"));
        pass = new JPasswordField("", 20);
        passConfirm = new JPasswordField("", 20);
        passConfirm.setEnabled(false);
        okButton = new JButton(bundle.getString("PasswordDialog.okButton.text"));
        cancelButton = new JButton(bundle.getString("PasswordDialog.cancelButton.text"));
        
		super.dialogInit();
		

		// One listener instance is attached to the dialog, both fields and both buttons, so Escape
		// cancels from any of them.
		KeyAdapter keylistener = new KeyAdapter() {

			public final void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE || (e.getSource() == cancelButton && e.getKeyCode() == KeyEvent.VK_ENTER)) {
					pressed_OK = false;
					setVisible(false);
				}
				if ((e.getSource() == okButton && e.getKeyCode() == KeyEvent.VK_ENTER)) {
					// OK counts as pressed only on a match; the dialog stays open until the
					// passwords match.
					pressed_OK = samePassword;
					if (samePassword)
						setVisible(false);
				}
				// The Caps Lock warning is handled only off macOS. It is shown under whichever
				// field owns focus, and tipShowing prevents showing it twice.
				if (e.getKeyCode() == KeyEvent.VK_CAPS_LOCK && !Utilities.isMac) {
					if (Toolkit.getDefaultToolkit().getLockingKeyState(
							KeyEvent.VK_CAPS_LOCK)) {
						if (!tipShowing) {
							if (pass.isFocusOwner())
								tipManager.show(pass,
										TipManager.TYPE_MAYUS);
							else if (passConfirm.isFocusOwner())
								tipManager.show(passConfirm,
										TipManager.TYPE_MAYUS);
							tipShowing = true;
						} else if (Utilities.isLinux) {
							tipManager.hide();
							tipShowing = false;
						}
					} else {
						tipManager.hide();
						tipShowing = false;
					}
				}
			}
		};
		addKeyListener(keylistener);

		ActionListener buttonListener = e -> {

			Object source = e.getSource();
			// Any source other than OK, or OK on a mismatch, clears the flag, so cancel
			// always reports false.
			pressed_OK = source == okButton && samePassword;
			if (pressed_OK) {
				if (samePassword) {
					setVisible(false);
				}
			} else if (source == cancelButton)
				setVisible(false);

		};

		// A single constraints object is reused for every row. GridBagLayout.setConstraints stores
		// a copy, so later gridy changes do not move rows already added.
		GridBagLayout gl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets.top = 5;
		gbc.insets.bottom = 5;
		JPanel pM = new JPanel(gl);
		pM.setBorder(BorderFactory.createEmptyBorder(10, 20, 5, 20));

		gbc.anchor = GridBagConstraints.CENTER;
		gl.setConstraints(passLabel, gbc);
		pM.add(passLabel);

		gbc.gridy = 1;
		gl.setConstraints(pass, gbc);
		pass.addKeyListener(keylistener);
		// Each field shows the Caps Lock tip when it gains focus with the lock on, and hides it on
		// losing focus.
		if (!Utilities.isMac)
			pass.addFocusListener(new FocusListener() {
	
				public final void focusGained(FocusEvent e) {
	
					if (Toolkit.getDefaultToolkit().getLockingKeyState(
							KeyEvent.VK_CAPS_LOCK)) {
						tipManager.show(pass,
								TipManager.TYPE_MAYUS);
						tipShowing = true;
					}
				}
	
				public final void focusLost(FocusEvent e) {
					tipManager.hide();
					tipShowing = false;
	
				}
	
			});
		pM.add(pass);
		gbc.gridy = 2;
		gl.setConstraints(passConfirm, gbc);
		passConfirm.addKeyListener(keylistener);
		if (!Utilities.isMac)
			passConfirm.addFocusListener(new FocusListener() {
	
				public final void focusGained(FocusEvent e) {
	
					if (Toolkit.getDefaultToolkit().getLockingKeyState(
							KeyEvent.VK_CAPS_LOCK)) {
						tipManager.show(passConfirm,
								TipManager.TYPE_MAYUS);
						tipShowing = true;
					}
				}
	
				public final void focusLost(FocusEvent e) {
					tipManager.hide();
					tipShowing = false;
	
				}
	
			});
		pM.add(passConfirm);
		gbc.gridy = 3;
		// The full row width is set only before the button panel row, so the field rows above keep
		// the default width.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		JPanel pB = new JPanel();
		gbc.anchor = GridBagConstraints.CENTER;
		okButton.addActionListener(buttonListener);
		okButton.addKeyListener(keylistener);
		// Moving focus to OK while the entries differ shows the mismatch tip; leaving OK hides it.
		okButton.addFocusListener(new FocusListener() {

			public final void focusGained(FocusEvent e) {

				if (!samePassword) {
					sameTipManager.show(okButton,
							TipManager.TYPE_SAME);
				}
			}

			public final void focusLost(FocusEvent e) {
				sameTipManager.hide();
			}

		});
		pB.add(okButton);
		cancelButton.addActionListener(buttonListener);
		cancelButton.addKeyListener(keylistener);
		pB.add(cancelButton);
		gl.setConstraints(pB, gbc);

		pM.add(pB);
		getContentPane().add(pM);

		setIconImage(new ImageIcon(getClass().getResource(
				"/Resources/chip.png")).getImage());

		pack();
		setResizable(false);
		// This centres the dialog on the screen, because dialogInit runs before the constructor
		// knows the owner.
		setLocationRelativeTo( null );
	}


	/**
	 * The dialog is modal, so setVisible(true) blocks until a listener hides it. The result is
	 * true only when the dialog closed through OK with matching entries.
	 */
	boolean showDialog() {
		setVisible(true);
		return okPressed();
	}
	
	 /**
	  * Each instance holds at most one popup, because show always hides the previous one first.
	  * Separate instances let the Caps Lock tip and the mismatch tip appear and disappear
	  * independently.
	  */
	 final class TipManager {

		public final static int TYPE_MAYUS = 0;
		public final static int TYPE_SAME = 1;

		private Popup popup;

		final void show(JComponent owner, int type) {
			hide();

			JToolTip tip = owner.createToolTip();

			switch (type) {
			case TYPE_MAYUS:
				tip.setTipText(bundle.getString("PasswordDialog.mayus"));
				break;
			default:
				// Any type other than TYPE_MAYUS gets the no-match text.
				tip.setTipText(bundle.getString("PasswordDialog.noMatch"));
				break;
			}

			PopupFactory popupFactory = PopupFactory.getSharedInstance();
			// The popup is placed in screen coordinates, at the owner's left edge just below its
			// bottom edge.
			Point location = owner.getLocationOnScreen();
			popup = popupFactory.getPopup(owner, tip, location.x, location.y
					+ owner.getHeight());

			popup.show();
		}

		/**
		 * It is safe to call when nothing is showing, and it clears the reference so the next show
		 * starts fresh.
		 */
		final void hide() {
			if (popup != null) {
				popup.hide();
				popup = null;
			}
		}

	}



}
