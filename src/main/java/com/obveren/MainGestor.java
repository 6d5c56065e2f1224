/*
 * Shows the certificates stored on a smart card, fills a details panel for the selected one, and
 * drives deleting, importing, PIN change and PIN unblock. Loading goes through PKCS11Helper:
 * loadCertificates opens or reuses a PKCS#11 session, chooses the slot session in se, and fills
 * certs and publics, returning the labels the JList shows. The selection listener then reads
 * certs, publics and pk11h.hObjects at the same list index, so all three must stay in step with
 * the list. Slow work runs in a SwingWorker while a modal WaitDialog blocks the window, and done()
 * applies the result on the event thread, reading the error flag the worker left to decide whether
 * the list stays enabled. PIN change and unblock skip PKCS#11 and reach the card through
 * PCSCHelper and a CeresCommand chosen by card type.
 */
package com.obveren;

import com.obveren.pkcs11helper.CeresCommand;
import com.obveren.pkcs11helper.CeresCommand_v5;
import com.obveren.pkcs11helper.Constants;
import com.obveren.pkcs11helper.MyUncaughtExceptionHandler;
import com.obveren.pkcs11helper.PCSCHelper;
import com.obveren.pkcs11helper.PKCS11Helper;
import com.obveren.pkcs11helper.Utilities;
import com.obveren.pkcs11helper.WaitDialog;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;

