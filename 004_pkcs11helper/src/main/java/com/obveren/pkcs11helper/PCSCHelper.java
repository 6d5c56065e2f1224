/*
 * Finds card readers that hold a recognised card, connects to one and sends APDUs through the
 * javax.smartcardio API to change or unblock the card's PIN. The constructor sets the PC/SC
 * library path on some Linux systems before any terminal is opened. listReaders fills three
 * parallel lists (cards, cardType, cardTerminals); a caller then sets index and calls conectar,
 * which sets card, channel and currentCardType for the APDU methods. cambiarPIN and desbloquearPIN
 * read codes through PasswordDialogRunnable, then send three commands in order: select master,
 * select PIN, then change or unblock. Each step runs only if the one before returned the status
 * -0x7000.
 */
package com.obveren.pkcs11helper;

import java.awt.Frame;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PCSCHelper {

	private static Logger logger = LogManager.getLogger(PKCS11Helper.class.getName());

	public byte currentCardType;
	/**
	 * Stays -1 until a caller sets it, so calling conectar first makes cardType.get(-1) throw
	 * IndexOutOfBoundsException.
	 */
	public int index = -1;
	public Card card;
	public CardChannel channel;

	public List<CardTerminal> terminals;
	/**
	 * Position i here matches position i in cardType and cardTerminals, because listReaders
	 * appends to all three only for a recognised card.
	 */
	public final ArrayList<Card> cards = new ArrayList<>();
	public ArrayList<Byte> cardType;
	private ArrayList<CardTerminal> cardTerminals;

	/**
	 * A select-by-name command: CLA 00, INS A4, P1 04, then Lc 0x0B, which counts the eleven name
	 * bytes that follow.
	 */
	private final byte commandSelectMaster[] = { 0x00, (byte) 0xA4, 0x04, 0x00, 0x0B, 0x4D, 0x61, 0x73, 0x74, 0x65,
			0x72, 0x2E, 0x46, 0x69, 0x6C, 0x65 };
	/**
	 * A select with P1 00 and Lc 2, followed by the two-byte file identifier 00 00.
	 */
	private final byte commandSelectPin[] = { 0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x00, 0x00 };
	/**
	 * This header and the next carry no Lc; the PIN methods append Lc and the data at run time.
	 */
	private final byte commandUnlockPin[] = { (byte) 0x90, 0x24, 0x00, 0x00 };
	private final byte commandUnlockCard[] = { (byte) 0x90, 0x2C, 0x00, 0x00 };

	public PCSCHelper() {
		logger.debug("INICIO PCSCHelper");

		String os = System.getProperty("os.name").toLowerCase();
		logger.debug("OS: " + os);
		String arch = System.getProperty("os.arch").toLowerCase();
		logger.debug("Arch: " + arch);

		// With this set to false, 61xx statuses from T=0 cards reach sendAPDU instead of being
		// answered automatically, so readRemainingData can fetch the data itself.
		System.setProperty("sun.security.smartcardio.t0GetResponse", "false");

		// Only Ubuntu and Debian change the library property; on other systems the provider's
		// default path is used.
		if (os.contains("linux")) {
			Utilities.isLinux = true;
			final String diStr = Utilities.getLinuxDistribution().toLowerCase();
			if (diStr.contains("ubuntu")) {
				// The library path is overridden only when this default file is missing; the 32-
				// or 64-bit directory is then picked from os.arch.
				final File f = new File("/lib/libpcsclite.so.1");
				if (!f.isFile()) {
					if (arch.contains("64")) {
						final File f2 = new File("/lib/x86_64-linux-gnu/libpcsclite.so.1");
						if (f2.isFile()) {
							System.setProperty("sun.security.smartcardio.library",
									"/lib/x86_64-linux-gnu/libpcsclite.so.1");
						} else {
							System.setProperty("sun.security.smartcardio.library",
									"/usr/lib/x86_64-linux-gnu/libpcsclite.so.1");
						}
					} else {
						final File f2 = new File("/lib/i386-linux-gnu/libpcsclite.so.1");
						if (f2.isFile()) {
							System.setProperty("sun.security.smartcardio.library",
									"/lib/i386-linux-gnu/libpcsclite.so.1");
						} else {
							System.setProperty("sun.security.smartcardio.library",
									"/usr/lib/i386-linux-gnu/libpcsclite.so.1");
						}
					}
				}
			} else if (diStr.contains("debian")) {
				final File f = new File("/usr/lib/libpcsclite.so.1");
				if (!f.isFile()) {
					if (arch.contains("64")) {
						System.setProperty("sun.security.smartcardio.library",
								"/usr/lib/x86_64-linux-gnu/libpcsclite.so.1");
					} else {
						System.setProperty("sun.security.smartcardio.library",
								"/usr/lib/i386-linux-gnu/libpcsclite.so.1");
					}
				}
			} else if (diStr.contains("fedora")) {

			} else if (diStr.contains("openSUSE")) {

			}
		} else if (os.contains("mac")) {
			Utilities.isMac = true;
		}

		logger.debug("FIN PCSCHelper");
	}

	public byte[] toByteArray(ArrayList<Byte> list) {
		byte[] array = new byte[list.size()];

		for (int i = 0; i < array.length; i++)
			array[i] = list.get(i);

		return array;
	}

	public int[] toIntArray(ArrayList<Integer> list) {
		int[] array = new int[list.size()];

		for (int i = 0; i < array.length; i++)
			array[i] = list.get(i);

		return array;
	}

	public ArrayList<Byte> toListByte(char[] array) {
		ArrayList<Byte> list = new ArrayList<>();

		for (int i = 0; i < array.length; i++)
			list.add((byte) array[i]);

		return list;
	}

	public ArrayList<Byte> toListByte(byte[] array) {
		ArrayList<Byte> list = new ArrayList<>();

		for (int i = 0; i < array.length; i++)
			list.add(array[i]);

		return list;
	}

	/**
	 * Returns null if the terminal list cannot be read, and otherwise a list that may be empty.
	 * Readers with no card, with an unrecognised card, or that throw an error are left out. A type
	 * of 1 also accepts the two extra issuer patterns.
	 */
	public ArrayList<CardTerminal> listReaders(final byte type) {

		logger.debug("INICIO listReaders type=" + type);

		cardTerminals = new ArrayList<>();
		// Earlier connections are released before cards is cleared; clearing first would lose
		// those handles without resetting them.
		disconnect();
		cards.clear();
		logger.debug("TerminalFactory.getDefault()");
		TerminalFactory tf = TerminalFactory.getDefault();
		try {
			logger.debug("list()");
			terminals = tf.terminals().list();
		} catch (CardException e) {

			logger.error("Exception:", e);

			return null;
		}

		cardType = new ArrayList<>();

		terminals.stream().forEach(terminal -> {

			try {

				if (!terminal.isCardPresent())
					return;

				logger.debug("connect()");
				Card card = terminal.connect("*");
				ATR atr = card.getATR();
				byte[] atrBytes = atr.getBytes();

				boolean result = true;

				logger.debug("INICIO checkFNMT type: " + type + " ATR: " + Utilities.bytesToHex(atr.getBytes()));

				byte ceres[] = { (byte) 67, (byte) 69, (byte) 82, (byte) 69, (byte) 83 };
				byte fnmt[] = { (byte) 70, (byte) 78, (byte) 77, (byte) 84 };
				byte dni[] = { (byte) 68, (byte) 78, (byte) 73 };
				byte tif[] = { (byte) 84, (byte) 73, (byte) 70 };

				// Bytes 1 and 2 of the ATR read as a big-endian short. -0x1100 is the byte pair EF
				// 00, and in that layout the issuer bytes and the card code sit one position
				// later.
				short n = ByteBuffer.wrap(atrBytes).order(ByteOrder.BIG_ENDIAN).getShort(1);

				byte[] emisorBytes;
				short cardCode;

				if (n == -0x1100) {

					// An ATR shorter than 21 bytes (20 in the other branch) makes get or getShort
					// throw a RuntimeException, which the catch below logs before skipping this
					// terminal.
					byte[] atrArr = new byte[21];

					// The card code is the two bytes at offset 16. For example, bytes 04 30 give
					// 1072 and bytes 05 00 give 1280.
					cardCode = ByteBuffer.wrap(atrBytes).order(ByteOrder.BIG_ENDIAN).getShort(16);

					ByteBuffer byteBuffer = ByteBuffer.wrap(atrBytes).order(ByteOrder.BIG_ENDIAN);
					byteBuffer.get(atrArr);

					emisorBytes = Arrays.copyOfRange(atrArr, 8, 13);
				} else {

					byte[] atrArr = new byte[20];

					cardCode = ByteBuffer.wrap(atrBytes).order(ByteOrder.BIG_ENDIAN).getShort(15);

					ByteBuffer byteBuffer = ByteBuffer.wrap(atrBytes).order(ByteOrder.BIG_ENDIAN);
					byteBuffer.get(atrArr);

					emisorBytes = Arrays.copyOfRange(atrArr, 7, 12);
				}

				// The five issuer bytes must all match the first pattern, or their first four must
				// match the second. Card codes 1072 and 1280 map to type 2, and any other code
				// maps to type 1.
				if (Arrays.equals(emisorBytes, ceres) || Arrays.equals(Arrays.copyOf(emisorBytes, 4), fnmt)) {
					if (cardCode == 1072) {
						cardType.add((byte) 2);
					}
					else if (cardCode == 1280) {
						cardType.add((byte) 2);
					}
					else {
						cardType.add((byte) 1);
					}
				} else if (type == 1 && Arrays.equals(Arrays.copyOf(emisorBytes, 3), tif)) {
					cardType.add((byte) 3);
				} else if (type == 1 && Arrays.equals(Arrays.copyOf(emisorBytes, 3), dni)) {
					cardType.add((byte) 4);
				} else {
					result = false;
				}

				logger.debug("FIN checkFNMT result = " + result);

				// Recognised cards stay connected for conectar to reuse; the others are released
				// at once without a reset.
				if (result) {
					cardTerminals.add(terminal);
					cards.add(card);
				} else {
					card.disconnect(false);
				}

			} catch (CardException | RuntimeException e1) {

				logger.error("Exception:", e1);

				return;
			}
		});

		logger.debug("FIN listReaders");

		return cardTerminals;
	}

	/**
	 * Resets the chosen card with disconnect(true), then reconnects its terminal with any protocol
	 * and stores the new Card in the same slot. Returns false if either step throws CardException.
	 */
	public boolean conectar() {

		logger.debug("INICIO conectar");

		currentCardType = cardType.get(index);

		try {
			card = cards.get(index);
			logger.debug("disconnect");
			card.disconnect(true);
			logger.debug("connect");
			card = cardTerminals.get(index).connect("*");
			cards.set(index, card);
		} catch (CardException e) {

			logger.error("Exception:", e);

			return false;
		}

		channel = card.getBasicChannel();

		logger.debug("FIN conectar");

		if (channel != null)
			return true;
		else
			return false;
	}

	public void disconnect() {

		logger.debug("INICIO disconnect");

		// Failures are ignored so that one faulty card does not stop the others from being
		// released. The lists themselves are not cleared here.
		cards.stream().forEach(card -> {

			try {
				card.disconnect(true);
			} catch (CardException e1) {

				return;
			}
		});

		logger.debug("FIN disconnect");
	}

	/**
	 * The low byte of the latest 61xx status becomes Le, e.g. status 0x6110 asks for 16 bytes. Data
	 * is gathered while the card keeps answering 61xx; null if a transmit fails.
	 */
	private byte[] readRemainingData(short length) {

		ArrayList<Byte> list = new ArrayList<>();

		// A GET RESPONSE header; byte 4 (Le) is overwritten on each pass.
		byte commandApduGet[] = { 0x00, (byte) 0xC0, 0x00, 0x00, 0x00 };

		ResponseAPDU rapduget;

		list.clear();

		do {

			try {
				// The cast keeps only the low byte of the status. For example, 0x6110 becomes
				// 0x10, and 0x6100 gives 00, which a short APDU reads as 256.
				commandApduGet[4] = (byte) length;
				rapduget = channel.transmit(new CommandAPDU(commandApduGet));
			} catch (CardException e) {

				logger.error("Exception:", e);

				return null;
			}

			byte[] encontrado = rapduget.getData();
			length = (short) rapduget.getSW();

			for (int i = 0; i < encontrado.length; i++)
				list.add(encontrado[i]);

		} while ((short) ((short) rapduget.getSW() & 0xFF00) == 0x6100);

		// Returns an empty array if the card answered with status only.
		return toByteArray(list);
	}

	/**
	 * Returns the status word as a short, or -1 if sending fails again after a reconnect. A 61xx
	 * status is turned into -0x7000 when its remaining data is read, or into 28416 (0x6F00) when
	 * that read fails, and the data is dropped.
	 */
	public short sendAPDU(byte[] commandApdu, boolean retryCommand) {
		ResponseAPDU rapdu = null;

		try {
			rapdu = channel.transmit(new CommandAPDU(commandApdu));
		} catch (CardException e) {

			logger.error("Exception:", e);

			if (conectar()) {
				try {
					rapdu = channel.transmit(new CommandAPDU(commandApdu));
				} catch (CardException e1) {

					logger.error("Exception:", e1);

					return -1;
				}
			}
		}
		// Reached when conectar fails after the first error, so no response exists.
		if (rapdu == null) {
			return -1;
		}
		short sw = (short) ((short) rapdu.getSW() & (short) 0xFF00);

		// With retryCommand set, any status other than 61xx or -0x7000 leads to a 300 ms pause, a
		// reconnect and one resend. If the reconnect fails, the first response is kept.
		if (retryCommand && (sw != 0x6100) && ((short) rapdu.getSW() != -0x7000)) {

			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {

				logger.error("Exception:", e);
			}

			if (conectar()) {

				try {
					rapdu = channel.transmit(new CommandAPDU(commandApdu));
				} catch (CardException e) {

					logger.error("Exception:", e);

					return -1;
				}
			}

		}

		if (((short) rapdu.getSW() & (short) 0xFF00) == 0x6100) {
			byte[] data = readRemainingData((short) rapdu.getSW());

			if (data != null)
				return -0x7000;

			else
				return 28416;

		} else
			return (short) rapdu.getSW();
	}

	/**
	 * Like sendAPDU with the retry always on, but returns data instead of a status. The data comes
	 * from GET RESPONSE after 61xx, or from the response itself after -0x7000. Any other status or
	 * a failed send gives null.
	 */
	public byte[] sendAPDU_Get(byte[] apdu) {

		ResponseAPDU rapdu = null;

		try {
			rapdu = channel.transmit(new CommandAPDU(apdu));
		} catch (CardException e) {

			logger.error("Exception:", e);

			if (conectar()) {
				try {
					rapdu = channel.transmit(new CommandAPDU(apdu));
				} catch (CardException e1) {

					logger.error("Exception:", e1);

					return null;
				}
			}
		}

		if (rapdu == null)
			return null;

		short sw = (short) ((short) rapdu.getSW() & (short) 0xFF00);

		if (sw != 0x6100 && ((short) rapdu.getSW() != -0x7000)) {

			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {

				logger.error("Exception:", e);
			}

			if (conectar()) {

				try {
					rapdu = channel.transmit(new CommandAPDU(apdu));
				} catch (CardException e1) {

					logger.error("Exception:", e1);

					return null;
				}
			}
		}

		if (((short) rapdu.getSW() & (short) 0xFF00) == 0x6100) {

			return readRemainingData((short) rapdu.getSW());

		} else if ((short) rapdu.getSW() == -0x7000) {
			return rapdu.getData();
		} else
			return null;
	}

	/*
	 * DEVUELVE
	 *
	 * 0 - cambiado bien 1 - cancelado por usuario 2 - error
	 */
	public int cambiarPIN(final Frame frame) {

		logger.debug("INICIO cambiarPIN");

		// Stays 2 only if sendCommandsPinChange does not run; every other path sets result
		// explicitly.
		int result = 2;

		PasswordDialogRunnable m = new PasswordDialogRunnable(frame, 0, false);
		// run() is called directly, so the dialog runs on the caller's thread and
		// getPasswordProtection is read only after it returns.
		m.run();
		KeyStore.PasswordProtection passwordProtection = m.getPasswordProtection();

		// A null protection from either dialog means the user cancelled, giving result 1.
		if (passwordProtection != null) {

			m = new PasswordDialogRunnable(frame, 1, true);
			m.run();

			KeyStore.PasswordProtection newPasswordProtection = m.getPasswordProtection();

			if (newPasswordProtection != null) {

				char[] oldPin = passwordProtection.getPassword();
				char[] newPin = newPasswordProtection.getPassword();

				result = sendCommandsPinChange(oldPin, newPin);
			} else {

				logger.debug("newPasswordProtection = NULL");

				result = 1;
			}
		} else {

			logger.debug("passwordProtection = NULL");

			result = 1;
		}

		logger.debug("FIN cambiarPIN");

		return result;
	}

	/*
	 * DEVUELVE
	 *
	 * 0 - cambiado bien 1 - cancelado por usuario 2 - error
	 */
	public int desbloquearPIN(final Frame frame) {

		logger.debug("INICIO desbloquearPIN");

		int result = 2;

		// The PUK is read first and the new PIN second; no card command is sent unless both
		// dialogs return a value.
		PasswordDialogRunnable pdrPUK = new PasswordDialogRunnable(frame, 2,
				false);
		pdrPUK.run();
		KeyStore.PasswordProtection passwordProtectionPUK = pdrPUK.getPasswordProtection();

		if (passwordProtectionPUK != null) {

			PasswordDialogRunnable pdr = new PasswordDialogRunnable(frame, 1,
					true);
			pdr.run();

			KeyStore.PasswordProtection newPasswordProtection = pdr.getPasswordProtection();

			if (newPasswordProtection != null) {
				char[] newPin = newPasswordProtection.getPassword();
				char[] PUK = passwordProtectionPUK.getPassword();

				boolean res = desbloquearTarjeta(newPin, PUK);
	
				// desbloquearTarjeta reports only success or failure, so every card-side error
				// becomes result 2.
				if (!res)
					result = 2;
				else
					result = 0;
			} else {

				result = 1;

			}
		} else {

			result = 1;
		}

		logger.debug("FIN desbloquearPIN result = " + result);

		return result;
	}

	/*
	 * DEVUELVE
	 *
	 * 0 - cambiado bien 2 - error
	 */
	private int sendCommandsPinChange(final char[] oldPin, final char[] newPin) {
		logger.debug("INICIO sendCommandsPinChange");

		int result = 2;
		ArrayList<Byte> list = new ArrayList<>();
		short ret;

		logger.debug("sendAPDU commandSelectMaster");

		for (int i = 0; i < commandSelectMaster.length; i++)
			list.add(commandSelectMaster[i]);

		ret = sendAPDU(toByteArray(list), true);

		if (ret != -0x7000) {
			logger.debug("FIN sendCommandsPinChange");
			result = 2;
		} else {
			list.clear();

			logger.debug("sendAPDU commandSelectPin");

			for (int i = 0; i < commandSelectPin.length; i++)
				list.add(commandSelectPin[i]);

			ret = sendAPDU(toByteArray(list), true);

			if (ret != -0x7000) {
				logger.debug("FIN sendCommandsPinChange");
				result = 2;
			} else {
				list.clear();

				logger.debug("sendAPDU commandUnlockPin");

				for (int i = 0; i < commandUnlockPin.length; i++)
					list.add(commandUnlockPin[i]);

				// Lc is old + new + 3, counting the leading 1 and the two length bytes. For
				// example, a 4-character old PIN and a 6-character new PIN give 13, which matches
				// 1 + 1 + 4 + 1 + 6 data bytes. A sum above 255 wraps in the byte cast.
				list.add((byte) (oldPin.length + newPin.length + 4 - 1));

				list.add((byte) 1);

				list.add((byte) oldPin.length);

				// Each PIN char is sent as its low byte, as in toListByte.
				for (int i = 0; i < oldPin.length; i++)
					list.add((byte) oldPin[i]);

				list.add((byte) newPin.length);

				for (int i = 0; i < newPin.length; i++)
					list.add((byte) newPin[i]);

				ret = sendAPDU(toByteArray(list), true);

				if (ret != -0x7000) {
					logger.debug("FIN sendCommandsPinChange");
					result = 2;
				} else {
					logger.debug("FIN sendCommandsPinChange");
					result = 0;
				}
			}
		}

		return result;
	}

	/*
	 * DEVUELVE
	 *
	 * true - desbloqueada bien, false - error
	 */
	private boolean desbloquearTarjeta(final char[] newPin, final char[] PUK) {
		logger.debug("INICIO desbloquearTarjeta");

		boolean result = false;
		ArrayList<Byte> list = new ArrayList<>();
		short ret;

		logger.debug("sendAPDU commandSelectMaster");

		for (int i = 0; i < commandSelectMaster.length; i++)
			list.add(commandSelectMaster[i]);

		ret = sendAPDU(toByteArray(list), true);

		if (ret != -0x7000) {
			logger.debug("FIN desbloquearTarjeta");
			result = false;
		} else {
			list.clear();

			logger.debug("sendAPDU commandSelectPin");

			for (int i = 0; i < commandSelectPin.length; i++)
				list.add(commandSelectPin[i]);

			ret = sendAPDU(toByteArray(list), true);

			if (ret != -0x7000) {
				logger.debug("FIN desbloquearTarjeta");
				result = false;
			} else {
				list.clear();

				logger.debug("sendAPDU commandUnlockCard");

				for (int i = 0; i < commandUnlockCard.length; i++)
					list.add(commandUnlockCard[i]);

				// Lc counts the PUK, its length byte and the new PIN: with a 16-character PUK and
				// an 8-character new PIN it is 25.
				list.add((byte) (newPin.length + 1 + PUK.length));

				// Unlike the new PIN, the PUK is sent with no length byte of its own.
				for (int i = 0; i < PUK.length; i++)
					list.add((byte) PUK[i]);

				list.add((byte) newPin.length);

				for (int i = 0; i < newPin.length; i++)
					list.add((byte) newPin[i]);

				ret = sendAPDU(toByteArray(list), true);

				// The card accepted the unblock only if sendAPDU returned -0x7000, either directly
				// or after a successful 61xx data read.
				if (ret != -0x7000) {
					logger.debug("FIN desbloquearTarjeta NO OK");
					result = false;
				} else {
					logger.debug("FIN desbloquearTarjeta OK");
					result = true;
				}
			}
		}

		return result;
	}
}