import javax.security.auth.x500.X500Principal;
import javax.smartcardio.CardTerminal;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public class MainGestor extends JFrame
{
	/**
	 * Assigned near the end of the constructor, after the log4j system properties are set;
	 * loadCertificates and the workers log through it, so it is in place before any of them can
	 * run.
	 */
	static Logger log;
	/**
	 * Replaced by a new dialog, owned by this frame, on each import click that passes the checks
	 * on certs.
	 */
	SelectFile selectFile;
	
	/**
	 * Reloaded by several handlers before use. deleteCertificate reads it without reloading, and
	 * deleteButton is enabled only by a successful loadCertificates, which sets this field first.
	 */
	private ResourceBundle bundle;

	// Error en modulo PKCS#11
	private boolean error = true;
	
	// Session
	private long se = 0;
	/**
	 * Reader position picked from the combo in loadCertificates; it is written only when more than
	 * one session is open. deleteCertificate uses it to pick the pk11h.tarjetas entry whose
	 * manufacturerID decides the login mode.
	 */
	int index;
	/**
	 * Created lazily by loadCertificates and dropped and rebuilt when it is called with reset
	 * true; exit and the reset path close its sessions only when p11 is set.
	 */
	private PKCS11Helper pk11h;
	/**
	 * Replaced with a new helper at the start of each PIN change or unblock worker; done()
	 * disconnects it after showing the result.
	 */
	private PCSCHelper pcsc;
	/**
	 * Set by each PIN worker to CeresCommand_v5 or CeresCommand, depending on pcsc.currentCardType
	 * after connecting.
	 */
	private CeresCommand ceres;
	// Listas de certificados (x509 y de tipo de clave) y de leidos
	private X509Certificate[] certs = null;
	/**
	 * Key type strings from pk11h.getTypePublicKeys, read at the selected list index, so the list
	 * order must match the order of certs.
	 */
	ArrayList<String> publics = null;
	// Formateador para las fechas de los certificados
	private static final DateFormat dateFormat = new SimpleDateFormat("dd / MM / yy (HH:mm:ss)");
	// ArrayList de handlers de sesion y contenedores
	private ArrayList<Long> session = null;

	private JButton deleteButton;
	private JButton changePinButton;
	private JButton exitButton;
	private JButton unblockPinButton;
	private JMenu jMenu1;
	private JMenuBar jMenuBar1;
	private JPanel jPanel1;
	private JPanel jPanel2;
	private JPanel jPanel3;
	private JPanel jPanel5;
	private JLabel labelCurrentStatus;
	private JLabel labelEndDate;
	private JLabel labelFNMT;
	private JLabel labelID;
	private JLabel labelIconStatus;
	private JLabel labelKeyType;
	private JLabel labelLabel;
	private JLabel labelLabel1;
	private JLabel labelLabel2;
	private JLabel labelLogo;
	private JLabel labelStartDate;
	private JLabel labelIssuer;
	private JLabel labelValidity;
	/**
	 * Holds either one label per certificate, or a single message string while it is disabled; the
	 * selection listener indexes certs with its selection.
	 */
	private JList listCertificates;
	private JButton loadButton;
	private JButton importButton;
	private JScrollPane scrollPaneList;
	private JTextField textFieldCurrentStatus;
	private JTextField textFieldEndDate;
	private JTextField textFieldID;
	private JTextField textFieldKeyType;
	private JTextField textFieldLabel;
	private JTextField textFieldStartDate;
	private JTextField textFieldIssuer;

	/**
	 * Builds every component, lays them out with GroupLayout, wires the list, mouse and key
	 * listeners, and then sets up logging; the card is read only when loadButton or another action
	 * runs.
	 */
	public MainGestor()
	{
		// Inside the anonymous listeners this refers to the listener, so the frame is captured
		// here and passed as the owner of dialogs and as the parent for the card operations.
		final MainGestor self = this;
		
		jPanel1 = new JPanel();
		labelFNMT = new JLabel();
		labelLogo = new JLabel();
		labelLabel1 = new JLabel();
		labelLabel2 = new JLabel();
		jPanel2 = new JPanel();
		scrollPaneList = new JScrollPane();
		listCertificates = new JList();
		loadButton = new JButton();
		deleteButton = new JButton();
		exitButton = new JButton();
		jPanel3 = new JPanel();
		labelLabel = new JLabel();
		labelID = new JLabel();
		labelIssuer = new JLabel();
		textFieldLabel = new JTextField();
		textFieldID = new JTextField();
		textFieldIssuer = new JTextField();
		labelValidity = new JLabel();
		labelStartDate = new JLabel();
		labelEndDate = new JLabel();
		labelCurrentStatus = new JLabel();
		textFieldStartDate = new JTextField();
		textFieldEndDate = new JTextField();
		textFieldCurrentStatus = new JTextField();
		labelIconStatus = new JLabel();
		labelKeyType = new JLabel();
		textFieldKeyType = new JTextField();
		jPanel5 = new JPanel();
		importButton = new JButton();
		changePinButton = new JButton();
		unblockPinButton = new JButton();
		jMenuBar1 = new JMenuBar();
		jMenu1 = new JMenu();

		// Closing the window ends the process directly; the exit method and its session close run
		// only from exitButton or from the key listener.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// This local shadows the field, which stays null until a handler or loadCertificates
		// assigns it.
		ResourceBundle bundle = ResourceBundle.getBundle("com/obveren/Bundle"); //$NON-NLS-1$
		setTitle(bundle.getString("MainGestor.title")); //$NON-NLS-1$

		labelFNMT.setFont(new Font("SansSerif", Font.BOLD, 18)); //$NON-NLS-1$
		labelFNMT.setText(bundle.getString("MainGestor.labelFNMT.text")); //$NON-NLS-1$
		labelFNMT.setFocusable(false);

		labelLogo.setHorizontalAlignment(SwingConstants.CENTER);
		labelLogo.setIcon(new ImageIcon(getClass().getResource("/Resources/fnmtNegro.png"))); //$NON-NLS-1$
		labelLogo.setFocusable(false);
		// Minimum, preferred and maximum are all 70 by 70, so pack gives the logo label exactly
		// that size; the scaling near the end of the constructor relies on it.
		labelLogo.setMaximumSize(new java.awt.Dimension(70, 70));
		labelLogo.setMinimumSize(new java.awt.Dimension(70, 70));
		labelLogo.setPreferredSize(new java.awt.Dimension(70, 70));

		labelLabel1.setFont(new Font("SansSerif", Font.PLAIN, 12)); //$NON-NLS-1$
		labelLabel1.setText(bundle.getString("MainGestor.labelLabel1.text")); //$NON-NLS-1$
		labelLabel1.setFocusable(false);

		labelLabel2.setFont(new Font("SansSerif", Font.BOLD, 12)); //$NON-NLS-1$
		labelLabel2.setText(bundle.getString("MainGestor.labelLabel2.text")); //$NON-NLS-1$
		labelLabel2.setFocusable(false);

		// Header panel: the title and two text labels are stacked on the left and the logo sits on
		// the right at a fixed 70 pixels wide.
		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(
				jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(jPanel1Layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addGroup(jPanel1Layout.createSequentialGroup()
										.addComponent(labelFNMT, GroupLayout.DEFAULT_SIZE, 455, Short.MAX_VALUE)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED))
										.addGroup(jPanel1Layout.createSequentialGroup()
												.addGap(6, 6, 6)
												.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
														.addComponent(labelLabel2)
														.addComponent(labelLabel1))
														.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
														.addComponent(labelLogo, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
														.addContainerGap())
				);
		jPanel1Layout.setVerticalGroup(
				jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(jPanel1Layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(labelLogo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addGroup(jPanel1Layout.createSequentialGroup()
										.addComponent(labelFNMT)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(labelLabel1)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(labelLabel2)))
										.addContainerGap(11, Short.MAX_VALUE))
				);

		labelLabel2.getAccessibleContext().setAccessibleName(bundle.getString("MainGestor.labelLabel2.AccessibleContext.accessibleName")); //$NON-NLS-1$

		// Framed panel that holds the certificate list and the load, delete and exit buttons.
		jPanel2.setBorder(BorderFactory.createTitledBorder(null, bundle.getString("MainGestor.jPanel2.border.title"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new java.awt.Font("SansSerif", Font.PLAIN, 12))); //$NON-NLS-1$
		jPanel2.setToolTipText(bundle.getString("MainGestor.jPanel2.toolTipText")); //$NON-NLS-1$

		scrollPaneList.setFocusable(false);

		listCertificates.setFont(new java.awt.Font("SansSerif", Font.PLAIN, 12)); //$NON-NLS-1$
		// The details panel shows one certificate, and certs is indexed by one selected position,
		// so only single selection is allowed.
		listCertificates.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		listCertificates.setFocusable(false);
		// Fires on every selection change, including the change when setListData replaces the
		// entries and the one when setSelectedIndex(0) runs after a load, so the details follow
		// each reload.
		listCertificates.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent evt) 
			{
				// The deferred task below reads the field, so it is loaded here even when no
				// certificate load has set it yet.
				MainGestor.this.bundle = ResourceBundle.getBundle("com/obveren/Bundle"); //$NON-NLS-1$
				// The task reads the selected index again when it runs, so the details shown match
				// the selection at that moment rather than at the time of the event.
				java.awt.EventQueue.invokeLater(() -> 
				{
					// The index is -1 when nothing is selected, for example right after the list
					// data has been replaced; the else branch then clears every detail field and
					// the status icon.
					if (listCertificates.getSelectedIndex() != -1)
					{
						String label, subject, issuer, issuerName = null; //$NON-NLS-1$ 
						X500Principal subjPrinc;

						// This is valid only while the list shows certificate labels. When it
						// holds a message the code disables the list and selects nothing, so no
						// index into certs is taken.
						X509Certificate cer = certs[listCertificates.getSelectedIndex()];
						// Obtención de datos
						subjPrinc = cer.getSubjectX500Principal();
						// RFC1779 output uses keywords such as CN and OU, which the prefix lookups
						// below search for.
						subject = subjPrinc.getName(X500Principal.RFC1779);
						issuer = cer.getIssuerDN().getName();
						// The nested ifs try CN, then OU, then O, then C, and stop at the first
						// non-null result; a subject that has no CN falls through to OU, and so
						// on.
						if ((label = Utilities.extraerString(subject, "CN=", ",", true)) == null) //$NON-NLS-1$ //$NON-NLS-2$
						if ((label = Utilities.extraerString(subject, "OU=", ",", true)) == null) //$NON-NLS-1$ //$NON-NLS-2$
						if ((label = Utilities.extraerString(subject, "O=", ",", true)) == null) //$NON-NLS-1$ //$NON-NLS-2$
						label = Utilities.extraerString(subject, "C=", ",", true); //$NON-NLS-1$ //$NON-NLS-2$
						// No known attribute was found, so the whole subject string is shown.
						if (label == null)
							label = subject;   
						textFieldLabel.setText(label);
						// The object handle comes from pk11h.hObjects at the same index as certs,
						// and se is the session that loadCertificates chose; the ID field keeps
						// its old text when the ID is null.
						byte[] id = pk11h.getID(se, pk11h.hObjects.get(listCertificates.getSelectedIndex()));
						if(id != null)
						{
							// An ID of 63 bytes or more gets the 11-point font; the hex text
							// itself is capped at 60 characters by bytesToHex.
							if(id.length > 62)
							{
								Font font = new java.awt.Font("SansSerif", Font.PLAIN, 11); //$NON-NLS-1$
								textFieldID.setFont(font);
							}
							else
							{
								Font font = new java.awt.Font("SansSerif", Font.PLAIN, 12); //$NON-NLS-1$
								textFieldID.setFont(font);
							}
							textFieldID.setText(bytesToHex(id));
						}
						// The issuer name comes from getIssuerDN().getName() rather than the
						// RFC1779 form, and the same CN, OU, O, C fallback is used, ending with
						// the full issuer string.
						if ((issuerName = Utilities.extraerString(issuer, "CN=", ",", true)) == null) //$NON-NLS-1$ //$NON-NLS-2$
						if ((issuerName = Utilities.extraerString(issuer, "OU=", ",", true)) == null) //$NON-NLS-1$ //$NON-NLS-2$
						if ((issuerName = Utilities.extraerString(issuer, "O=", ",", true)) == null) //$NON-NLS-1$ //$NON-NLS-2$
						issuerName = Utilities.extraerString(issuer, "C=", ",", true); //$NON-NLS-1$ //$NON-NLS-2$

						if (issuerName == null)
							issuerName = issuer;
						textFieldIssuer.setText(issuerName); 
						textFieldKeyType.setText(publics.get(listCertificates.getSelectedIndex())); 
						// The shared formatter prints day, month, two-digit year and time, for
						// example a notBefore at 09:05:00 on the first day of March shows as "01 /
						// 03 / yy (09:05:00)".
						textFieldStartDate.setText(dateFormat.format(cer.getNotBefore()));      
						textFieldEndDate.setText(dateFormat.format(cer.getNotAfter()));        

						try 
						{
							// checkValidity compares against the current time, giving three
							// outcomes: valid with the on icon, expired with the red icon, and not
							// yet valid with the off icon.
							certs[listCertificates.getSelectedIndex()].checkValidity();
							textFieldCurrentStatus.setText(MainGestor.this.bundle.getString("MainFrameGestor.valid"));                     //$NON-NLS-1$
							labelIconStatus.setIcon(new ImageIcon(getClass().getResource("/Resources/Ledon.png")));  //$NON-NLS-1$
						} 
						catch (CertificateExpiredException expired) 
						{
							textFieldCurrentStatus.setText(MainGestor.this.bundle.getString("MainFrameGestor.noValid"));
							labelIconStatus.setIcon(new ImageIcon(getClass().getResource("/Resources/Ledred.png"))); //$NON-NLS-1$
						}
						catch (CertificateNotYetValidException noyet) 
						{
							textFieldCurrentStatus.setText(MainGestor.this.bundle.getString("MainFrameGestor.noValidYet")); //$NON-NLS-1$
							labelIconStatus.setIcon(new ImageIcon(getClass().getResource("/Resources/Ledoff.png"))); //$NON-NLS-1$
						}
						// The window cannot be resized by the user, but pack still resizes it so
						// longer detail text fits.
						pack();
					}
					else
					{
						// Nothing is selected, so every detail field and the status icon are
						// cleared.
						textFieldLabel.setText(""); //$NON-NLS-1$
						textFieldID.setText(""); //$NON-NLS-1$
						textFieldIssuer.setText(""); //$NON-NLS-1$
						textFieldKeyType.setText(""); //$NON-NLS-1$
						textFieldStartDate.setText(""); //$NON-NLS-1$
						textFieldEndDate.setText(""); //$NON-NLS-1$ 
						textFieldCurrentStatus.setText(""); //$NON-NLS-1$  
						labelIconStatus.setIcon(null);
					}
				});
			}
		});
		scrollPaneList.setViewportView(listCertificates);

		loadButton.setFont(new java.awt.Font("SansSerif", Font.BOLD, 11)); //$NON-NLS-1$
		loadButton.setText(bundle.getString("MainGestor.loadButton.text")); //$NON-NLS-1$
		// Null sizes let the layout use the look-and-feel defaults, so the button widths are set
		// by the layout group instead.
		loadButton.setMaximumSize(null);
		loadButton.setMinimumSize(null);
		loadButton.setPreferredSize(null);
		// mouseClicked needs a press and release on the button; the Enter key is handled
		// separately by the key listener at the end of the constructor.
		loadButton.addMouseListener(new MouseAdapter() 
		{
			public void mouseClicked(MouseEvent evt) 
			{
				loadCertificatesWithWait();
			}
		});

		deleteButton.setFont(new java.awt.Font("SansSerif", Font.BOLD, 11)); //$NON-NLS-1$
		deleteButton.setText(bundle.getString("MainGestor.deleteButton.text")); //$NON-NLS-1$
		// Enabled only by a successful loadCertificates and disabled again whenever a load or
		// reload ends in a message.
		deleteButton.setEnabled(false);
		deleteButton.setMaximumSize(null);
		deleteButton.setMinimumSize(null);
		deleteButton.setPreferredSize(null);
		deleteButton.addMouseListener(new MouseAdapter() 
		{
			public void mouseClicked(MouseEvent evt) 
			{
				// A mouse listener hears clicks on the disabled button too.
				if (deleteButton.isEnabled())
					deleteCertificate();
			}
		});

		exitButton.setFont(new java.awt.Font("SansSerif", Font.BOLD, 11)); //$NON-NLS-1$
		exitButton.setText(bundle.getString("MainGestor.exitButton.text")); //$NON-NLS-1$
		exitButton.setMaximumSize(null);
		exitButton.setMinimumSize(null);
		exitButton.setPreferredSize(null);
		exitButton.addMouseListener(new MouseAdapter() 
		{
			public void mouseClicked(MouseEvent evt) 
			{
				exit();
			}
		});

		// The list is fixed at 298 pixels wide and 90 high, with the three buttons stacked to its
		// right at one common width.
		GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
		jPanel2.setLayout(jPanel2Layout);
		jPanel2Layout.setHorizontalGroup(
				jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(jPanel2Layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(scrollPaneList, GroupLayout.PREFERRED_SIZE, 298, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
								.addComponent(deleteButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(loadButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(exitButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
								.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				);
		jPanel2Layout.setVerticalGroup(
				jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(jPanel2Layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(loadButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(deleteButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(exitButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
						.addGroup(GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
								.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(scrollPaneList, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
								.addContainerGap())
				);

		// The details panel has a fixed preferred size of 527 by 243, which together with pack
		// sets the window width.
		jPanel3.setBorder(BorderFactory.createTitledBorder(null, bundle.getString("MainGestor.jPanel3.border.title"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new java.awt.Font("SansSerif", Font.PLAIN, 12))); //$NON-NLS-1$
		jPanel3.setMaximumSize(null);
		jPanel3.setPreferredSize(new java.awt.Dimension(527, 243));

		labelLabel.setFont(new Font("SansSerif", Font.BOLD, 12)); //$NON-NLS-1$
		labelLabel.setText(bundle.getString("MainGestor.labelLabel.text")); //$NON-NLS-1$
		labelLabel.setFocusable(false);

		labelID.setFont(new java.awt.Font("SansSerif", Font.BOLD, 12)); //$NON-NLS-1$
		labelID.setText(bundle.getString("MainGestor.labelID.text")); //$NON-NLS-1$
		labelID.setFocusable(false);

		labelIssuer.setFont(new java.awt.Font("SansSerif", Font.BOLD, 12)); //$NON-NLS-1$
		labelIssuer.setText(bundle.getString("MainGestor.labelTransmitter.text")); //$NON-NLS-1$
		labelIssuer.setFocusable(false);

		textFieldLabel.setEditable(false);
		textFieldLabel.setFont(new java.awt.Font("SansSerif", Font.PLAIN, 12)); //$NON-NLS-1$
		textFieldLabel.setHorizontalAlignment(JTextField.CENTER);
		textFieldLabel.setFocusable(false);

		textFieldID.setEditable(false);
		textFieldID.setFont(new java.awt.Font("SansSerif", Font.PLAIN, 12)); //$NON-NLS-1$
		textFieldID.setHorizontalAlignment(JTextField.CENTER);
		textFieldID.setFocusable(false);

		textFieldIssuer.setEditable(false);
		textFieldIssuer.setFont(new java.awt.Font("SansSerif", Font.PLAIN, 12)); //$NON-NLS-1$
		textFieldIssuer.setHorizontalAlignment(JTextField.CENTER);
		textFieldIssuer.setFocusable(false);

		labelValidity.setFont(new java.awt.Font("SansSerif", Font.PLAIN, 12)); //$NON-NLS-1$
		labelValidity.setText(bundle.getString("MainGestor.labelValidity.text")); //$NON-NLS-1$

		labelStartDate.setFont(new java.awt.Font("SansSerif", Font.BOLD, 12)); //$NON-NLS-1$
		labelStartDate.setText(bundle.getString("MainGestor.labelStartDate.text")); //$NON-NLS-1$
		labelStartDate.setFocusable(false);

		labelEndDate.setFont(new java.awt.Font("SansSerif", Font.BOLD, 12)); //$NON-NLS-1$
		labelEndDate.setText(bundle.getString("MainGestor.labelEndDate.text")); //$NON-NLS-1$
		labelEndDate.setFocusable(false);

		labelCurrentStatus.setFont(new java.awt.Font("SansSerif", Font.BOLD, 12)); //$NON-NLS-1$
		labelCurrentStatus.setText(bundle.getString("MainGestor.labelCurrentStatus.text")); //$NON-NLS-1$
		labelCurrentStatus.setFocusable(false);

		textFieldStartDate.setEditable(false);
		textFieldStartDate.setFont(new java.awt.Font("SansSerif", Font.PLAIN, 12)); //$NON-NLS-1$
		textFieldStartDate.setHorizontalAlignment(JTextField.CENTER);
		textFieldStartDate.setFocusable(false);

		textFieldEndDate.setEditable(false);
		textFieldEndDate.setFont(new java.awt.Font("SansSerif", Font.PLAIN, 12)); //$NON-NLS-1$
		textFieldEndDate.setHorizontalAlignment(JTextField.CENTER);
		textFieldEndDate.setFocusable(false);

		textFieldCurrentStatus.setEditable(false);
		textFieldCurrentStatus.setFont(new java.awt.Font("SansSerif", Font.PLAIN, 12)); //$NON-NLS-1$
		textFieldCurrentStatus.setHorizontalAlignment(JTextField.CENTER);
		textFieldCurrentStatus.setFocusable(false);

		labelIconStatus.setHorizontalAlignment(SwingConstants.RIGHT);
		// An empty titled border frames the status icon, which the selection listener sets or
		// clears.
		labelIconStatus.setBorder(BorderFactory.createTitledBorder("")); //$NON-NLS-1$

		labelKeyType.setFont(new java.awt.Font("SansSerif", Font.BOLD, 12)); //$NON-NLS-1$
		labelKeyType.setText(bundle.getString("MainGestor.labelKeyType.text")); //$NON-NLS-1$
		labelKeyType.setFocusable(false);

		textFieldKeyType.setEditable(false);
		textFieldKeyType.setFont(new java.awt.Font("SansSerif", Font.PLAIN, 12)); //$NON-NLS-1$
		textFieldKeyType.setHorizontalAlignment(JTextField.CENTER);
		textFieldKeyType.setFocusable(false);

		GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
		jPanel3.setLayout(jPanel3Layout);
		jPanel3Layout.setHorizontalGroup(
				jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(jPanel3Layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addGroup(jPanel3Layout.createSequentialGroup()
										.addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
												.addGroup(jPanel3Layout.createSequentialGroup()
														.addGap(27, 27, 27)
														.addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
																.addComponent(labelEndDate, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
																.addGroup(jPanel3Layout.createSequentialGroup()
																		.addComponent(labelStartDate, GroupLayout.PREFERRED_SIZE, 108, GroupLayout.PREFERRED_SIZE)
																		.addGap(0, 0, Short.MAX_VALUE))
																		.addComponent(labelCurrentStatus, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
																		.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED))
																		.addGroup(GroupLayout.Alignment.TRAILING, jPanel3Layout.createSequentialGroup()
																				.addComponent(labelValidity, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
																				.addGap(40, 40, 40)))
																				.addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
																						.addComponent(textFieldEndDate, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 237, Short.MAX_VALUE)
																						.addComponent(textFieldStartDate, GroupLayout.Alignment.LEADING)
																						.addComponent(textFieldCurrentStatus))
																						.addGap(41, 41, 41)
																						.addComponent(labelIconStatus, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE))
																						.addGroup(jPanel3Layout.createSequentialGroup()
																								.addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
																										.addComponent(labelLabel)
																										.addComponent(labelID)
																										.addComponent(labelIssuer)
																										.addComponent(labelKeyType))
																										.addGap(18, 18, 18)
																										.addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
																												.addComponent(textFieldKeyType)
																												.addComponent(textFieldID)
																												.addComponent(textFieldIssuer, GroupLayout.Alignment.TRAILING)
																												.addComponent(textFieldLabel, GroupLayout.Alignment.TRAILING))))
																												.addContainerGap())
				);
		jPanel3Layout.setVerticalGroup(
				jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(GroupLayout.Alignment.TRAILING, jPanel3Layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addGroup(jPanel3Layout.createSequentialGroup()
										.addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
												.addComponent(labelLabel)
												.addComponent(textFieldLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
												.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
												.addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
														.addComponent(labelID)
														.addComponent(textFieldID, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
														.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
														.addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
																.addComponent(labelIssuer)
																.addComponent(textFieldIssuer, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
																.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
																.addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
																		.addComponent(labelKeyType)
																		.addComponent(textFieldKeyType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
																		.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 16, Short.MAX_VALUE)
																		.addComponent(labelValidity)
																		.addGap(7, 7, 7)
																		.addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
																				.addComponent(labelStartDate)
																				.addComponent(textFieldStartDate, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
																				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
																				.addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
																						.addComponent(labelEndDate)
																						.addComponent(textFieldEndDate, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
																						.addGroup(jPanel3Layout.createSequentialGroup()
																								.addGap(0, 0, Short.MAX_VALUE)
																								.addComponent(labelIconStatus, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE)))
																								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
																								.addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
																										.addComponent(textFieldCurrentStatus, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
																										.addComponent(labelCurrentStatus, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
																										.addGap(7, 7, 7))
				);

		jPanel5.setBorder(BorderFactory.createTitledBorder(null, bundle.getString("MainGestor.jPanel4.border.title"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new java.awt.Font("SansSerif", Font.PLAIN, 12))); //$NON-NLS-1$
		jPanel5.setToolTipText(bundle.getString("MainGestor.jPanel4.toolTipText")); //$NON-NLS-1$

		importButton.setFont(new java.awt.Font("SansSerif", Font.BOLD, 11)); //$NON-NLS-1$
		importButton.setText(bundle.getString("MainGestor.loadButton2.text")); //$NON-NLS-1$
		// Three cases: certs null means nothing has been loaded and a warning asks for a load; 10
		// or more certificates shows the message under the key memoriaLlena; otherwise the import
		// dialog opens. For example, 9 certificates opens the dialog and 10 shows the warning. An
		// empty array after a load with no certificates also opens the dialog.
		importButton.addMouseListener(new MouseAdapter() 
		{
			public void mouseClicked(MouseEvent evt) 
			{
				ResourceBundle bundle = ResourceBundle.getBundle("com/obveren/Bundle"); //$NON-NLS-1$
				if(certs == null)
				{
					JOptionPane.showMessageDialog(self, bundle.getString("MainGestor.cargar"), null, JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$
				}
				else if(certs.length >= 10)
				{
					JOptionPane.showMessageDialog(self, bundle.getString("MainGestor.memoriaLlena"), null, JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$
				}
				else
				{
					selectFile = new SelectFile(self);
					selectFile.setVisible(true);
				}
			}
		});

		changePinButton.setFont(new java.awt.Font("SansSerif", Font.BOLD, 11)); //$NON-NLS-1$
		changePinButton.setText(bundle.getString("MainGestor.deleteButton2.text")); //$NON-NLS-1$
		// The PIN change runs in a worker behind a modal WaitDialog and reports one result string
		// from the bundle in a message dialog.
		changePinButton.addMouseListener(new MouseAdapter() 
		{
			public void mouseClicked(MouseEvent evt) 
			{
				ResourceBundle bundle = ResourceBundle.getBundle("com/obveren/Bundle"); //$NON-NLS-1$
				EventQueue.invokeLater(() ->
				{
					// setVisible(true) on the modal dialog blocks until done() disposes it, so
					// worker.execute has to come first or the worker would never start.
					final WaitDialog waitDialog = new WaitDialog(self, true);
					SwingWorker<String, Void> worker = new SwingWorker<String, Void>()
					{
						@Override
						protected String doInBackground()
						{
							// A fresh helper for each attempt, so the reader index and connection
							// never carry over from an earlier operation.
							pcsc = new PCSCHelper();

							// Comprueba que existan lectores
							ArrayList<String> lects = new ArrayList<String>();
							ArrayList<CardTerminal> allCardTerminals;
							// A null reader list gives the noReader message; a list with no names
							// gives noCard.
							if ((allCardTerminals = pcsc.listReaders(Constants.ONLY_FNMT)) != null)
							{
								for (CardTerminal t : allCardTerminals)
									lects.add(t.getName());
								// Comprueba si existe alguna tarjeta insertada en un lector
								if(!lects.isEmpty())
								{
									// Combo para la elección del lector
									if (lects.size() > 1)
										pcsc.index = Utilities.generateCombo(null, lects.toArray(new String[lects.size()]));
									else
										pcsc.index = 0;

									if(pcsc.index != -1)
									{
										// Conexion con la tarjeta
										if(pcsc.conectar())
										{
											// This card type needs setEAC2Channel to succeed
											// before any PIN command; a result of -1 returns
											// errorSession without trying the change.
											if(pcsc.currentCardType == Constants.CARD_IS_TC_FNMTv5)
											{
												ceres = new CeresCommand_v5(pcsc);
												// Envio EAC2 Channel
												//  -1 = Error
												//   0 = OK
												if(((CeresCommand_v5)ceres).setEAC2Channel() == -1)
													return bundle.getString("ResultsFrame.errorSession"); //$NON-NLS-1$
											}
											else
												ceres = new CeresCommand(pcsc);
											// Any result other than 0 or 1 maps to the errorPIN
											// message.
											int res = ceres.cambiarPIN(self);
											// 0 - cambiado OK
											// 1 - cancelar
											// 2 - fallo generico
											if (res == 0)
											{
												return bundle.getString("ResultsFrame.modifiedPIN"); //$NON-NLS-1$
											}
											else if(res == 1)
											{
												return bundle.getString("ResultsFrame.cancel"); //$NON-NLS-1$
											}
											else
												return bundle.getString("ResultsFrame.errorPIN"); //$NON-NLS-1$
										}
										else
											return bundle.getString("ResultsFrame.errorSession"); //$NON-NLS-1$
									}
									else
										return bundle.getString("ResultsFrame.cancel"); //$NON-NLS-1$
								}
								else
									return bundle.getString("ResultsFrame.noCard"); //$NON-NLS-1$
							}
							else
							{
								return bundle.getString("ResultsFrame.noReader");   } //$NON-NLS-1$
						}

						@Override
						protected void done() 
						{
							// The wait dialog is closed first so the result message is not hidden
							// behind it.
							waitDialog.dispose();
							try 
							{
								// get() returns the string from doInBackground; an exception
								// thrown there arrives as ExecutionException and is shown as the
								// general error.
								Object res = get();
								if(res != null)
									JOptionPane.showMessageDialog(self, res, null, JOptionPane.INFORMATION_MESSAGE);
								else
									JOptionPane.showMessageDialog(self, bundle.getString("MainGestor.error"), null, JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
								// showMessageDialog is modal, so the reader is disconnected only
								// after the user has dismissed the result.
								pcsc.disconnect();
							} 
							catch (InterruptedException | ExecutionException e1) 
							{
								JOptionPane.showMessageDialog(self, bundle.getString("MainGestor.error"), null, JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
							}
						}
					};
					worker.execute();
					waitDialog.setVisible(true);
				});
			}
		});

		unblockPinButton.setFont(new java.awt.Font("SansSerif", Font.BOLD, 11)); //$NON-NLS-1$
		unblockPinButton.setText(bundle.getString("MainGestor.exitButton2.text")); //$NON-NLS-1$
		// Unblock PIN: same worker, wait dialog and result handling as the change PIN button.
		unblockPinButton.addMouseListener(new MouseAdapter() 
		{
			public void mouseClicked(MouseEvent evt) 
			{
				ResourceBundle bundle = ResourceBundle.getBundle("com/obveren/Bundle"); //$NON-NLS-1$
				EventQueue.invokeLater(() ->
				{
					final WaitDialog waitDialog = new WaitDialog(self, true);
					SwingWorker<String, Void> worker = new SwingWorker<String, Void>()
					{
						@Override
						protected String doInBackground()
						{
							// This flow is the same as the one on changePinButton, except that it
							// calls desbloquearPIN instead of cambiarPIN.
							pcsc = new PCSCHelper();

							// Comprueba que existan lectores
							ArrayList<String> lects = new ArrayList<String>();
							ArrayList<CardTerminal> allCardTerminals;
							if ((allCardTerminals = pcsc.listReaders(Constants.ONLY_FNMT)) != null)
							{
								for (CardTerminal t : allCardTerminals)
									lects.add(t.getName());
								// Comprueba si existe alguna tarjeta insertada en un lector
								if(!lects.isEmpty())
								{
									// Combo para la elección del lector
									if (lects.size() > 1)
										pcsc.index = Utilities.generateCombo(null, lects.toArray(new String[lects.size()]));
									else
										pcsc.index = 0;

									if(pcsc.index != -1)
									{
										// Conexion con la tarjeta
										if(pcsc.conectar())
										{
											if(pcsc.currentCardType == Constants.CARD_IS_TC_FNMTv5)
											{
												ceres = new CeresCommand_v5(pcsc);
												// Envio EAC2 Channel
												//  -1 = Error
												//   0 = OK
												if(((CeresCommand_v5)ceres).setEAC2Channel() == -1)
													return bundle.getString("ResultsFrame.errorSession"); //$NON-NLS-1$
											}
											else
												ceres = new CeresCommand(pcsc);
											// The codes mirror cambiarPIN: 0 unblocked, 1
											// cancelled, any other value errorPIN.
											int res = ceres.desbloquearPIN(self);
											// 0 - desbloqueado OK
											// 1 - cancelar
											// 2 - fallo generico
											if (res == 0)
											{
												return bundle.getString("ResultsFrame.unlockOK"); //$NON-NLS-1$
											}
											else if(res == 1)
											{
												return bundle.getString("ResultsFrame.cancel"); //$NON-NLS-1$
											}
											else
												return bundle.getString("ResultsFrame.errorPIN"); //$NON-NLS-1$
										}
										else
											return bundle.getString("ResultsFrame.errorSession"); //$NON-NLS-1$
									}
									else
										return bundle.getString("ResultsFrame.cancel"); //$NON-NLS-1$
								}
								else
									return bundle.getString("ResultsFrame.noCard"); //$NON-NLS-1$
							}
							else
							{
								return bundle.getString("ResultsFrame.noReader");   } //$NON-NLS-1$
						}

						@Override
						protected void done() 
						{
							waitDialog.dispose();
							try 
							{
								Object res = get();
								if(res != null)
									JOptionPane.showMessageDialog(self, res, null, JOptionPane.INFORMATION_MESSAGE);
								else
									JOptionPane.showMessageDialog(self, bundle.getString("MainGestor.error"), null, JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
								// Runs after the modal result dialog closes, as in the change PIN
								// flow.
								pcsc.disconnect();
							} 
							catch (InterruptedException | ExecutionException e1) 
							{
								JOptionPane.showMessageDialog(self, bundle.getString("MainGestor.error"), null, JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
							}
						}
					};
					worker.execute();
					waitDialog.setVisible(true);
				});
			}
		});

		GroupLayout jPanel5Layout = new GroupLayout(jPanel5);
		jPanel5.setLayout(jPanel5Layout);
		// Action panel: import, change PIN and unblock PIN stacked at a common width of at least
		// 100 pixels.
		jPanel5Layout.setHorizontalGroup(
				jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGap(0, 130, Short.MAX_VALUE)
				.addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(jPanel5Layout.createSequentialGroup()
								.addContainerGap()
								.addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
										.addComponent(importButton, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
										.addComponent(changePinButton, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
										.addComponent(unblockPinButton, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE))
										.addContainerGap(8, Short.MAX_VALUE)))
				);
		jPanel5Layout.setVerticalGroup(
				jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGap(0, 0, Short.MAX_VALUE)
				.addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(jPanel5Layout.createSequentialGroup()
								.addGap(9, 9, 9)
								.addComponent(importButton)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(changePinButton)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(unblockPinButton)
								.addContainerGap(5, Short.MAX_VALUE)))
				);

		jMenuBar1.setBorder(null);
		jMenuBar1.setFocusable(false);

		jMenu1.setText(bundle.getString("MainGestor.jMenu1.text")); //$NON-NLS-1$
		jMenu1.setFocusable(false);
		jMenu1.setHorizontalAlignment(SwingConstants.RIGHT);
		jMenu1.setHorizontalTextPosition(SwingConstants.RIGHT);
		// Clicking the menu title shows an information dialog with the application name from the
		// bundle, a fixed version string and the logo scaled to 40 by 40.
		jMenu1.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent evt) 
			{
				ImageIcon icon = new ImageIcon(this.getClass().getResource("/Resources/fnmtNegro.png")); //$NON-NLS-1$
				Image image = icon.getImage();
				Image newimg = image.getScaledInstance(40, 40, Image.SCALE_SMOOTH);
				icon = new ImageIcon(newimg);
				MainGestor.this.bundle = ResourceBundle.getBundle("com/obveren/Bundle"); //$NON-NLS-1$
				JOptionPane.showMessageDialog(self, MainGestor.this.bundle.getString("MainCertsUpdate.app") + "\n1.4.0.8", null, JOptionPane.INFORMATION_MESSAGE, icon);                   //$NON-NLS-1$ //$NON-NLS-2$
			}
		});
		jMenuBar1.add(jMenu1);

		setJMenuBar(jMenuBar1);

		// Frame layout: the header on top, the list panel and the action panel side by side, and
		// the details panel below them across the full width.
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
								.addComponent(jPanel1, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
										.addContainerGap()
										.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
												.addComponent(jPanel3, GroupLayout.DEFAULT_SIZE, 537, Short.MAX_VALUE)
												.addGroup(layout.createSequentialGroup()
														.addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
														.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
														.addComponent(jPanel5, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))))
														.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				);
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
								.addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(jPanel5, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(jPanel3, GroupLayout.DEFAULT_SIZE, 259, Short.MAX_VALUE))
				);
		jPanel5.getAccessibleContext().setAccessibleName(bundle.getString("MainGestor.jPanel5.AccessibleContext.accessibleName")); //$NON-NLS-1$

		// pack runs before setLocationRelativeTo so that centring uses the final window size.
		pack();

		//Log
		System.setProperty("logFilename", "Gestor de Certificados"); //$NON-NLS-1$ //$NON-NLS-2$
		System.setProperty("log4j.configurationFile", "file:./log4j2.xml"); //$NON-NLS-1$ //$NON-NLS-2$
		log = LogManager.getLogger( MainGestor.class.getName() );
		// From here on, an exception that escapes any thread, including the SwingWorker threads,
		// goes to this handler.
		Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler());

		setLocationRelativeTo(null);
		setResizable(false);
		setIconImage(new ImageIcon(getClass().getResource("/Resources/fnmtNegro.png")).getImage());     //$NON-NLS-1$
		loadButton.transferFocusUpCycle();
		getRootPane().setDefaultButton(loadButton);

		// Replaces the text set on labelLabel1 earlier with the one under the MainGestor.jtextArea
		// key.
		labelLabel1.setText(ResourceBundle.getBundle("com/obveren/Bundle").getString("MainGestor.jtextArea")); //$NON-NLS-1$ //$NON-NLS-2$
		ImageIcon icon = new ImageIcon(this.getClass().getResource("/Resources/fnmtNegro.png")); //$NON-NLS-1$
		Image image = icon.getImage();
		// The label is 70 by 70 after pack because of its fixed sizes, so the icon is scaled to
		// fill it.
		Image newimg = image.getScaledInstance(this.labelLogo.getWidth(), this.labelLogo.getHeight(), java.awt.Image.SCALE_SMOOTH);
		icon = new ImageIcon(newimg);
		labelLogo.setIcon(icon);

		// Eventos en los elementos de la ventana
		KeyListener listenerAction = new KeyAdapter() 
		{
			public void keyPressed(KeyEvent ke)
			{
				if (ke.getSource() == loadButton && ke.getKeyCode() == KeyEvent.VK_ENTER)
				{
					loadCertificatesWithWait();
				} 
				else if (ke.getSource() == deleteButton && ke.getKeyCode() == KeyEvent.VK_ENTER)
				{
					deleteCertificate();
				} 
				else if (ke.getKeyCode() == KeyEvent.VK_ESCAPE || ke.getSource() == exitButton && ke.getKeyCode() == KeyEvent.VK_ENTER)
				{
					exit();
				}
			}
		};
		// Key events go to the focused component, so the listener is added to the frame and to
		// each of the three buttons.
		addKeyListener(listenerAction);
		loadButton.addKeyListener(listenerAction);
		deleteButton.addKeyListener(listenerAction);
		exitButton.addKeyListener(listenerAction);
	}
	
	/**
	 * Builds the window on the event thread and shows it.
	 */
	public static void main(String[] args)
	{
		EventQueue.invokeLater(() -> new MainGestor().setVisible(true));
	}

    /**
     * This loads without reset and selects entry 0 only when the entries are certificates; a
     * message disables the list and deleteButton, as after a load.
     */
    public void updateList() 
    {
    	// This runs on the calling thread, with no worker or wait dialog, and with reset false it
    	// reuses the open session and the existing helper.
    	String[] cert = loadCertificates(false);
		listCertificates.setListData(cert);
		// error is the value loadCertificates has just left, so it matches the entries passed to
		// the list.
		if (!error)
		{
			listCertificates.setSelectedIndex(0);
			listCertificates.setEnabled(true);
		}
		else
		{
			listCertificates.setEnabled(false);
			deleteButton.setEnabled(false);
		}
    }

	/**
	 * Returns the entries for the certificate list. On success these are one label per
	 * certificate, in the order of certs. On any failure the result is a single message string,
	 * and error is true: it is set at the start, and only success clears it.
	 */
	private String[] loadCertificates(boolean reset) 
	{
		// Callers read error right after this returns to choose between enabling the list with
		// entry 0 selected and disabling the list and deleteButton.
		error = true;
		// Replaced only on the path that has certificates; every other path returns its own
		// one-element message array.
		String[] cert = new String[0];
		String label;
		log.debug("INICIO cargarCertificados"); //$NON-NLS-1$
		bundle = ResourceBundle.getBundle("com/obveren/Bundle"); //$NON-NLS-1$

		// reset = false - probables peticiones del login
		// reset = true  - peticiones multiples de cargar (actualizar)
		if (reset)
		{
			// Cerrar sesiones
			if(pk11h != null && pk11h.p11 != null)
			{
				try
				{
					// Any exception while closing is ignored so that the reload still goes ahead
					// with a new helper.
					pk11h.closeSession(session);
				} 
				catch (Exception ex) { }
			}
			// Both are cleared so that the code below creates a new helper and opens a new
			// session.
			pk11h = null;
			session = null;
		}
				
		// Carga libreria PKCS#11
		if (pk11h == null)
			pk11h = PKCS11Helper.initHelper((byte)0);

		// Comprueba estado de la libreria
		//  1, 2  Error carga Libreria
		//  3     Error Virtual Machine Detectada                
		if (pk11h != null)
		{
			if (pk11h.p11 == null)
			{
				// Result codes 1 and 2 return the general error and 3 the VM error; any other code
				// goes on to the version check.
				int res = pk11h.getP11Instance();
				if (res == 1 || res == 2)
					return new String[]{bundle.getString("MainFrameGestor.error")};      //$NON-NLS-1$
				else if(res == 3)
					return new String[]{bundle.getString("MainFrameGestor.errorVM")};  //$NON-NLS-1$
			}
			    // Comprueba la version minima de la libreria
			    if (Utilities.isWindows)
			    {
			    	// This check runs on every call, even when p11 was already loaded. On Windows
			    	// a major version of 0 or less, or major 1 with a minor below 22, is rejected:
			    	// 1.21 is rejected, while 1.22 and 2.0 pass. The message is the bundle text
			    	// with a fixed minimum version added.
			    	if (PKCS11Helper.info.libraryVersion.major <= 0 || 
			    			(PKCS11Helper.info.libraryVersion.major == 1 && 
			    			PKCS11Helper.info.libraryVersion.minor < 22)) {
			    		String libString = bundle.getString("MainFrameGestor.errorLib"); //$NON-NLS-1$
			    		String message = libString +" 1.0.2.2";      //$NON-NLS-1$
			    		return new String[]{message}; 
			    	}
			    }
			    else
				{
					// On other systems the same rule uses a minor threshold of 30: 1.29 is
					// rejected, while 1.30 and 2.0 pass.
					if (PKCS11Helper.info.libraryVersion.major <= 0 || 
							(PKCS11Helper.info.libraryVersion.major == 1 && 
			    			PKCS11Helper.info.libraryVersion.minor < 30)) {
						String libString = bundle.getString("MainFrameGestor.errorLib"); //$NON-NLS-1$
						String message = libString +" 1.3.1";      //$NON-NLS-1$
			    		return new String[]{message};
					}
				}
			// Abre sesion
			if (session == null || session.isEmpty())
				session = pk11h.openSession(PKCS11Constants.CKF_SERIAL_SESSION | PKCS11Constants.CKF_RW_SESSION, (byte)0);

			// Comprueba la carga de la sesion
			if (session != null && !session.isEmpty())
			{
				// With several sessions the user picks a reader from pk11h.lectores, and the
				// chosen index selects from session, so both lists must be in the same order.
				if (session.size() > 1)
				{
					// Generacion del combo con los lectores
					index = Utilities.generateCombo(null, pk11h.lectores.toArray(new String[pk11h.lectores.size()]));
					if(index != -1)
						se = session.get(index); // prepara el valor para la sesión standard
					else
						se = -1;
				}
				else
					se = session.get(0); // prepara el valor para la sesión standard
				
				// se is -1 when the reader combo was cancelled, and that gives the cancel message
				// without touching certs.
				if (se != -1)
				{
					// Muestra el tipo de tarjeta          
					labelLabel2.setText(bundle.getString("MainGestor.cardType") + " " + new String(pk11h.tarjetas.get(session.indexOf(se)).label)); //$NON-NLS-1$ //$NON-NLS-2$

					// Recoge array de certificados (x509)
					certs = pk11h.getCertificates(se, false);
					// Recoge los tipos de las claves publicas
					publics = pk11h.getTypePublicKeys(se);
					
					// Crea el array de strings para el JList                   
					if(certs != null)
					{
						// An empty array returns nocerts, and a null result (the else below)
						// returns errorCerts; in both cases error stays true.
						if (certs.length > 0)
						{
							cert = new String[certs.length];
							for (int i = 0; i < certs.length; i++) 
							{
								X500Principal subjPrinc = certs[i].getSubjectX500Principal();
								String subject = subjPrinc.getName(X500Principal.RFC1779);

								// The same CN, OU, O, C fallback as the selection listener, so
								// each list label matches the label shown in the details.
								if ((label = Utilities.extraerString(subject, "CN=", ",", true)) == null) //$NON-NLS-1$ //$NON-NLS-2$
								if ((label = Utilities.extraerString(subject, "OU=", ",", true)) == null) //$NON-NLS-1$ //$NON-NLS-2$
								if ((label = Utilities.extraerString(subject, "O=", ",", true)) == null) //$NON-NLS-1$ //$NON-NLS-2$
								label = Utilities.extraerString(subject, "C=", ",", true); //$NON-NLS-1$ //$NON-NLS-2$

								if (label == null)
									label = subject;

								cert[i] = label;
							}
							// Habilita el boton de borrar certificado
							deleteButton.setEnabled(true);
							log.debug("FIN cargarCertificados OK"); //$NON-NLS-1$
							error = false;
							return cert; 
						}
						else
						{
							log.debug("FIN cargarCertificados NO OK"); //$NON-NLS-1$
							error = true;
							return new String[]{bundle.getString("MainFrameGestor.nocerts")};   //$NON-NLS-1$
						}
					}
					else
					{
						log.debug("FIN cargarCertificados NO OK"); //$NON-NLS-1$
						error = true;
						return new String[]{bundle.getString("MainFrameGestor.errorCerts")}; //$NON-NLS-1$
					}
				}
				else
					return new String[]{bundle.getString("MainFrameGestor.cancel")}; //$NON-NLS-1$
			}
			else
			{
				labelLabel2.setText(""); //$NON-NLS-1$
				return new String[]{bundle.getString("MainFrameGestor.noCard")}; //$NON-NLS-1$
			}
		}
		else
		{
			return new String[]{bundle.getString("MainFrameGestor.errorLibrary")}; //$NON-NLS-1$
		}
	}

	/**
	 * Runs loadCertificates(true) in a worker while a modal WaitDialog blocks the window, then
	 * fills the list in done().
	 */
	private void loadCertificatesWithWait()
	{
		// Set before the worker starts, so the flag reads as failure until loadCertificates clears
		// it.
		error = true;
		// Loaded here so that done() can show its messages even if loadCertificates throws before
		// it sets the field itself.
		bundle = ResourceBundle.getBundle("com/obveren/Bundle"); //$NON-NLS-1$
		EventQueue.invokeLater(() ->
		{
			// A lambda does not rebind this, so here it is the frame, which owns the dialog.
			final WaitDialog waitDialog = new WaitDialog(this, true);
			SwingWorker<String[], Void> worker = new SwingWorker<String[], Void>()
			{
				@Override
				protected String[] doInBackground()
				{
					// reset true closes any open sessions and rebuilds the helper, so each press
					// of load starts from a new session.
					return loadCertificates(true);
				}
				@Override
				protected void done() 
				{
					waitDialog.dispose();
					try 
					{
						String[] cert = get();
						if (cert != null)
						{
							listCertificates.setListData(cert);
							// done() runs after doInBackground has returned, so error holds the
							// value loadCertificates left.
							if (!error)
							{
								// Selecting entry 0 fires the selection listener, which fills the
								// details panel for the first certificate.
								listCertificates.setSelectedIndex(0);
								listCertificates.setEnabled(true);
							}
							else
							{
								listCertificates.setEnabled(false);  
								deleteButton.setEnabled(false);
							}
						}
						else
						{
							listCertificates.setListData(new String[]{bundle.getString("MainFrameGestor.error")}); //$NON-NLS-1$
						}
					} 
					catch (InterruptedException | ExecutionException e1) 
					{
						log.error("Exception: ", e1); //$NON-NLS-1$
						listCertificates.setListData(new String[]{bundle.getString("MainFrameGestor.error")}); //$NON-NLS-1$
					}
				}
			};
			worker.execute();
			waitDialog.setVisible(true);
		});
	}

	/**
	 * Closes the PKCS#11 sessions if the library was loaded, ignoring any failure, then hides and
	 * disposes the frame and ends the process with status 0.
	 */
	private void exit() 
	{
		if(pk11h != null && pk11h.p11 != null)
		{
			try
			{ 
				pk11h.closeSession(session); 
			} 
			catch (Exception e) { } 
		}
		this.setVisible(false);
		this.dispose();
		System.exit(0);
	}
	
	/**
	 * After a yes to the confirmation, a worker logs in to the card, destroys the object at the
	 * selected index, reloads the key lists, logs out and rebuilds the list with
	 * loadCertificates(false); done() then shows the result the same way as a load.
	 */
	private void deleteCertificate() 
	{
		// The flag reads as failure until the reload inside the worker decides it again.
		error = true;
		EventQueue.invokeLater(() ->
		{
			final MainGestor self = this;
			// A No or a closed dialog ends here; the list stays as it was, while error is left
			// true.
			int value = JOptionPane.showConfirmDialog(this, bundle.getString("MainGestor.question"), "Warning", JOptionPane.YES_NO_OPTION); //$NON-NLS-1$
			if (value == JOptionPane.YES_OPTION) 
			{
				final WaitDialog waitDialog = new WaitDialog(self, true);
				SwingWorker<String[], Void> worker = new SwingWorker<String[], Void>()
				{
					@Override
					protected String[] doInBackground()
					{
						int res;
						boolean deleteOK = true;
						// Login
						if ((!new String(pk11h.tarjetas.get(index).manufacturerID).contains("TC-FNMT5 ")         //$NON-NLS-1$
								&& new String(pk11h.tarjetas.get(index).manufacturerID).contains("TC-FNMT5"))) //$NON-NLS-1$
						{
							res = pk11h.login(5, self, se);
						}
						else
						{
							res = pk11h.login(0, self, se);
						}
						
						// 0 and 3 both go on to the delete, 1 returns cancel, 4 returns
						// errorLogin, and any other code returns errorPIN without deleting
						// anything.
						if (res == 0 || res == 3)
						{
							try 
							{
								log.debug("C_DestroyObject"); //$NON-NLS-1$
								// pk11h.hObjects is in the same order as the list, so the handle
								// at the selected index belongs to the certificate shown as
								// selected.
								pk11h.p11.C_DestroyObject(se, pk11h.hObjects.get(listCertificates.getSelectedIndex()));
							} 
							catch (PKCS11Exception | IndexOutOfBoundsException pkcs11Ex) 
							{ 
								// A selection cleared before the confirmation gives index -1 and
								// the same message, and the logout below still runs.
								deleteOK = false; 
								log.error("Exception: ", pkcs11Ex); //$NON-NLS-1$
								JOptionPane.showMessageDialog(self, bundle.getString("MainGestor.errorCert"), null, JOptionPane.ERROR_MESSAGE);          //$NON-NLS-1$
							}
							
							// Rearma las listas tras borrar el certificado
							pk11h.loadPublicKeys(se);
							pk11h.loadPrivateKeys(se);
							//Se sale del modo autenticado
							pk11h.logout(se);

							// This runs after the key lists are reloaded and logout has been
							// called, whether or not the destroy succeeded. The reload below sets
							// error again from its own result, and done reads error to decide
							// whether the list stays enabled.
							if (deleteOK)    
							{
								error = false;
								// The message dialog is modal, so the worker waits here until it
								// is dismissed, and only then reloads the list.
								JOptionPane.showMessageDialog(self, bundle.getString("MainGestor.ok"), null, JOptionPane.INFORMATION_MESSAGE);          //$NON-NLS-1$
							}
							// With reset false the open session is kept, but when more than one
							// session is open the reader combo is shown again and se is chosen
							// anew.
							return loadCertificates(false);
						}
						else if (res == 1)
                        	return new String[]{bundle.getString("MainFrameGestor.cancel")};  //$NON-NLS-1$
                        else if (res == 4)
                        	return new String[]{bundle.getString("MainFrameGestor.errorLogin")};      //$NON-NLS-1$
                        else
                        	return new String[]{bundle.getString("MainFrameGestor.errorPIN")};    //$NON-NLS-1$
					}
	
					@Override
					protected void done() 
					{
						waitDialog.dispose();
						try 
						{
							String[] cert = get();
							// A null result leaves the list as it was.
							if (cert == null)
								return;
							listCertificates.setListData(cert);
							// The reload inside the worker set error, so its value here matches
							// the entries just set.
							if (!error)
							{
								listCertificates.setSelectedIndex(0);
								listCertificates.setEnabled(true);
							}
							else
							{
								listCertificates.setEnabled(false);  
								deleteButton.setEnabled(false);
							}
						} 
						catch (InterruptedException | ExecutionException e) 
						{
							// As after a failed load: the general error, with the list and
							// deleteButton disabled.
							log.error("Exception: ", e); //$NON-NLS-1$
							listCertificates.setListData(new String[]{bundle.getString("MainFrameGestor.error")}); //$NON-NLS-1$
							listCertificates.setEnabled(false);
							deleteButton.setEnabled(false);
						}
					}
				};
				worker.execute();
				waitDialog.setVisible(true);
			}
		});
	}

	/**
	 * Writes each byte as two uppercase hex digits, high digit first, then keeps at most the first
	 * 60 characters, that is the first 30 bytes. Example: {0x0A, 0xFF} gives v=10, so '0' and 'A',
	 * then v=255, so 'F' and 'F', for "0AFF". An empty array gives an empty string, and a null
	 * array throws at bytes.length.
	 */
	public static String bytesToHex(byte[] bytes) 
	{
    	final char[] hexArray = "0123456789ABCDEF".toCharArray(); //$NON-NLS-1$
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) 
        {
            // Masking with 0xFF turns the signed byte into 0..255; without it, a byte such as -1
            // would give a negative index into hexArray.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        
        // A 31-byte ID gives 62 characters and is cut to 60; a 30-byte ID gives exactly 60 and is
        // kept whole.
        if (hexChars.length > 60)
        	return new String(hexChars).substring(0, 60);
        else
        	return new String(hexChars);
    }
}
