/*
 * Drives a smart card through APDU exchanges over a PCSCHelper: PIN change and unblock, removal of
 * unreferenced key files, reading, parsing and rewriting of PKCS#15 directory files, and a secure
 * messaging channel. Most command sequences first select the master file and then a target file,
 * and the sequence stops at the first status word other than 0x9000. openSecureChannel runs a
 * certificate-based mutual authentication and stores the encryption key, MAC key, send sequence
 * counter and MAC length in instance fields. wrapSecureApdu and secChannelDecodeResponse then use
 * those fields for each protected command and its reply, so they must run in strict request/reply
 * order once the channel is open. Directory files are read as chains of TLV records by
 * readPKCS15File and split into InfoObject tag/value entries by parsers built on readTlvList.
 */
package com.obveren.pkcs11helper;

import java.awt.Frame;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.smartcardio.CardException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sun.security.pkcs11.wrapper.PKCS11Exception;

public class CeresCommand {

	static Logger logger = LogManager.getLogger(CeresCommand.class.getName());

	/**
	 * Objeto que contiene la información de la tarjeta en cada momento donde se hacen las consultas
	 */
	PCSCHelper card;

	/**
	 * Read cursor shared by verifyCertificateKey and readLengthField. Both consume bytes by
	 * replacing the array with its tail, so readLengthField only works while verifyCertificateKey
	 * has loaded the OID content here.
	 */
	private byte[] parseBuffer;
	
	/**
	 * Scratch buffer shared by wrapSecureApdu, encryptCryptogram and secChannelDecodeResponse.
	 * Each call replaces it, so its contents only hold until the next secure-channel operation.
	 * After a reply is decoded it holds the still-encrypted 0x87 data without the indicator byte.
	 */
	ArrayList<Byte> cryptogram;
	/**
	 * Output of computeMac cut to macLength bytes. wrapSecureApdu then prefixes it with the 0x8E
	 * tag and length, while secChannelDecodeResponse compares it as is.
	 */
	ArrayList<Byte> mac;
	/**
	 * 16-byte encryption key derived in openSecureChannel from SHA-1 with counter 1.
	 * encryptCryptogram expands it to a 24-byte triple DES key laid out as K1 K2 K1.
	 */
	byte[] keySeed;
	/**
	 * 16-byte MAC key derived with counter 2. computeMac uses bytes 0-7 and 8-15 as two separate
	 * single DES keys.
	 */
	byte[] sessionKeyBytes;
	
	/**
	 * Send sequence counter seeded by openSecureChannel from the last 4 bytes of the card
	 * challenge and the last 4 bytes of the local random. computeMac increments it before every
	 * MAC, so both sides stay in step only if each wrapped command is followed by exactly one
	 * decoded reply.
	 */
	byte[] sequenceCounter = new byte[8];

	/**
	 * Number of MAC bytes kept and expected in the 0x8E object. It is set from the handshake
	 * configuration's keyUsage, which is 4 when the configuration has no eleventh entry.
	 */
	private int macLength;
	private byte padA = (byte)0x17;
	private byte padB = (byte)0x11;
	
	//*****************************************************
	//* Comandos y sus Cabeceras
	//* APDU (Application Protocol data unit)
	//* Header = CLA INS P1 P2
	//* Body = [length] [data] [length]
	//*
	//* CLA = Clase de comandos
	//* INS = Instruccion de Comando
	//* P1/P2 = Parametros 1 / 2
	//*
	//* La tarjeta autoindetifica el comando segun el contenido del Header
	//*****************************************************
	byte[] dfHeaderTemplate = {};
	/**
	 * trashComposeTC overwrites bytes 8, 9, 15 and 16 of this instance array for each key record
	 * it emits, so those bytes keep the last written values between calls.
	 */
	byte[] keyRecordTemplate = {};
	final byte[] pinUnlockPrefix = {};
	final byte[] unlockCardPrefix = {};
	//*****************************************************
	
	/**
	 * Constructor
	 */
	public CeresCommand() {
	}

	/**
	 * Constructor
	 * @param card Objeto que contiene la información de la tarjeta
	 */
	public CeresCommand(PCSCHelper card) {
		super();
		this.card = card;
	}

	//*****************************************************
	//* CABECERAS
	//*****************************************************

	final byte[] selectPinFile = {};

	byte[] auxCommand = {};

	//*****************************************************
	//*
	//* COMANDOS
	//*
	//*****************************************************

	/**
	 * Implementación del comando SelectMF
	 * @return Resultado de ejecutar el comando SelectMF
	 */
	public short selectMF() {
		byte[] commandSelectMaster = {};
		logger.debug("sendAPDU selectMF");
		// Most command sequences start with this select so that later selections are relative to a
		// known root; callers treat any status other than 0x9000 as failure.
		short result = card.sendAPDU(commandSelectMaster, true);
		return result;
	}

	/**
	 * Implementación del comando Get Serial Number
	 * @return Resultado de ejecutar el comando GetSerialNumber
	 */
	public byte[] getNumSerie() {
		byte[] commandGetSerialNumber = {};
		logger.debug("sendAPDU_Get nunmero de serie");
		// Returns the response data exactly as sendAPDU_Get gives it; other code in this class
		// treats a null from that call as a failed exchange.
		byte[] result = card.sendAPDU_Get(commandGetSerialNumber);

		return result;
	}

	/**
	 * Implementación del comando Pin Change
	 * @param oldPin PIN anterior
	 * @param newPin Nuevo PIN
	 * @return Resultado de ejecutar el comando PinChange
	 */
	public int sendCommandsPinChange(char[] oldPin, char[] newPin) {
		// Runs select MF, select PIN file and the change command in that order. Returns 0 on
		// success or 2 as soon as any status word differs from 0x9000. Each PIN character is sent
		// as its low 8 bits.
		logger.debug("INICIO sendCommandsPinChange");

		// commandSelectMaster
		logger.debug("sendAPDU commandSelectMaster");
		short selectMF = 0;
		if((selectMF = selectMF()) != (short) 0x9000) {
			logger.debug("FIN sendCommandsPinChange");
			return 2;
		}

		// commandSelectPin
		logger.debug("sendAPDU commandSelectPin");
		short sendAPDURes = card.sendAPDU(this.selectPinFile, true);
		if (sendAPDURes != (short) 0x9000) {
			logger.debug("FIN sendCommandsPinChange");
			return 2; 
		}

		// commandUnlockPin
		logger.debug("sendAPDU commandUnlockPin");
		ArrayList<Byte> commandUnlockPin = new ArrayList<Byte>();
		byte[] pinUnlockPrefArray = this.pinUnlockPrefix;
		// Only the first 4 prefix bytes (class, instruction, P1, P2) are copied; the length byte
		// and data are built after them.
		for (int i = 0; i < 4; i++) {
			commandUnlockPin.add(pinUnlockPrefArray[i]);
		}
		// Lc covers the 0x01 marker, two length bytes and both PINs. Example: old "1234" and new
		// "567890" give 4 + 6 + 3 = 13, which matches 1 + 1 + 4 + 1 + 6 data bytes.
		commandUnlockPin.add(Byte.valueOf((byte)(oldPin.length+newPin.length+3)));
		commandUnlockPin.add(Byte.valueOf((byte)0x01));
		//Old pin
		commandUnlockPin.add(Byte.valueOf((byte)oldPin.length));
		for (int i = 0; i < oldPin.length; i++) {
			commandUnlockPin.add(Byte.valueOf((byte) oldPin[i]));
		}
		//New pin
		commandUnlockPin.add(Byte.valueOf((byte)newPin.length));
		for (int i = 0; i < newPin.length; i++) {
			commandUnlockPin.add(Byte.valueOf((byte) newPin[i]));
		}
		sendAPDURes = card.sendAPDU(card.toByteArray(commandUnlockPin), true);
		if (sendAPDURes != (short) 0x9000) {
			logger.debug("FIN sendCommandsPinChange");
			return 2; 
		}

		logger.debug("FIN sendCommandsPinChange");
		return 0;
	}

	/**
	 * Implementación del comando para el cambio de Pin
	 * @param owner Ventana padre
	 * @return Resultado del cambio de Pin
	 * <ul>
	 * <li>0: OK</li>
	 * <li>1: ERROR de contraseña.</li>
	 * <li>2: ERROR de comunicación.</li>
	 * </ul>
	 */
	public int cambiarPIN(Frame owner) {
		logger.debug("INICIO cambiarPIN");
		int result = -1;

		// The current PIN is requested first and the new one only if that dialog returned a value.
		// run() is called directly, on the current thread.
		PasswordDialogRunnable passwordDialog = new PasswordDialogRunnable(owner, 0, false);
		passwordDialog.run();
		KeyStore.PasswordProtection passwordProtection = passwordDialog.getPasswordProtection();
		// A null protection means no PIN was obtained, and the method returns 1 without talking to
		// the card.
		if (passwordProtection != null) {
			passwordDialog = new PasswordDialogRunnable(owner, 1, true);
			passwordDialog.run();
			KeyStore.PasswordProtection newPasswordProtection = passwordDialog.getPasswordProtection();
			if (newPasswordProtection != null) {
				// Card-side failures from sendCommandsPinChange come back here as 2.
				result = sendCommandsPinChange(passwordProtection.getPassword(), newPasswordProtection.getPassword());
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

	/**
	 * Implementación del comando para desbloquear la tarjeta
	 * @param oldPin Nuevo PIN
	 * @param puk PUK
	 * @return Resultado de ejecutar el comando DesbloquearTarjeta
	 * <ul>
	 * <li>9000: OK</li>
	 * </ul>
	 */
	public short desbloquearTarjeta(char[] oldPin, char[] puk) {
		// Unlike sendCommandsPinChange, this method returns the failing status word itself, so
		// callers compare against 0x9000 rather than small codes.
		logger.debug("INICIO desbloquearTarjeta");

		// commandSelectMaster
		logger.debug("sendAPDU commandSelectMaster");
		ArrayList<Byte> commandUnlockCard = new ArrayList<Byte>();
		short selectMF;
		if((selectMF = selectMF()) != (short) 0x9000) {
			logger.debug("FIN desbloquearTarjeta");
			return selectMF;
		}

		//Delete command buffer
		commandUnlockCard.clear();

		// commandSelectPin
		logger.debug("sendAPDU commandSelectPin");
		short sendAPDURes = card.sendAPDU(this.selectPinFile, true);
		if (sendAPDURes != (short) 0x9000) {
			logger.debug("FIN desbloquearTarjeta");
			return sendAPDURes; 
		}

		// commandUnlockCard
		logger.debug("sendAPDU commandUnlockCard");
		byte[] cardUnlockPrefArray = this.unlockCardPrefix;
		for (int i = 0; i < 4; i++) {
			commandUnlockCard.add(cardUnlockPrefArray[i]);
		}
		// Lc is the PIN length plus 17: the PUK bytes, one PIN length byte and the PIN. This adds
		// up only when the PUK has 16 characters. Example: a 16-character PUK and a 6-digit PIN
		// give 23 data bytes and Lc 23.
		commandUnlockCard.add(Byte.valueOf((byte)(oldPin.length+17)));
		for (int i = 0; i < puk.length; i++) {
			commandUnlockCard.add(Byte.valueOf((byte)puk[i]));
		}
		//Nuevo pin
		commandUnlockCard.add(Byte.valueOf((byte)oldPin.length));
		for (int i = 0; i < oldPin.length; i++) {
			commandUnlockCard.add(Byte.valueOf((byte) oldPin[i]));
		}
		// Both branches return the same status word and differ only in the log message.
		sendAPDURes = card.sendAPDU(card.toByteArray(commandUnlockCard), true);
		if (sendAPDURes == (short) 0x9000) {
			logger.debug("FIN desbloquearTarjeta OK");
			return sendAPDURes; 
		} else {
			logger.debug("FIN desbloquearTarjeta NO OK");
			return sendAPDURes;
		}
	}

	/**
	 * Implementación del comando para desbloquear el Pin
	 * @param owner Componente padre
	 * @return Resultado del desbloqueo del PIN
	 * <ul>
	 * <li>0: OK</li>
	 * <li>1: ERROR de contraseña.</li>
	 * <li>2: ERROR de comunicación.</li>
	 * </ul>
	 */
	public int desbloquearPIN(Frame owner) {
		logger.debug("INICIO desbloquearPIN");
		int result = -1;

		// The PUK dialog comes first, then the new PIN. If either returns null the result is 1 and
		// nothing is sent to the card.
		PasswordDialogRunnable passwordDialog = new PasswordDialogRunnable(owner, 2, false);
		passwordDialog.run();
		KeyStore.PasswordProtection passwordProtectionPUK = passwordDialog.getPasswordProtection();
		if (passwordProtectionPUK != null) {
			passwordDialog = new PasswordDialogRunnable(owner, 1, true);
			passwordDialog.run();
			KeyStore.PasswordProtection newPasswordProtectionPin = passwordDialog.getPasswordProtection();
			if (newPasswordProtectionPin != null) {
				// The new PIN is passed first and the PUK second, matching the parameter order of
				// desbloquearTarjeta.
				short resultFin = desbloquearTarjeta(newPasswordProtectionPin.getPassword(), passwordProtectionPUK.getPassword());
				// Any status other than 0x9000 collapses to 2, including failures in the
				// preliminary selections.
				if (resultFin == (short) 0x9000) {
					result = 0;
				}
				else {
					result = 2;
				}
			} else {
				result = 1;
			}
		} else {
			result = 1;
		}
		logger.debug("FIN desbloquearPIN result = " + result);
		return result;
	}

	/**
	 * Implementación del comando para componer y escribir el fichero de papelera
	 * @param owner Componente padre
	 * @param passwordProtection KeyStore.PasswordProtection
	 * @return Resultado de la escritura de la papelera
	 */
	public boolean trashComposeTC(Frame owner, KeyStore.PasswordProtection passwordProtection) {
		// Collects one record per file found under the general public directory, appends a 0x00
		// terminator, and writes the result into the trash file of the PKCS#15 directory.
		logger.debug("INICIO trashComposeTC");
		byte[] commandSelectMaster = {};
		byte[] commandSelectGeneralPub = {};
		byte[] commandSelectFiles = {};
		byte[] commandSelectPKCS15 = {};
		byte[] commandSelectThrash = {};

		logger.debug("sendAPDU selectMF");
		short selectMF = card.sendAPDU(commandSelectMaster, true);
		if (selectMF != (short) 0x9000) {
			logger.debug("FIN trashComposeTC MO OK");
			return false;
		}
		logger.debug("sendAPDU selectGeneralPub");
		short selectgeneral = card.sendAPDU(commandSelectGeneralPub, true);
		if (selectgeneral != (short) 0x9000) {
			logger.debug("FIN trashComposeTC NO OK");
			return false;
		}
		ArrayList<Byte> trashTC = new ArrayList<Byte>();
		logger.debug("sendAPDU_Get selectFiles");
		// Each successful select returns non-empty data. Bytes 7 and 8 of that data are copied
		// into the record, so a response must be at least 9 bytes long.
		byte[] rsp = this.card.sendAPDU_Get(commandSelectFiles);

		// FNMT cards use the key record template with the raw identifier bytes. Other cards use
		// the DF header template with the identifier written as hex digit characters.
		if (card.currentCardType == Constants.CARD_IS_TC_FNMT) {
			while (rsp != null && rsp.length > 0) {
				
				// Template bytes 8-9 take the two file identifier bytes from the select command,
				// and bytes 15-16 take response bytes 7-8.
				keyRecordTemplate[8] = commandSelectFiles[5];
				keyRecordTemplate[9] = commandSelectFiles[6];
				keyRecordTemplate[15] = rsp[7];
				keyRecordTemplate[16] = rsp[8];
				for(int i = 0; i < keyRecordTemplate.length; i++) {
					trashTC.add(Byte.valueOf(keyRecordTemplate[i]));
				}
				// Only the low identifier byte is advanced, so files are probed as consecutive
				// identifiers until a select returns null or no data. The low byte wraps from 0xFF
				// to 0x00 without carrying into the high byte.
				commandSelectFiles[6] = (byte) (commandSelectFiles[6] + (byte)0x01);
				logger.debug("sendAPDU_Get selectFiles");
				rsp = this.card.sendAPDU_Get(commandSelectFiles);
			}
		}
		else {
			//Mientras tenga Certificados en la tarjeta
			while (rsp != null && rsp.length > 0) {
				//Modificar el template con el identificador del fichero leido
				byte backup = dfHeaderTemplate[16];
				// Positions 12 to 15 hold the four identifier nibbles as characters. Positions
				// 12-14 always add 0x30, while position 15 maps 0-9 to '0'-'9' and 10-15 to
				// 'A'-'F'. Example: identifier 0x70 0x1A becomes '7', '0', '1', 'A'.
				dfHeaderTemplate[12] = (byte)(((commandSelectFiles[5] & 0xF0) >> 4) + 0x30);
				dfHeaderTemplate[13] = (byte)((commandSelectFiles[5] & 0x0F) + 0x30);
				dfHeaderTemplate[14] = (byte)(((commandSelectFiles[6] & 0xF0) >> 4) + 0x30);
				dfHeaderTemplate[15] = (byte)(commandSelectFiles[6] & 0x0F);
				if(dfHeaderTemplate[15] < 10) {
					dfHeaderTemplate[15] += 0x30;
				}
				else {
					dfHeaderTemplate[15] += 0x37;
				}
				dfHeaderTemplate[16] = backup;
				dfHeaderTemplate[21] = rsp[7];
				dfHeaderTemplate[22] = rsp[8];
				//Copiar al buffer que se usara para borrar el contenido
				for(int i = 0; i < dfHeaderTemplate.length; i++) {
					trashTC.add(Byte.valueOf(dfHeaderTemplate[i]));
				}
				commandSelectFiles[6] = (byte) (commandSelectFiles[6] + (byte)0x01);
				logger.debug("sendAPDU_Get selectFiles");
				rsp = this.card.sendAPDU_Get(commandSelectFiles);
			}
		}

		//Leido el ultimo de la lista escribir en el trash 0x0000
		trashTC.add(Byte.valueOf((byte)0x00));

		//Seleccionamos el MF
		logger.debug("sendAPDU selectMF");
		// A fresh selection chain (MF, PKCS#15 directory, trash file) comes before the write. A
		// failure at any of the three leaves selectMF at a value other than 0x9000, and the check
		// after the nested blocks catches it.
		selectMF = card.sendAPDU(commandSelectMaster, true);
		if (selectMF == (short) 0x9000) {
			//Seleccionamos el PKCS#15
			logger.debug("sendAPDU selectPKCS15");
			selectMF = card.sendAPDU(commandSelectPKCS15, true);
			if (selectMF == (short) 0x9000) {
				//Seleccionamos el trash
				logger.debug("sendAPDU selectThrash");
				selectMF = card.sendAPDU(commandSelectThrash, true);
				if (selectMF == (short) 0x9000) {
					//Escribir el contenido en bloques de hasta 255 bytes
					short fileSize = (short) trashTC.size();
					short trashCompleted = 0;
					// The data goes out as UPDATE BINARY (00 D6) in chunks of at most 255 bytes,
					// with P1-P2 holding the current offset. Example: 600 bytes are sent as 255 at
					// offset 0, 255 at offset 255 and 90 at offset 510.
					for (; trashCompleted < fileSize;) {
						short trashSize = (short) (fileSize - trashCompleted);
						if (255 < fileSize - trashCompleted) {
							trashSize = 255;
						}
						byte[] writeTrash = new byte[trashSize + 5];
						writeTrash[0] = 0x00;
						writeTrash[1] = (byte) 0xd6;
						writeTrash[2] = (byte) ((trashCompleted >> 8) & 0xFF);
						writeTrash[3] = (byte) (trashCompleted);
						writeTrash[4] = (byte) trashSize;
						for (int i = 0; i < trashSize; i++) {
							writeTrash[i + 5] = trashTC.get(trashCompleted + i);
						}
						logger.debug("sendAPDU writeCode");

						short writeCode = card.sendAPDU(writeTrash, true); 
						// A failed chunk aborts at once; chunks written before it stay on the
						// card.
						if (writeCode != (short) 0x9000) {
							logger.debug("FIN trashComposeTC NO OK");
							return false;
						}
						trashCompleted += trashSize;
					}
				}
			}
		}
		if (selectMF != (short) 0x9000) {
			logger.debug("FIN trashComposeTC NO OK");
			return false;
		}
		logger.debug("FIN trashComposeTC OK");
		return true;
	}

	/**
	 * Implementación del comando para borrar el contenido de los ficheros del PKCS#15
	 * @return Resultado del borrado
	 */
	public boolean erasePKCS15() {
		// Repeats select MF, select PKCS#15, select object file and update binary for three
		// directory files in a fixed order. Returns false at the first status other than 0x9000,
		// and files handled before that point stay modified.
		logger.debug("INICIO erasePKCS15");
		boolean result = true;
		byte[] commandSelectMaster = {};
		byte[] commandSelectPKCS15 = {};
		byte[] commandSelectAODF = {};
		byte[] commandSelectDODF = {};
		byte[] commandSelectPRKDF = {};
		byte[] commandUpdateBinary = {};

		logger.debug("sendAPDU selectMF");
		short operationResult = card.sendAPDU(commandSelectMaster, true);
		if (operationResult != (short) 0x9000) {
			logger.debug("FIN erasePKCS15 NO OK");
			return false;
		}

		logger.debug("sendAPDU selectPKCS15");
		operationResult = card.sendAPDU(commandSelectPKCS15, true);
		if (operationResult != (short) 0x9000) {
			logger.debug("FIN erasePKCS15 NO OK");
			return false;
		}

		logger.debug("");
		operationResult = card.sendAPDU(commandSelectAODF, true);
		if (operationResult != (short) 0x9000) {
			logger.debug("FIN erasePKCS15 NO OK");
			return false;
		}

		logger.debug("sendAPDU updateBinary");
		operationResult = card.sendAPDU(commandUpdateBinary, true);
		if (operationResult != (short) 0x9000) {
			logger.debug("FIN erasePKCS15");
			return false;
		}

		// Selection is rebuilt from the master file before each file, so each file select is again
		// relative to the PKCS#15 directory.
		logger.debug("sendAPDU selectMF");
		operationResult = card.sendAPDU(commandSelectMaster, true);
		if (operationResult != (short) 0x9000) {
			logger.debug("FIN erasePKCS15 NO OK");
			return false;
		}

		logger.debug("sendAPDU selectPKCS15");
		operationResult = card.sendAPDU(commandSelectPKCS15, true);
		if (operationResult != (short) 0x9000) {
			logger.debug("FIN erasePKCS15 NO OK");
			return false;
		}


		logger.debug("");
		operationResult = card.sendAPDU(commandSelectDODF, true);
		if (operationResult != (short) 0x9000) {
			logger.debug("FIN erasePKCS15 NO OK");
			return false;
		}

		logger.debug("sendAPDU updateBinary");
		operationResult = card.sendAPDU(commandUpdateBinary, true);
		if (operationResult != (short) 0x9000) {
			logger.debug("FIN erasePKCS15");
			return false;
		}

		logger.debug("sendAPDU selectMF");
		operationResult = card.sendAPDU(commandSelectMaster, true);
		if (operationResult != (short) 0x9000) {
			logger.debug("FIN erasePKCS15 NO OK");
			return false;
		}

		logger.debug("sendAPDU selectPKCS15");
		operationResult = card.sendAPDU(commandSelectPKCS15, true);
		if (operationResult != (short) 0x9000) {
			logger.debug("FIN erasePKCS15 NO OK");
			return false;
		}

		logger.debug("");
		operationResult = card.sendAPDU(commandSelectPRKDF, true);
		if (operationResult != (short) 0x9000) {
			logger.debug("FIN erasePKCS15 NO OK");
			return false;
		}

		logger.debug("sendAPDU updateBinary");
		operationResult = card.sendAPDU(commandUpdateBinary, true);
		if (operationResult != (short) 0x9000) {
			logger.debug("FIN erasePKCS15 NO OK");
			return false;
		}

		logger.debug("FIN erasePKCS15 OK");
		return result;
	}

	/**
	 * Implementación del comando para borrar los ficheros de clave no referenciados en el PrKDF
	 * @param owner Componente padre
	 * @param passwordProtection KeyStore.PasswordProtection
	 * @return Número de claves borradas
	 */
	public int deleteKeyFilesUnused(Frame owner, KeyStore.PasswordProtection passwordProtection) {
		// Returns -1 when no PIN is available or the card connection fails. Otherwise it returns
		// the number of key files whose delete returned 0x9000. An exception in the body is
		// logged, and the value result holds at that moment is returned.
		logger.debug("INICIO deleteKeyFilesUnused");
		boolean handshake;
		int result = -1;
		byte[] commandEmptyData = {};
		byte[] commandSelectAppCardManager = {};
		byte[] commandSelectFileID = {};
		byte[] commandDeleteKey = {};
		byte[] commandGetPubKey = {};

		// Key references of the PrKDF entries mark the key files that must be kept.
		final ArrayList<Byte> keyIdsUsed = new ArrayList<>();
		try {
			logger.debug("");
			final ArrayList<InfoObject> prKDFInfo = getPrKDFInfo();
			if (prKDFInfo != null) {
				// Only the first byte of each reference is collected, so references are compared
				// as one-byte identifiers.
				prKDFInfo.stream().map(infoObject -> infoObject.getItem(Constants.TAG_P15_KEY_REFERENCE)).forEach(identifier -> keyIdsUsed.add(identifier[0]));
			}

			final KeyStore.PasswordProtection passwordProtectionLocal;
			// When the caller supplies no PIN, the user is asked through the same dialog that
			// cambiarPIN uses for the current PIN.
			if (passwordProtection == null) {
				PasswordDialogRunnable passwordDialog = new PasswordDialogRunnable(owner, 0, false);
				passwordDialog.run();
				passwordProtectionLocal = passwordDialog.getPasswordProtection();
			} else {
				passwordProtectionLocal = passwordProtection;
			}

			if (passwordProtectionLocal != null) {
				result = 0;
				//CommandVerify
				ArrayList<Byte> commandVerify = new ArrayList<Byte>();
				// The verify command is the template's 4-byte header, a length byte, and the PIN
				// characters cut to their low 8 bits.
				for (int i = 0; i < 4; i++) {
					commandVerify.add(commandEmptyData[i]);
				}
				char[] pin = passwordProtectionLocal.getPassword();
				commandVerify.add(Byte.valueOf((byte)pin.length));
				for (int i = 0; i < passwordProtectionLocal.getPassword().length; i++) {
					commandVerify.add(Byte.valueOf((byte) pin[i]));
				}

				short operationResult;
				byte[] dcbp;
				//Abrir canal seguro
				handshake = true;

				// conectar runs after the PIN is read and before any secure channel attempt; a
				// false result ends the method with -1.
				if (!card.conectar()) {
					logger.debug("INICIO deleteKeyFilesUnused NO OK");
					return -1;
				}
				// On FNMT cards the secure channel gets a second attempt if the first fails. Every
				// later command on those cards is wrapped with wrapSecureApdu and its reply
				// checked by secChannelDecodeResponse, and each of the two calls advances the
				// sequence counter once.
				if (card.currentCardType == Constants.CARD_IS_TC_FNMT) {
					handshake = openSecureChannel((byte) 0x00);
					if (!handshake) {
						handshake = openSecureChannel((byte) 0x00);
					}
				}
				// If both handshake attempts fail, nothing is sent and 0 is returned.
				if (handshake) {
					// commandVerify
					if (card.currentCardType == Constants.CARD_IS_TC_FNMT) {
						logger.debug("secChannelEncodeAPDU(commandVerify)");
						byte[] bEncodeBuffer = this.wrapSecureApdu(commandVerify);
						logger.debug("sendAPDU_Get");
						dcbp = card.sendAPDU_Get(bEncodeBuffer);
						logger.debug("secChannelDecodeResponse");
						operationResult = secChannelDecodeResponse(dcbp);
					} else {
						logger.debug("sendAPDU commandVerify");
						operationResult = card.sendAPDU(card.toByteArray(commandVerify), false);
					}
					if (operationResult == (short) 0x9000) {
						if (card.currentCardType == Constants.CARD_IS_TC_FNMT) {
							logger.debug("secChannelEncodeAPDU(selectICC)");
							ArrayList<Byte> certBuffer = card.toListByte(commandSelectAppCardManager);
							byte[] bEncodeBuffer = this.wrapSecureApdu(certBuffer);
							logger.debug("sendAPDU_Get");
							dcbp = card.sendAPDU_Get(bEncodeBuffer);
							logger.debug("secChannelDecodeResponse");
							operationResult = secChannelDecodeResponse(dcbp);
						} else {
							logger.debug("");
							operationResult = card.sendAPDU(commandSelectAppCardManager, true);
						}
						if (operationResult == (short) 0x9000) {
							//Comprobar mediante un for el indice de todos los ficheros de clave
							for (byte i = 1, identifier = 0x01; i < (short)0x0020; i++, identifier++) {
								boolean enTabla = false;
								for (Byte byteAux : keyIdsUsed) {
									if (byteAux.byteValue() == (byte)(i)) {
										enTabla = true;
										break;
									}
								}
								if (!enTabla) {
									//Comprobar si el fichero existe
									commandDeleteKey[3] = (byte)(identifier);
									//SELECT FILE, ID
									commandSelectFileID[6] = (byte)(identifier);
									//ID
									commandGetPubKey[3] = (byte)(identifier);
									if (card.currentCardType == Constants.CARD_IS_TC_FNMT) {
										logger.debug("secChannelEncodeAPDU(selectFileID)");
										ArrayList<Byte> fileIDBuffer = card.toListByte(commandSelectFileID);
										byte[] bEncodeBuffer = this.wrapSecureApdu(fileIDBuffer);
										logger.debug("sendAPDU_Get");
										dcbp = card.sendAPDU_Get(bEncodeBuffer);
										logger.debug("secChannelDecodeResponse");
										operationResult = secChannelDecodeResponse(dcbp);
									} else {
										logger.debug("sendAPDU selectFileID");
										operationResult = card.sendAPDU(commandSelectFileID, false);
									}
									if (operationResult == (short) 0x9000) {
										if (card.currentCardType == Constants.CARD_IS_TC_FNMT) {
											logger.debug("secChannelEncodeAPDU(getPublicKey)");
											ArrayList<Byte> getPublicKeyBuffer = card.toListByte(commandGetPubKey);
											byte[] bEncodeBuffer = this.wrapSecureApdu(getPublicKeyBuffer);
											logger.debug("sendAPDU_Get");
											dcbp = card.sendAPDU_Get(bEncodeBuffer);
											logger.debug("secChannelDecodeResponse");
											operationResult = secChannelDecodeResponse(dcbp);
										} else {
											logger.debug("sendAPDU getPublicKey");
											operationResult = card.sendAPDU(commandGetPubKey, false);
										}
										// After a successful select, either 0x6D00 or 0x9000 from
										// the get-public-key step leads on to the delete.
										if (operationResult == 0x6D00 || operationResult == (short) 0x9000) {
											if (card.currentCardType == Constants.CARD_IS_TC_FNMT) {
												logger.debug("secChannelEncodeAPDU(commandDeleteKey)");
												ArrayList<Byte> deleteKeyBuffer = card.toListByte(commandDeleteKey);
												byte[] bEncodeBuffer = this.wrapSecureApdu(deleteKeyBuffer);
												logger.debug("sendAPDU_Get");
												dcbp = card.sendAPDU_Get(bEncodeBuffer);
												logger.debug("secChannelDecodeResponse");
												operationResult = secChannelDecodeResponse(dcbp);
											} else {
												logger.debug("sendAPDU commandDeleteKey");
												operationResult = card.sendAPDU(commandDeleteKey, true);
											}
											// Only deletes confirmed with 0x9000 are counted.
											if (operationResult == (short) 0x9000) {
												result++;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("Exception:", e);
			logger.debug("INICIO deleteKeyFilesUnused NO OK");
		}

		logger.debug("INICIO deleteKeyFilesUnused OK");
		return result;
	}

	//*****************************************************
	//*
	//* METODOS PARA LA LIBRERIA
	//*
	//*****************************************************

	static void padBlock(ArrayList<Byte> buffer, int BlockSize) {
		// pad-last-block () with 100*
		buffer.add(Byte.valueOf((byte) 0x80));
		// Padding is one 0x80 byte followed by zeros up to a multiple of BlockSize, so already
		// aligned input still gains a full block. Example: 5 bytes become 8, and 8 bytes become
		// 16.
		while (buffer.size() % BlockSize != 0) {
			buffer.add(Byte.valueOf((byte) 0x00));
		}
	}

	/**
	 * Reverses padBlock. It scans back over trailing zero bytes to the 0x80 marker and returns a
	 * new list of the bytes before it. Example: 41 42 80 00 gives 41 42.
	 */
	final ArrayList<Byte> unpadBlock(ArrayList<Byte> buffer) {
		// locate
		int i = buffer.size() - 1;
		while (i > 0 && buffer.get(i).byteValue() == (byte) 0x00)
			i--;

		if (i < 0 || buffer.get(i).byteValue() != (byte) 0x80)
			buffer = null;
		byte[] buff = card.toByteArray(buffer);
		buffer = card.toListByte(Arrays.copyOf(buff, i));
		return buffer;
	}

	/**
	 * Inserts a tag and a BER length in front of the list's contents: one length byte under 128,
	 * the 0x81 form under 256, otherwise the 0x82 two-byte form. Examples: 10 bytes get tag, 0x0A;
	 * 200 get tag, 0x81, 0xC8; 300 get tag, 0x82, 0x01, 0x2C. tlvLength counts the tag plus the
	 * length bytes.
	 */
	static void prependTlvLength(byte tag, ArrayList<Byte> buffer) {
		byte[] tlvArray = new byte[4];
		int tlvLength = 0;
		tlvArray[0] = tag;
		// length
		if (buffer.size() < 128) {
			tlvLength++;
			tlvLength++;

			tlvArray[1] = ((byte) buffer.size());

		} else if (buffer.size() < 256) {
			tlvLength++;
			tlvLength++;
			tlvLength++;

			tlvArray[1] = (byte) 0x81;
			tlvArray[2] = ((byte) buffer.size());
		} else {
			tlvLength++;
			tlvLength++;
			tlvLength++;
			tlvLength++;

			tlvArray[1] = (byte) 0x82;
			tlvArray[2] = ((byte) (buffer.size() >> 8));
			tlvArray[3] = ((byte) (buffer.size()));
		}
		// Inserting at index i in ascending order keeps the header bytes in order at the front of
		// the list.
		for(int i = 0; i<tlvLength; i++) {
			buffer.add(i, tlvArray[i]);
		}
	}

	/**
	 * Encrypts the cryptogram field in place with triple DES in CBC mode and a zero IV. No padding
	 * is added, so the caller must already have padded to a multiple of 8 bytes. On any cipher
	 * exception the error is logged and cryptogram stays unchanged.
	 */
	private void encryptCryptogram() {
		ArrayList<Byte> keyArr = new ArrayList<Byte>();
		for (int i = 0; i < keySeed.length; i++) {
			keyArr.add(Byte.valueOf(keySeed[i]));
		}
		// Appending the first 8 seed bytes again turns the 16-byte seed into the 24-byte key K1 K2
		// K1.
		for (int i = 0; i < 8; i++) {
			keyArr.add(Byte.valueOf(keySeed[i]));
		}

		try {
			SecretKeySpec skforDES = new SecretKeySpec(card.toByteArray(keyArr), "DESede");
			byte[] iv = new byte[8];
			IvParameterSpec ivSpec = new IvParameterSpec(iv);
			Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, skforDES, ivSpec);
			cryptogram = card.toListByte(cipher.doFinal(card.toByteArray(cryptogram)));

		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException
				| InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
			logger.error("Exception: ", e);
		}
	}

	/**
	 * Computes a retail-style MAC over a buffer already padded to whole 8-byte blocks, chaining
	 * from the incremented counter. The first macLength bytes are stored in the mac field; on a
	 * cipher exception mac keeps its previous value.
	 */
	private void computeMac(ArrayList<Byte> buffer) {
		try {
			// increment the sequence counter
			BigInteger bigInt = new BigInteger(1, sequenceCounter);
			// Here we increment the BigInteger's value by one; bit 64 keeps the leading zero
			// bytes: 9 bytes, the first dropped below
			bigInt = bigInt.add(BigInteger.ONE).setBit(64);
			// Example: a counter ending 00 FF becomes 0x100. With bit 64 set, toByteArray gives 9
			// bytes, and dropping the first leaves 00 00 00 00 00 00 01 00. A counter of all FF
			// bytes wraps to all zero bytes.
			sequenceCounter = bigInt.toByteArray();
			if (sequenceCounter.length == 9)
				sequenceCounter = Arrays.copyOfRange(sequenceCounter, 1, sequenceCounter.length);

			SecretKeySpec dk1 = new SecretKeySpec(sessionKeyBytes, 0, 8, "DES");
			SecretKeySpec dk2 = new SecretKeySpec(sessionKeyBytes, 8, 8, "DES");
			Cipher cipher1 = Cipher.getInstance("DES/ECB/NoPadding");
			Cipher cipher2 = Cipher.getInstance("DES/ECB/NoPadding");
			cipher1.init(Cipher.ENCRYPT_MODE, dk1);
			cipher2.init(Cipher.DECRYPT_MODE, dk2);
			byte[] ivData = sequenceCounter;
			byte[] mycrypto = card.toByteArray(buffer);

			// Each step encrypts the running value with key 1 and XORs in the next 8 data bytes,
			// so the counter acts as the initial block. For two data blocks the value is E(E(SSC)
			// xor B0) xor B1.
			for (int i = 0; i < buffer.size(); i += 8) {
				ivData = cipher1.doFinal(ivData);
				ivData = Utilities.xorArrays(ivData, Arrays.copyOfRange(mycrypto, i, i + 8));
			}
			// The final block is encrypted with key 1, decrypted with key 2 and encrypted with key
			// 1 again.
			ivData = cipher1.doFinal(ivData, 0, 8);
			ivData = cipher2.doFinal(ivData, 0, 8);
			ivData = cipher1.doFinal(ivData, 0, 8);

			mac = card.toListByte(Arrays.copyOfRange(ivData, 0, macLength));

		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException
				| BadPaddingException e) {
			logger.error("Exception: ", e);
		}
	}

	/**
	 * Checks a secure messaging reply and returns its status word, or -1 when the layout or MAC
	 * does not match. An optional 0x87 object must be an indicator byte of 1 plus whole 8-byte
	 * blocks. It must be followed by a 2-byte 0x99 status object and a 0x8E object of macLength
	 * bytes.
	 */
	private short secChannelDecodeResponse(byte[] buffer) {
		short secResponse = -1;
		TlvHeader tlv = new TlvHeader();

		try {
			tlv = parseTlvHeader(buffer);
		} catch (PKCS11Exception e) {
			logger.error("Exception: ", e);
			return secResponse;
		}
		int tlvPos = tlv.offset;
		int tlvLen = tlv.length;
		byte tlvTag = tlv.tagByte;

		if (tlvTag == (byte) 0x87) {
			if (tlvLen % 8 != 1) {

				return secResponse;
			}
			if (buffer[tlvPos] != (byte) 1) {

				return secResponse;
			}
			// The 0x87 data is stored still encrypted; this method does not decrypt it.
			cryptogram = card.toListByte(Arrays.copyOfRange(buffer, tlvPos + 1, tlvPos + tlvLen));
			int pos = tlvPos + tlvLen;
			try {
				tlv = parseTlvHeader(Arrays.copyOfRange(buffer, pos, buffer.length));
			} catch (PKCS11Exception e) {
				logger.error("Exception: ", e);
			}
			tlvPos = pos + tlv.offset;
			tlvLen = tlv.length;
			tlvTag = tlv.tagByte;
		}

		if (tlvTag != (byte) 0x99) {
			return secResponse;
		}

		if (tlvLen != 0x02) {
			return secResponse;
		}

		// Example: the reply 99 02 90 00 8E 04 m1 m2 m3 m4 gives status 0x9000. The MAC input is
		// 99 02 90 00 padded to 8 bytes, and the last four bytes are compared with the computed
		// MAC.
		short statusWord = (short) ((buffer[tlvPos] << 8) + buffer[tlvPos + 1]);

		// The MAC covers every byte before the 0x8E object, including the 0x87 object when there
		// is one.
		int totalSize = tlvPos + tlvLen;
		ArrayList<Byte> buf = card.toListByte(Arrays.copyOfRange(buffer, 0, totalSize));
		padBlock(buf, 8);

		try {
			tlv = parseTlvHeader(Arrays.copyOfRange(buffer, totalSize, buffer.length));
		} catch (PKCS11Exception e) {
			logger.error("Exception: ", e);
		}

		totalSize = totalSize + tlv.offset;
		tlvLen = tlv.length;
		tlvTag = tlv.tagByte;

		if (tlvTag != (byte) 0x8E) {
			return secResponse;
		}
		if (tlvLen != macLength) {
			return secResponse;
		}
		// The counter advances here even when the comparison below then fails, so the next
		// exchange uses the following counter value.
		computeMac(buf);
		
		// compare
		if (!Arrays.equals(card.toByteArray(mac), Arrays.copyOfRange(buffer, totalSize, buffer.length))) {

			return secResponse;
		}

		return statusWord;
	}

	/**
	 * Turns a plain APDU into a secure messaging APDU. Command data is padded, encrypted and
	 * wrapped as 87 with a leading 01; with no data, an Le byte is wrapped as 97; the 8E MAC
	 * object follows. Example: VERIFY with a 4-byte PIN gives 8 encrypted bytes in an 11-byte 87
	 * 09 01 object and, with a 4-byte MAC, a 6-byte 8E 04 object, so Lc is 0x11.
	 */
	private byte[] wrapSecureApdu(ArrayList<Byte> apdu) {
		final ArrayList<Byte> ret = new ArrayList<Byte>();
		// Everything after the 5-byte header (CLA INS P1 P2 Lc) is treated as command data.
		cryptogram = card.toListByte(Arrays.copyOfRange(card.toByteArray(apdu), 0x05, apdu.size()));
		mac = new ArrayList<Byte>();
		// se cifra el contenido con el canal seguro ya negociado
		if (!cryptogram.isEmpty()) {
			// When the Lc byte differs from the data size, the extended form is required: Lc byte
			// 0, followed by two bytes equal to the remaining data count. Anything else returns
			// null.
			if (apdu.get(4).byteValue() != cryptogram.size()) {
				// check the large apdu case
				if (apdu.get(4).byteValue() != (byte) 0x00 || cryptogram.size() <= 0x02
						|| ((cryptogram.get(0).byteValue() << 8) + cryptogram.get(1).byteValue() != cryptogram.size()
								- 2)) {
					return null;
				}
				// contract the apdu remove the extended Lc field
				cryptogram.remove(0);
				cryptogram.remove(0);
				cryptogram.remove(0);
			}
			padBlock(cryptogram, 8);
			encryptCryptogram();
			// The 0x01 byte placed before the encrypted data is the same indicator value that
			// secChannelDecodeResponse requires in replies.
			cryptogram.add(0, Byte.valueOf((byte) 0x01));
			prependTlvLength((byte) 0x87, cryptogram);
		} else if (apdu.get(4).byteValue() > 0) {
			// large response
			cryptogram.add(apdu.get(4));			
			prependTlvLength((byte) 0x97, cryptogram);
		}
		// Masked apdu used to compute the MAC
		final ArrayList<Byte> toSign = new ArrayList<Byte>();
		// The MAC input starts with the header, with CLA bits 0x0C set, padded to its own 8-byte
		// block, followed by the data objects padded again.
		toSign.add(Byte.valueOf((byte) (apdu.get(0).byteValue() | 0x0C)));
		for (int i = 1; i < 4; i++) {
			toSign.add(apdu.get(i));
		}
		//padd it
		padBlock(toSign, 8);
		
		if (!cryptogram.isEmpty()) {
			cryptogram.stream().forEach(elem -> toSign.add(elem));
			padBlock(toSign, 8);			
		}
		computeMac(toSign);
		prependTlvLength((byte)0x8E, mac);
	
		ret.add(Byte.valueOf((byte) (apdu.get(0).byteValue() | 0x0C)));
		for (int i = 1; i < 4; i++) {
			ret.add(Byte.valueOf(apdu.get(i).byteValue()));
		}
		
		//
		// Here the APDU buffer is constructed to send the whole APDU
		//
		// Lc
		if (cryptogram.size()+mac.size() < 256) {
			ret.add(Byte.valueOf((byte) (cryptogram.size() + mac.size())));
		} else {
			ret.add(Byte.valueOf((byte) 0x00));
			ret.add(Byte.valueOf((byte) ((cryptogram.size() + mac.size()) >> 8)));
			ret.add(Byte.valueOf((byte) (cryptogram.size() + mac.size())));
		}
		cryptogram.stream().forEach(elem -> ret.add(elem));
		mac.stream().forEach(elem -> ret.add(elem));		
		return card.toByteArray(ret);
	}

	/**
	 * Drops the references to the handshake configuration and key material so that
	 * openSecureChannel does not keep them; the arrays themselves are not overwritten.
	 */
	private static void clearChannelState(SecureChannelState state) {
		// clear verification data
		state.publicKey.modulus = null;
		state.publicKey.exponent = null;
		state.certA = null;
		state.certB = null;
		state.certC = null;
		state.certD = null;
		state.certE = null;
		state.certF = null;
		state.certG = null;
		state.certH = null;
		state.keyPair.modulus = null;
		state.keyPair.privateExponent = null;
		state.keyPair.publicExponent = null;
	}

	/**
	 * Steps run in a fixed order: load the configuration, read two card certificates, present the
	 * host payloads, verify the card certificates, internal authentication, external
	 * authentication, key derivation. Returns false at the first failed step. keySeed,
	 * sessionKeyBytes, sequenceCounter and macLength change only in the final derivation.
	 */
	boolean openSecureChannel(byte keyReference) {
		logger.debug("INICIO setChannel type=" + keyReference);
		final SecureChannelState state = new SecureChannelState();
		ArrayList<TlvNode> certcasd = null;
		ArrayList<TlvNode> certcasdtlv = null;
		ArrayList<TlvNode> certcasdtlvTlv = null;
		ArrayList<TlvNode> efi06_1_6Tlv = null;
		// cardType keeps a leading zero byte, and bytes 1-7 later take serial response bytes 0-6.
		// It is hashed into the external authentication message.
		byte[] cardType = { (byte) 0x00, (byte) 0x00, (byte) 0x00,
				(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
				(byte) 0x00 };		
		// The configuration depends on card type and keyReference: FNMT uses the secondary layout
		// only for reference 0x05, while DNIe and TIF switch layouts for 0x04.
		if (card.currentCardType == Constants.CARD_IS_TC_FNMT) {
			if (keyReference == (byte) 0x05) {
				certcasd = readTlvList(CardLayouts.SECONDARY_CONFIG);
			} else {
				certcasd = readTlvList(CardLayouts.DEFAULT_CONFIG);
			}
		} else if (card.currentCardType == Constants.CARD_IS_DNIE) {
			if (keyReference == (byte) 0x04) {
				certcasd = readTlvList(CFG_DNIe_3.CONFIG);
			} else {
				certcasd = readTlvList(CFG_DNIe.CONFIG);
			}
		} else if (card.currentCardType == Constants.CARD_IS_TIF) {
			if (keyReference == (byte) 0x04) {
				certcasd = readTlvList(CFG_TIF_3.CONFIG);
			} else {
				certcasd = readTlvList(CFG_TIF.CONFIG);
			}
		}

		// The configuration is nested TLV. Its first node's value is a list in which node 0 holds
		// the root public key (modulus, exponent) and nodes 1-8 are the payloads certA to certH.
		// Node 9 holds the host RSA key (modulus, public and private exponent), and an optional
		// node 10's first byte sets the MAC length.
		certcasdtlv = readTlvList(certcasd.get(0).value);

		certcasdtlvTlv = readTlvList(certcasdtlv.get(0).value);
		state.publicKey.modulus = new BigInteger(1, certcasdtlvTlv.get(0).value);
		state.publicKey.exponent = new BigInteger(1, certcasdtlvTlv.get(1).value);
		state.certA = certcasdtlv.get(1).value;
		state.certB = certcasdtlv.get(2).value;
		state.certC = certcasdtlv.get(3).value;
		state.certD = certcasdtlv.get(4).value;
		state.certE = certcasdtlv.get(5).value;
		state.certF = certcasdtlv.get(6).value;
		state.certG = certcasdtlv.get(7).value;
		state.certH = certcasdtlv.get(8).value;

		efi06_1_6Tlv = readTlvList(certcasdtlv.get(9).value);
		state.keyPair.modulus = new BigInteger(1, efi06_1_6Tlv.get(0).value);
		state.keyPair.publicExponent = new BigInteger(1, efi06_1_6Tlv.get(1).value);
		state.keyPair.privateExponent = new BigInteger(1, efi06_1_6Tlv.get(2).value);
		if (certcasdtlv.size() == 11) {
			state.keyUsage = certcasdtlv.get(10).value[0];
		} else {
			state.keyUsage = 0x04;
		}

		try {

			// The card certificates are read from files 0x6020 and 0x601F under the master file.
			// Both must be SEQUENCE-encoded, or readFileContent throws.
			if (!selectFileByName("Master.File"))
				return false;

			if (!selectFileById((short) 0x6020)) {
				return false;
			}
			byte[] dcbpMk0_1 = readFileContent((short) 0x00, (short) 0);

			if (!selectFileById((short) 0x601f)) {
				return false;
			}
			byte[] dcbpMk0_2 = readFileContent((short) 0x00, (short) 0);

			// getSerial
			byte[] getSerial = {};
			byte[] dcbp = card.sendAPDU_Get(getSerial);
			if (dcbp == null)
				return false;
			for (int i = 1; i < 8; i++) {
				cardType[i] = dcbp[i - 1];
			}

			// commandSelectDF
			ArrayList<Byte> commandSelectDF = new ArrayList<Byte>();
			// Four commands alternate instructions 0x22 and 0x2A, carrying certA, certB, certC and
			// certD in that order; any status other than 0x9000 ends the handshake.
			commandSelectDF.add(Byte.valueOf((byte) 0x00));
			commandSelectDF.add(Byte.valueOf((byte) 0x22));
			commandSelectDF.add(Byte.valueOf((byte) 0x81));
			commandSelectDF.add(Byte.valueOf((byte) 0xB6));
			commandSelectDF.add(Byte.valueOf((byte) state.certA.length));
			for (int i = 0; i < state.certA.length; i++) {
				commandSelectDF.add(Byte.valueOf((byte) state.certA[i]));
			}
			short putKeyResult = card.sendAPDU(card.toByteArray(commandSelectDF), true);
			if (putKeyResult != (short) 0x9000) {
				return false;
			}

			// commandPutKeyTI
			ArrayList<Byte> commandPutKeyTI = new ArrayList<Byte>();
			commandPutKeyTI.add(Byte.valueOf((byte) 0x00));
			commandPutKeyTI.add(Byte.valueOf((byte) 0x2A));
			commandPutKeyTI.add(Byte.valueOf((byte) 0x00));
			commandPutKeyTI.add(Byte.valueOf((byte) 0xAE));
			commandPutKeyTI.add(Byte.valueOf((byte) state.certB.length));
			for (int i = 0; i < state.certB.length; i++) {
				commandPutKeyTI.add(Byte.valueOf((byte) state.certB[i]));
			}
			putKeyResult = card.sendAPDU(card.toByteArray(commandPutKeyTI), true);
			if (putKeyResult != (short) 0x9000) {
				return false;
			}

			// commandPutKeySCKpb
			ArrayList<Byte> commandPutKeySCKpb = new ArrayList<Byte>();
			commandPutKeySCKpb.add(Byte.valueOf((byte) 0x00));
			commandPutKeySCKpb.add(Byte.valueOf((byte) 0x22));
			commandPutKeySCKpb.add(Byte.valueOf((byte) 0x81));
			commandPutKeySCKpb.add(Byte.valueOf((byte) 0xB6));
			commandPutKeySCKpb.add(Byte.valueOf((byte) state.certC.length));
			for (int i = 0; i < state.certC.length; i++) {
				commandPutKeySCKpb.add(Byte.valueOf((byte) state.certC[i]));
			}
			putKeyResult = card.sendAPDU(card.toByteArray(commandPutKeySCKpb), true);
			if (putKeyResult != (short) 0x9000) {
				return false;
			}

			// commandPutKeyESCKienc
			ArrayList<Byte> commandPutKeyESCKienc = new ArrayList<Byte>();
			commandPutKeyESCKienc.add(Byte.valueOf((byte) 0x00));
			commandPutKeyESCKienc.add(Byte.valueOf((byte) 0x2A));
			commandPutKeyESCKienc.add(Byte.valueOf((byte) 0x00));
			commandPutKeyESCKienc.add(Byte.valueOf((byte) 0xAE));
			commandPutKeyESCKienc.add(Byte.valueOf((byte) state.certD.length));
			for (int i = 0; i < state.certD.length; i++) {
				commandPutKeyESCKienc.add(Byte.valueOf((byte) state.certD[i]));
			}
			putKeyResult = card.sendAPDU(card.toByteArray(commandPutKeyESCKienc), true);
			if (putKeyResult != (short) 0x9000) {
				return false;
			}

			// Validar certificado
			RsaPublicKey pkTicasd = verifyCertificateKey(dcbpMk0_1, state.publicKey);
			// The first card certificate is verified with the configured root key and yields an
			// intermediate key. That key verifies the second certificate and yields pkTssck, the
			// card key used in both authentications.
			if (pkTicasd == null) {
				return false;
			}
			// Validar subcertificado
			RsaPublicKey pkTssck = verifyCertificateKey(dcbpMk0_2, pkTicasd);
			if (pkTssck == null) {
				return false;
			}

			// commandMutualAuthenticate
			ArrayList<Byte> commandMutualAuthenticate = new ArrayList<Byte>();
			commandMutualAuthenticate.add(Byte.valueOf((byte) 0x00));
			commandMutualAuthenticate.add(Byte.valueOf((byte) 0x22));
			commandMutualAuthenticate.add(Byte.valueOf((byte) 0xC1));
			commandMutualAuthenticate.add(Byte.valueOf((byte) 0xA4));
			// certG and certH go in one command, so their combined length must fit the single Lc
			// byte.
			commandMutualAuthenticate.add(Byte.valueOf((byte) (state.certG.length + state.certH.length)));
			for (int i = 0; i < state.certG.length; i++) {
				commandMutualAuthenticate.add(Byte.valueOf((byte) state.certG[i]));
			}
			for (int i = 0; i < state.certH.length; i++) {
				commandMutualAuthenticate.add(Byte.valueOf((byte) state.certH[i]));
			}
			putKeyResult = card.sendAPDU(card.toByteArray(commandMutualAuthenticate), true);
			if (putKeyResult != (short) 0x9000) {
				return false;
			}

			// qST is the host's 8-byte random for internal authentication; its last 4 bytes later
			// become the low half of the sequence counter.
			final byte[] qST = new byte[8];
			new SecureRandom().nextBytes(qST);

			// Internal authenticate
			// commandGenAuthenticate
			ArrayList<Byte> commandGenAuthenticate = new ArrayList<Byte>();
			commandGenAuthenticate.add(Byte.valueOf((byte) 0x00));
			commandGenAuthenticate.add(Byte.valueOf((byte) 0x88));
			commandGenAuthenticate.add(Byte.valueOf((byte) 0x00));
			commandGenAuthenticate.add(Byte.valueOf((byte) 0x00));
			// Lc is fixed at 0x10, so certF is expected to be 8 bytes following the 8 random
			// bytes.
			commandGenAuthenticate.add(Byte.valueOf((byte) 0x10));			
			for (int i = 0; i < qST.length; i++) {
				commandGenAuthenticate.add(Byte.valueOf((byte) qST[i]));
			}
			for (int i = 0; i < state.certF.length; i++) {
				commandGenAuthenticate.add(Byte.valueOf((byte) state.certF[i]));
			}

			dcbp = card.sendAPDU_Get(card.toByteArray(commandGenAuthenticate));
			if (dcbp == null) {
				return false;
			}

			// RSA con la clave privada
			byte[] secb = rsaPrivateOp(state.keyPair, dcbp);

			// RSA con la clave publica del subcertificado
			byte[] pABuf = rsaPublicOp(pkTssck, secb);

			// The reply is processed first with the host private key, then with the card public
			// key. toByteArray may add a leading sign byte, so a result that is not 128 bytes
			// loses its first byte.
			if (pABuf.length != 128) {
				pABuf = Arrays.copyOfRange(pABuf, 1, pABuf.length);
			}

			// decodeIntAuthenticate
			ArrayList<Byte> comparemHash = new ArrayList<Byte>();
			//Hay  que restar el offset del padding (resto del array) 1 el offset de fin padding (Bc) y los 20 bytes
			for (int i = 1; i < pABuf.length - 21; i++) {
				comparemHash.add(Byte.valueOf((byte) pABuf[i]));
			}
			for (int i = 0; i < qST.length; i++) {
				comparemHash.add(Byte.valueOf((byte) qST[i]));
			}
			for (int i = 0; i < state.certF.length; i++) {
				comparemHash.add(Byte.valueOf((byte) state.certF[i]));
			}
			MessageDigest digest = null;
			try {
				digest = MessageDigest.getInstance("SHA-1");
			} catch (NoSuchAlgorithmException ex) {
				logger.error("Exception: ", ex);
			}
			if (digest == null) {
				return false;
			}
			digest.reset();
			digest.update(card.toByteArray(comparemHash));
			final byte[] datahash = digest.digest();
			// The recovered block must be 0x6A, message bytes, a 20-byte SHA-1 digest and 0xBC,
			// and vhash is the 20 bytes just before the 0xBC. The hash input is the message bytes
			// between the marker and the digest, then qST, then certF.
			byte[] vhash = Arrays.copyOfRange(pABuf, (pABuf.length - 21), pABuf.length - 1);
			// If the check fails, it is repeated on the card modulus minus the privately processed
			// value, which covers a signature returned in its complement form.
			if (pABuf[0] != 106 || pABuf[pABuf.length - 1] != (byte) 0xBC || !Arrays.equals(datahash, vhash)) {
				final BigInteger compareBigInt = new BigInteger(1, secb);

				BigInteger aux = pkTssck.modulus.subtract(compareBigInt);				
				pABuf = rsaPublicOp(pkTssck, aux.toByteArray());
								
				if (pABuf.length != 128) {
					pABuf = Arrays.copyOfRange(pABuf, 1, pABuf.length);
				}

				comparemHash = new ArrayList<Byte>();
				for (int i = 1; i < pABuf.length - 21; i++) {
					comparemHash.add(Byte.valueOf((byte) pABuf[i]));
				}
				for (int i = 0; i < qST.length; i++) {
					comparemHash.add(Byte.valueOf((byte) qST[i]));
				}
				for (int i = 0; i < state.certF.length; i++) {
					comparemHash.add(Byte.valueOf((byte) state.certF[i]));
				}

				digest.reset();
				digest.update(card.toByteArray(comparemHash));
				final byte[] datahash_aux = digest.digest();
				final byte[] vhash_aux = Arrays.copyOfRange(pABuf, (pABuf.length - 21), pABuf.length - 1);
				if (pABuf[0] != 106 || pABuf[pABuf.length - 1] != (byte) 0xBC
						|| !Arrays.equals(datahash_aux, vhash_aux)) {
					return false;
				}
			}
			byte[] qICCkc = null;
			byte[] qICCkenc = null;
			// qICCkc is the 32 bytes ending just before the digest, the card's share of the key
			// material.
			qICCkc = Arrays.copyOfRange(pABuf, pABuf.length - 20 - 1 - 32, pABuf.length - 20 - 1);

			// getChallenge
			ArrayList<Byte> commandGetChallenge = new ArrayList<Byte>();
			commandGetChallenge.add(Byte.valueOf((byte) 0x00));
			commandGetChallenge.add(Byte.valueOf((byte) 0x84));
			commandGetChallenge.add(Byte.valueOf((byte) 0x00));
			commandGetChallenge.add(Byte.valueOf((byte) 0x00));
			commandGetChallenge.add(Byte.valueOf((byte) 0x08));
			dcbp = card.sendAPDU_Get(card.toByteArray(commandGetChallenge));

			// The external authentication message is 0x6A, 74 random bytes, the 32-byte host share
			// qICCkenc, a SHA-1 digest and 0xBC: 1 + 74 + 32 + 20 + 1 = 128 bytes. The digest
			// covers the random bytes, the share, the card challenge and cardType.
			final byte[] ciccTmp = new byte[74];
			final SecureRandom random = new SecureRandom();
			random.nextBytes(ciccTmp);

			qICCkenc = new byte[32];
			new SecureRandom().nextBytes(qICCkenc);

			final ArrayList<Byte> eMkernel = new ArrayList<Byte>();
			for (int i = 0; i < ciccTmp.length; i++) {
				eMkernel.add(Byte.valueOf(ciccTmp[i]));
			}

			for (int i = 0; i < qICCkenc.length; i++) {
				eMkernel.add(Byte.valueOf(qICCkenc[i]));
			}
			for (int i = 0; i < dcbp.length; i++) {
				eMkernel.add(Byte.valueOf(dcbp[i]));
			}
			for (int i = 0; i < cardType.length; i++) {
				eMkernel.add(Byte.valueOf(cardType[i]));
			}
			digest.reset();
			digest.update(card.toByteArray(eMkernel));
			final byte[] eMkernelHash = digest.digest();

			// preparePadding
			final ArrayList<Byte> cipher = new ArrayList<Byte>();
			cipher.add((byte) 0x6A);
			for (int i = 0; i < ciccTmp.length; i++) {
				cipher.add(ciccTmp[i]);
			}
			for (int i = 0; i < qICCkenc.length; i++) {
				cipher.add(qICCkenc[i]);
			}
			for (int i = 0; i < eMkernelHash.length; i++) {
				cipher.add(eMkernelHash[i]);
			}
			cipher.add((byte) 0xBC);

			// RSA con la clave privada
			secb = rsaPrivateOp(state.keyPair, card.toByteArray(cipher));

			// external_authentication
			final BigInteger nn = new BigInteger(1, secb);
			// The smaller of the signature and the host modulus minus the signature is taken, then
			// encrypted with the card key before sending.
			final BigInteger lds = nn.min(state.keyPair.modulus.subtract(nn));
			byte[] cipherResult = rsaPublicOp(pkTssck, lds.toByteArray());
			if (cipherResult.length != 128) {
				cipherResult = Arrays.copyOfRange(cipherResult, 1, cipherResult.length);
			}

			ArrayList<Byte> commandGetExternalAuth = new ArrayList<Byte>();
			commandGetExternalAuth.add(Byte.valueOf((byte) 0x00));
			commandGetExternalAuth.add(Byte.valueOf((byte) 0x82));
			commandGetExternalAuth.add(Byte.valueOf((byte) 0x00));
			commandGetExternalAuth.add(Byte.valueOf((byte) 0x00));
			commandGetExternalAuth.add(Byte.valueOf((byte) cipherResult.length));
			for (int i = 0; i < cipherResult.length; i++) {
				commandGetExternalAuth.add(Byte.valueOf((byte) cipherResult[i]));
			}
			putKeyResult = card.sendAPDU(card.toByteArray(commandGetExternalAuth), true);
			if (putKeyResult != (short) 0x9000) {
				return false;
			}
			// ******************************
			// * Calcular claves de sesion
			// ******************************
			// Derivar clave

			byte[] keyXor = Utilities.xorArrays(qICCkc, qICCkenc);
			// Both session keys are SHA-1 over the 32-byte XOR of the card and host shares
			// followed by a 4-byte counter, cut to 16 bytes. Counter 1 gives the encryption key
			// and counter 2 the MAC key.
			byte[] counter = new byte[] { 0x00, 0x00, 0x00, 0x01 };
			ArrayList<Byte> data = new ArrayList<>();
			for (int i = 0; i < keyXor.length; i++)
				data.add(keyXor[i]);
			for (int i = 0; i < counter.length; i++)
				data.add(counter[i]);
			digest.reset();
			digest.update(card.toByteArray(data));
			byte[] dk1 = Arrays.copyOfRange(digest.digest(), 0, 16);
			keySeed = dk1;
			counter[3]++;

			data = new ArrayList<>();
			for (int i = 0; i < keyXor.length; i++)
				data.add(keyXor[i]);
			for (int i = 0; i < counter.length; i++)
				data.add(counter[i]);
			digest.reset();
			digest.update(card.toByteArray(data));
			dk1 = Arrays.copyOfRange(digest.digest(), 0, 16);
			sessionKeyBytes = dk1;

			// The sequence counter becomes challenge bytes 4-7 followed by qST bytes 4-7.
			for (int i = 4; i < 8; i++) {
				sequenceCounter[i - 4] = dcbp[i];
				sequenceCounter[i] = qST[i];
			}

			// set macLength
			macLength = state.keyUsage;

			clearChannelState(state);

			logger.debug("FIN setChannel");
			return true;

		} catch (PKCS11Exception e) {
			// Only PKCS11Exception, from the file reads, is handled here; other runtime exceptions
			// leave the method.
			logger.error("Exception", e);
			clearChannelState(state);
			logger.debug("FIN setChannel");
			return false;
		}
	}

	/**
	 * Finds the digest in a PKCS#1 v1.5 block whose leading zero byte was dropped by toByteArray.
	 * Index 0 is the block type, and the 0xFF run starts at index 1 and ends at the 0x00
	 * separator. The 15 DigestInfo bytes after the separator are skipped. Example: with the
	 * separator at index 100, the digest is copied from index 116 to the end.
	 */
	private static byte[] extractSha1Digest(byte[] buffer) {
		int i = 1;
		while (buffer[i] == (byte) 0xff && ((i < buffer.length - 1)))
			i++;
		i += 15;
		return Arrays.copyOfRange(buffer, i + 1, buffer.length);
	}

	/**
	 * Same layout as extractSha1Digest with the 19-byte SHA-256 DigestInfo prefix, so the digest
	 * starts 20 bytes after the separator.
	 */
	private static byte[] extractSha256Digest(byte[] buffer) {
		int i = 1;
		while (buffer[i] == (byte) 0xff && ((i < buffer.length - 1)))
			i++;
		i += 19;
		return Arrays.copyOfRange(buffer, i + 1, buffer.length);
	}

	/**
	 * Raw RSA with no padding. The input is read as unsigned and raised to the private exponent
	 * mod n. The result comes from toByteArray, which can be one byte longer than the modulus
	 * (sign byte) or shorter (leading zeros dropped).
	 */
	private static byte[] rsaPrivateOp(RsaPrivateKey priv, byte[] input) {
		final BigInteger ni = new BigInteger(1, input);
		return ni.modPow(priv.privateExponent, priv.modulus).toByteArray();
	}

	/**
	 * Public-key counterpart with the same length behaviour; callers adjust the length themselves.
	 */
	private static byte[] rsaPublicOp(RsaPublicKey pk, byte[] input) {
		final BigInteger ni = new BigInteger(1, input);
		return ni.modPow(pk.exponent, pk.modulus).toByteArray();
	}

	/***
	 * Verifica la firma de un certificado y extrae su clave publica
	 * @param certificate Certificado codificado en TLV
	 * @param certkey Clave publica con la que se verifica la firma
	 * @return Clave publica del certificado o null si no se verifica
	 */
	private RsaPublicKey verifyCertificateKey(byte[] certificate, RsaPublicKey certkey) {
		final RsaPublicKey pbKey = new RsaPublicKey();
		ArrayList<TlvNode> certTlvList;
		int[] opidArr = null;
		byte[] cTag = null;
		// The certificate is a SEQUENCE of three parts: the signed body, whose raw TLV is hashed;
		// the algorithm identifier, whose OID is decoded; and the signature value.
		certTlvList = readTlvList(certificate);
		certTlvList = readTlvList(certTlvList.get(0).value);
		// Saving tag value
		cTag = certTlvList.get(0).raw;
		// Parsing OID
		parseBuffer = certTlvList.get(1).value;
		// ASN1_parse_OID
		byte tlvOIDt;
		// The algorithm content must start with an OID tag followed by a short-form length byte. A
		// long-form length leaves j at 0 or -1, and then no arcs are produced.
		tlvOIDt = parseBuffer[0];
		if (tlvOIDt != Constants.TAG_U_OBJECT_IDENTIFIER) {
			opidArr = null;
		} else {
			parseBuffer = Arrays.copyOfRange(parseBuffer, 1, parseBuffer.length);
			// asn1Tag
			int j = 0;
			byte i2 = parseBuffer[0];
			// readByte
			parseBuffer = Arrays.copyOfRange(parseBuffer, 1, parseBuffer.length);
			if ((i2 & (byte) 0x80) != (byte) 0x80) {
				j = i2;
			} else if ((i2 & 0x7f) == 0) {
				j = -1;
			}
			// *****************
			int n = j;
			if (n > 0) { // n -= asn1Tag
				byte i = parseBuffer[0];
				parseBuffer = Arrays.copyOfRange(parseBuffer, 1, parseBuffer.length);
				// readByte
				n--;
				final ArrayList<Integer> opIDArrValue = new ArrayList<Integer>();
				// The first OID byte encodes two arcs as 40 * a + b, so 0x2A gives 1 and 2.
				opIDArrValue.add(Integer.valueOf(i / 40));
				opIDArrValue.add(Integer.valueOf(i % 40));

				int lb = 0;
				boolean found = true;
				while (n > 0) {
					// Each further arc is read as base-128 digits. The loop stops early when an
					// arc would run past the OID length.
					TlvHeader val = this.readLengthField();
					lb = val.length;
					int arcValue = val.offset;
					if (lb > n) {
						found = false;
						break;
					}
					opIDArrValue.add(Integer.valueOf(arcValue));
					n -= lb;
				}
				if (!found) {
					opidArr = null;
				} else {
					opidArr = card.toIntArray(opIDArrValue);
				}
			} else {
				opidArr = null;
			}
		}
		final int[] opid = opidArr;

		byte[] cBody = certTlvList.get(2).value;
		// Only arcs 5 and 6 equal to 1 and 5, or to 1 and 11, are accepted. The branches below
		// treat 5 as SHA-1 and the other accepted value as SHA-256.
		if (opid[5] != 1 || (opid[6] != 5 && opid[6] != 0xB)) {
			return null;
		}

		// The signature is opened with the issuer key, and the digest taken from the PKCS#1 block
		// is compared with a hash of the raw signed body.
		byte[] buffer = rsaPublicOp(certkey, cBody);

		// Check PKCS#1 formatting
		// Algoritm sha1
		if (opid[6] == 5) {

			MessageDigest digest = null;
			try {
				digest = MessageDigest.getInstance("SHA-1");
			} catch (NoSuchAlgorithmException ex) {
				logger.error("Exception: ", ex);
			}
			if (digest == null) {
				return null;
			}

			digest.reset();
			digest.update(cTag);
			final byte[] datahash = digest.digest();
			final byte[] vhash = extractSha1Digest(buffer);
			if (!Arrays.equals(datahash, vhash)) {
				return null;
			}
		} else { // ssha256

			MessageDigest digest = null;
			try {
				digest = MessageDigest.getInstance("SHA-256");
			} catch (NoSuchAlgorithmException ex) {
				logger.error("Exception: ", ex);
			}
			if (digest == null) {
				return null;
			}

			digest.reset();
			digest.update(cTag);
			final byte[] datahash = digest.digest();
			final byte[] vhash = extractSha256Digest(buffer);
			if (!Arrays.equals(datahash, vhash)) {

				return null;
			}
		}
		// The public key comes from body element 6, whose second child is a bit string. Its first
		// content byte (the unused-bits count) is skipped before the modulus and exponent sequence
		// is read.
		certTlvList = readTlvList(readTlvList(readTlvList(cTag).get(0).value).get(6).value);
		cBody = certTlvList.get(1).value;
		certTlvList = readTlvList(Arrays.copyOfRange(cBody, 1, cBody.length));
		buffer = certTlvList.get(0).value;
		certTlvList = readTlvList(buffer);
		pbKey.modulus = new BigInteger(1, certTlvList.get(0).value);
		pbKey.exponent = new BigInteger(1, certTlvList.get(1).value);

		return pbKey;
	}

	/**
	 * Reads one base-128 arc from parseBuffer. Each byte adds 7 bits, and a set top bit means
	 * another byte follows. length returns the bytes consumed and offset the arc value; example:
	 * 0x86 0x48 gives 6 * 128 + 72 = 840 in 2 bytes.
	 */
	private TlvHeader readLengthField() {
		int lengthCount = 0;
		byte tlvByte;
		int tlvValue = 0;
		final TlvHeader tlvByteListData = new TlvHeader();
		do {
			tlvByte = parseBuffer[0];
			parseBuffer = Arrays.copyOfRange(parseBuffer, 1, parseBuffer.length);
			// readByte

			lengthCount++;
			tlvValue = (tlvValue << 7) + (tlvByte & 0x7F);
		} while ((tlvByte & 0x80) == 0x80);

		tlvByteListData.length = lengthCount;
		tlvByteListData.offset = tlvValue;
		return tlvByteListData;
	}

	/**
	 * Implementación del comando UPDATE BINARY
	 * @param offset Offset
	 * @param cBody Cuerpo del resultado
	 * @return Resultado del comando UPDATE BINARY
	 * <ul>
	 * <li>false: ERROR</li>
	 * <li>true: OK</li>
	 * </ul>
	 */
	private boolean updateBinary(short offset, byte[] cBody) {

		// Writes cBody to the currently selected file in UPDATE BINARY chunks of at most 255
		// bytes, advancing the file offset and source position by each chunk. Returns false at the
		// first status other than 0x9000. Example: 300 bytes from offset 0 go as 255 at 0 and 45
		// at 255.
		short updateResult;
		byte[] updateCommand = null;
		final ArrayList<Byte> cmd = new ArrayList<Byte>();
		short cLength = (short) cBody.length;
		short cOffset = 0;

		do {
			cmd.clear();
			// CLA
			cmd.add(Byte.valueOf((byte) 0x00));
			// INS
			cmd.add(Byte.valueOf((byte) 0xd6));
			// P1 P2
			cmd.add(Byte.valueOf((byte) ((offset >> 8) & 0xff)));
			cmd.add(Byte.valueOf((byte) (offset)));
			// A chunk length of 255 is negative as a byte, which is why it is read back with &
			// 0xff in the lines below.
			cmd.add(Byte.valueOf((byte) ((cLength > 255) ? 0xff : cLength)));
			for (int i = cOffset; i < cOffset + (cmd.get(4).byteValue() & 0xff); i++) {
				cmd.add(Byte.valueOf(cBody[i]));
			}

			cLength -= (cmd.get(4).byteValue() & 0xff);
			offset += (cmd.get(4).byteValue() & 0xff);
			cOffset += (cmd.get(4).byteValue() & 0xff);
			updateCommand = card.toByteArray(cmd);
			updateResult = card.sendAPDU(updateCommand, true);

			if (updateResult != (short) 0x9000) {

				return false;
			}
		} while (cLength > 0);

		return true;
	}

	/**
	 * Sends the low bytes of the first 12 characters with header 00 A4 04 00 and Lc 12, so PIN
	 * must hold at least 12 characters. Returns true only on 0x9000.
	 */
	private boolean verifyPinChars(char[] PIN) {
		ArrayList<Byte> verifyCode_801F = new ArrayList<Byte>();
		verifyCode_801F.add(Byte.valueOf((byte) 0x00));
		// INS
		verifyCode_801F.add(Byte.valueOf((byte) 0xa4));
		// P1
		verifyCode_801F.add(Byte.valueOf((byte) 0x04));
		// P2
		verifyCode_801F.add(Byte.valueOf((byte) 0x00));
		// LENGTH
		verifyCode_801F.add(Byte.valueOf((byte) 0x0C));
		// DATA
		for (int i = 0; i < 12; i++) {
			verifyCode_801F.add(Byte.valueOf((byte) PIN[i]));
		}
		// Verificamos los datos
		final short verifyCode_Res = card.sendAPDU(card.toByteArray(verifyCode_801F), true);
		if (verifyCode_Res == (short) 0x9000) {
			return true;
		}
		return false;
	}

	/**
	 * Selects by name: Lc is the string length, followed by one byte per character. Example:
	 * "Master.File" is sent with Lc 11.
	 */
	final boolean selectFileByName(String selFile) {
		ArrayList<Byte> commandSelectFile = new ArrayList<Byte>();
		commandSelectFile.add(Byte.valueOf((byte) 0x00));
		// INS
		commandSelectFile.add(Byte.valueOf((byte) 0xa4));
		// Param (P1)
		commandSelectFile.add(Byte.valueOf((byte) 0x04));
		// Param (P2)
		commandSelectFile.add(Byte.valueOf((byte) 0x00));
		// Length
		commandSelectFile.add(Byte.valueOf((byte) selFile.length()));
		char[] sfChar = selFile.toCharArray();
		for (int i = 0; i < sfChar.length; i++) {
			commandSelectFile.add(Byte.valueOf((byte) sfChar[i]));
		}
		// Seleccionamos el fichero
		final short verifyCode_Res = card.sendAPDU(card.toByteArray(commandSelectFile), true);
		if (verifyCode_Res == (short) 0x9000) {
			return true;
		}
		return false;
	}

	/**
	 * Selects by two-byte identifier, high byte first. Example: 0x5015 is sent as 00 A4 00 00 02
	 * 50 15.
	 */
	boolean selectFileById(short Id) {
		ArrayList<Byte> commandSelectFile = new ArrayList<Byte>();
		commandSelectFile.add(Byte.valueOf((byte) 0x00));
		// INS
		commandSelectFile.add(Byte.valueOf((byte) 0xa4));
		// Param (P1)
		commandSelectFile.add(Byte.valueOf((byte) 0x00));
		// Param (P2)
		commandSelectFile.add(Byte.valueOf((byte) 0x00));
		// Length
		commandSelectFile.add(Byte.valueOf((byte) 0x02));
		commandSelectFile.add(Byte.valueOf((byte) ((Id >> 8) & 0xff)));
		commandSelectFile.add(Byte.valueOf((byte) (Id)));
		final short verifyCode_Res = card.sendAPDU(card.toByteArray(commandSelectFile), true);
		if (verifyCode_Res == (short) 0x9000) {
			return true;
		}
		return false;
	}

	/**
	 * Reads a whole SEQUENCE-encoded file from the selected EF. The first 4 bytes give the header,
	 * and the rest is read in chunks of at most 250 bytes from offset 4. Example: 30 82 01 F4
	 * means 4 header bytes plus 500 value bytes, read as 250 at offset 4 and 250 at offset 254. A
	 * failed read or a first byte other than 0x30 throws with code 32.
	 */
	private byte[] readFileContent(short dwOffset, short dwReadSize) throws PKCS11Exception {
		ArrayList<Byte> dcbpShort = null;
		long Bc;
		try {
			dcbpShort = readBinaryChunks((short) 0, (short) 4);
			if (dcbpShort == null || dcbpShort.get(0).byteValue() != (byte) 0x30) {
				throw new PKCS11Exception(32L, null);
			}
			TlvHeader tlv = parseTlvHeader(card.toByteArray(dcbpShort));
			Bc = tlv.length + (long) tlv.offset;
			long readSize;
			for (long readPos = 4L; readPos < Bc; readPos += readSize) {
				readSize = Math.min(Bc - readPos, 250L);
				dcbpShort.addAll(readBinaryChunks((short) readPos, (short) readSize));
			}
		} catch (PKCS11Exception e) {
			logger.error("Exception: ", e);
			// Two specific error code ranges are rewritten to code 32; any other code is rethrown
			// unchanged.
			if (e.getErrorCode() != -2146407680L && (e.getErrorCode() & ~0xFFL) != -2146407424L) {
				throw e;
			}
			throw new PKCS11Exception(32L, null);
		}
		return card.toByteArray(dcbpShort);
	}

	/**
	 * Parses one tag and length header at the start of cBody. offset is the index where the value
	 * starts, and length is the value length in short form or after 0x81 or 0x82. A second tag
	 * byte is read when the first byte's low five bits are all set, but tagByte keeps only the
	 * last byte. Example: 87 81 90 gives length 144 and offset 3.
	 */
	final TlvHeader parseTlvHeader(byte[] cBody) throws PKCS11Exception {
		int j = 0;
		final TlvHeader result = new TlvHeader();
		byte tlvByte;
		int tlvValue = cBody[j++];
		if ((tlvValue & 0x1f) == 0x1f) {
			tlvValue <<= 8;
			tlvValue |= cBody[j++];
		}
		result.tagByte = (byte) tlvValue;
		// readTlvHeader
		tlvByte = cBody[j];
		if (tlvByte != (byte) 0x81 && tlvByte != (byte) 0x82) {
			result.length = cBody[j] & 0xff;
			result.offset = j + 1;
		} else if (tlvByte == (byte) 0x81) { // length bytes
			result.length = cBody[j + 1] & 0xff;
			result.offset = j + 2;
		} else if (tlvByte == (byte) 0x82) { // length bytes
			result.length = ((short) (cBody[j + 1]) << 8) + (short) (cBody[j + 2] & 0xff);
			result.offset = j + 3;
		} else {
			throw new PKCS11Exception(32L, null);
		}
		return result;
	}

	/**
	 * Reads dwRead bytes from dwOffSet with READ BINARY (00 B0), asking for at most 255 per
	 * command and advancing by the bytes actually returned. Returns null as soon as a response is
	 * null, discarding what was already read.
	 */
	final ArrayList<Byte> readBinaryChunks(short dwOffSet, short dwRead) {
		short offset;
		short size;

		byte[] apduResponse;
		final ArrayList<Byte> binary = new ArrayList<Byte>();
		final ArrayList<Byte> commandReadBinary = new ArrayList<Byte>();
		offset = dwOffSet;
		size = dwRead;
		do {
			commandReadBinary.clear();
			commandReadBinary.add(Byte.valueOf((byte) 0x00));
			commandReadBinary.add(Byte.valueOf((byte) 0xb0));
			commandReadBinary.add(Byte.valueOf((byte) ((offset >> 8) & 0xff)));
			commandReadBinary.add(Byte.valueOf((byte) (offset)));
			commandReadBinary.add(Byte.valueOf((byte) ((size > 255) ? 0xff : size)));
			apduResponse = card.sendAPDU_Get(card.toByteArray(commandReadBinary));
			if (apduResponse == null) {
				return null;
			}
			for (int i = 0; i < apduResponse.length; i++) {
				binary.add(Byte.valueOf(apduResponse[i]));
			}

			size -= apduResponse.length;
			offset += apduResponse.length;
		} while (size > 0);
		return binary;
	}

	/**
	 * Unlike parseTlvHeader, offset here is the total element size (header plus value), and length
	 * is the value length. Only one- or two-byte long-form lengths are supported; other forms
	 * return null. Example: 30 81 A0 gives length 160 and offset 163.
	 */
	private TlvHeader parseTlv(byte[] p_pucbTlv) {
		int sLength = 2;
		int s = 0;
		final TlvHeader tlv = new TlvHeader();
		if (p_pucbTlv.length < 2) {
			// return value
			return null;
		}
		if ((p_pucbTlv[1] & 0x80) == 0x00) {
			s = p_pucbTlv[1] & 0xFF;
		} else {
			sLength = p_pucbTlv[1] & 0x7F;
			if (p_pucbTlv.length < 2) {
				// the lenght is at least 2
				return null;
			}
			if (sLength <= 0 || sLength >= 3) {
				// only values 1 and 2 are supported
				return null;
			}
			for (int i = 0; i < sLength; i++) {
				s = (s << 8) + (p_pucbTlv[i + 2] & 0xFF);
			}
			sLength += 2;
		}
		// s starts as the value length and adds the header size to become the total size.
		s += sLength;
		// return value
		tlv.length = s - sLength;
		tlv.offset = s;
		return tlv;
	}

	final TlvHeader readTlvHeader(byte[] p_pucbTlv) {
		return (this.parseTlv(p_pucbTlv));
	}

	/**
	 * Returns the header size of a TLV with a one-byte tag: 2 for a short-form length, 3 or 4 for
	 * one or two length bytes. Returns -1 for other forms or input shorter than 2 bytes.
	 */
	static int headerSize(byte[] p_pucbTlv) {
		int sLength = 2;
		if (p_pucbTlv.length < 2) {
			// the lenght is at least 2
			return -1;
		}
		if ((p_pucbTlv[1] & 0x80) == 0x00) {

		} else {
			sLength = p_pucbTlv[1] & 0x7F;
			if (p_pucbTlv.length < 2) {
				// the lenght is at least 2
				return -1;
			}
			if (sLength <= 0 || sLength >= 3) {
				// only values 1 and 2 are supported
				return -1;
			}
			sLength += 2;
		}
		return sLength;
	}

	/**
	 * Returns the total size of the TLV at the start of the list: value length plus 2 in short
	 * form, plus the number of length bytes in long form. Example: 30 82 01 00 gives 256 + 2 + 2 =
	 * 260.
	 */
	static short getTlvSize(ArrayList<Byte> dcbp) {
		short i = 0;
		short position = 0;
		if ((dcbp.get(1).byteValue() & (byte) 0x80) == 0) {
			return (short) (dcbp.get(1).byteValue() + 2);
		}
		for (char n = 0; n < (dcbp.get(1).byteValue() & (byte) 0x7f); n++) {
			i = (short) (i << 8);
			i = (short) (i + (dcbp.get(n + 2).byteValue() & 0xFF));
		}
		i += 2;
		position = (short) (i + (dcbp.get(1).byteValue() & (byte) 0x7f));
		return position;
	}

	/**
	 * After selecting the master file, verifying and selecting dwFileId, reads consecutive TLV
	 * objects tagged 0x30 or 0xA0-0xAF. Each object is read as a 4-byte header, then in full. The
	 * objects are returned concatenated, and the walk stops at the first other tag or failed read.
	 * If a selection or the verify fails, an empty array is returned.
	 */
	public byte[] LoadDF(short dwFileId) {
		short dwOffset = 0;
		short dwSize = -1;
		char[] PIN = {};
		ArrayList<Byte> dcbp = null;
		ArrayList<Byte> respuesta = new ArrayList<Byte>();

		if (selectFileByName("Master.File") && verifyPinChars(PIN) && selectFileById(dwFileId)) {
			do {
				dcbp = readBinaryChunks((short) dwOffset, (short) 4);
				if (dcbp != null && !dcbp.isEmpty()) {
					if (dcbp.get(0).byteValue() == (byte) 0x30 || (dcbp.get(0).byteValue() & (byte) 0xF0) == (byte) 0xA0) {
						dwSize = getTlvSize(dcbp);
						dcbp = readBinaryChunks((short) dwOffset, (short) dwSize);
						if (dcbp == null) {
							break;
						}
						respuesta.addAll(dcbp);
						dwOffset += dwSize;
					}
				}
			} while (dcbp != null && !dcbp.isEmpty() && (dcbp.get(0).byteValue() == (byte) 0x30 || (dcbp.get(0).byteValue() & (byte) 0xF0) == (byte) 0xA0));
		}
		return card.toByteArray(respuesta);
	}

	/**
	 * Selects the PKCS#15 directory 0x5015 and then dwFileId. Measures the file by walking
	 * top-level 0x30 records through 4-byte header reads, then reads the measured span in one
	 * call. Example: headers 30 81 A0 and 30 20 add 163 and 34 bytes, so 197 bytes are read once
	 * the byte at 197 is not 0x30. Returns null if a selection fails or no record is found.
	 */
	public byte[] readPKCS15File(short dwFileId) {
		int dwOffset = 0;
		int dwSize;
		byte[] dcbp;
		TlvHeader tlv;
		boolean ret = true;

		ret = selectFileById((short) 0x5015);
		if (ret) {
			ret = selectFileById(dwFileId);
		}
		if (ret) {
			dwOffset = 0;
			dcbp = card.toByteArray(readBinaryChunks((short) dwOffset, (short) 4));
			while (dcbp[0] == 48) {
				tlv = parseTlv(dcbp);
				int hs = headerSize(dcbp);
				dwOffset += tlv.length + hs;
				dcbp = card.toByteArray(readBinaryChunks((short) dwOffset, (short) 4));
			}
			dwSize = dwOffset;
			dcbp = null;
			if (dwSize > 0) {
				dcbp = card.toByteArray(readBinaryChunks((short) 0, (short) dwSize));
			}
			return dcbp;
		} else {
			return null;
		}
	}

	/**
	 * Fills tlv with the tag byte, raw bytes (header plus value) and a value copy, and returns the
	 * parseTlv result with valueBytes set. Returns null when fewer than 2 bytes remain or the
	 * input is shorter than the header.
	 */
	private TlvHeader parseTlvInto(byte[] pucbTlv, TlvNode tlv) {
		byte[] value = null;
		TlvHeader tLengthHeader = null;
		int sTotalLength = 0;

		if (pucbTlv.length < 2) {
			// description at least 2 bytes of information
			return null;
		}
		tlv.tagValue = pucbTlv[0];
		tLengthHeader = this.parseTlv(pucbTlv);
		sTotalLength = tLengthHeader.offset - tLengthHeader.length;
		if (pucbTlv.length < sTotalLength) {
			// all the information is not 100% loaded
			return null;
		}
		value = new byte[tLengthHeader.length];
		for (int i = 0; i < tLengthHeader.length; i++) {
			value[i] = pucbTlv[sTotalLength + i];
		}
		tLengthHeader.valueBytes = value;
		tlv.raw = Arrays.copyOfRange(pucbTlv, 0, sTotalLength + tLengthHeader.length);
		return tLengthHeader;
	}

	/**
	 * Splits data into consecutive TLV elements, advancing each time by the element's total size
	 * counted from the start of data. A parse failure returns the elements read so far. Example:
	 * 02 01 05 04 02 AA BB gives a node with value 05 and a node with value AA BB.
	 */
	private ArrayList<TlvNode> readTlvList(byte[] data) {
		final ArrayList<TlvNode> tlvList = new ArrayList<TlvNode>();
		TlvNode tlvRead;
		int tlvHeaderSize = 0;
		byte[] aux = data;
		TlvHeader tLengthHeader = null;
		while (aux.length > 0) {
			tlvRead = new TlvNode();
			tLengthHeader = this.parseTlvInto(aux, tlvRead);
			if (tLengthHeader == null) {
				// mark the fail
				return tlvList;
			}
			tlvRead.value = tLengthHeader.valueBytes;
			tlvList.add(tlvRead);
			// add the length
			tlvHeaderSize += tLengthHeader.offset;
			aux = Arrays.copyOfRange(data, tlvHeaderSize, data.length);
		}
		return tlvList;
	}

	/**
	 * Expects data to be one element wrapping a sequence of attributes, and maps each child by
	 * universal tag to a P15 key. addEntry keeps only the first value per key, so when both a T61
	 * and a UTF8 label are present, the first one wins.
	 */
	private void parseCommonObjectAttributes(byte[] data, InfoObject infoObject) {
		ArrayList<TlvNode> tlvList = null;
		tlvList = readTlvList(data);
		tlvList = readTlvList(tlvList.get(0).value);
		while (!tlvList.isEmpty()) {
			if (tlvList.get(0).tagValue == Constants.TAG_U_T61_STRING) {
				infoObject.addEntry(Constants.TAG_P15_LABEL, tlvList.get(0).value);
			}else if (tlvList.get(0).tagValue == Constants.TAG_U_UTF8_STRING) {
				infoObject.addEntry(Constants.TAG_P15_LABEL, tlvList.get(0).value);			
			} else if (tlvList.get(0).tagValue == Constants.TAG_U_BIT_STRING) {
				infoObject.addEntry(Constants.TAG_P15_FLAGS, tlvList.get(0).value);
			} else if (tlvList.get(0).tagValue == Constants.TAG_U_OCTET_STRING) {
				infoObject.addEntry(Constants.TAG_P15_AUTHID, tlvList.get(0).value);
			} else if (tlvList.get(0).tagValue == Constants.TAG_U_INTEGER) {
				infoObject.addEntry(Constants.TAG_P15_USER_CONSENT, tlvList.get(0).value);
			} else if (tlvList.get(0).tagValue == 0x30) {
				infoObject.addEntry(Constants.TAG_P15_ACCESS_CONTROL_RULES, tlvList.get(0).value);
			}
			tlvList.remove(0);
		}
	}

	/**
	 * The first two children are stored as CKA id and key usage flags without checking their tags.
	 * The remaining children are matched by tag, and an 0xA1 child is unwrapped one level so its
	 * inner value is stored as the end date.
	 */
	private void parseKeyAttributes(byte[] data, InfoObject infoObject) {
		ArrayList<TlvNode> tlvList = null;
		tlvList = readTlvList(data);
		tlvList = readTlvList(tlvList.get(0).value);
		infoObject.addEntry(Constants.TAG_P15_CKAID, tlvList.get(0).value);
		infoObject.addEntry(Constants.TAG_P15_KEY_USAGE_FLAGS, tlvList.get(1).value);
		tlvList.remove(0);
		tlvList.remove(0);
		while (!tlvList.isEmpty()) {
			if (tlvList.get(0).tagValue == Constants.TAG_U_BOOLEAN) {
				infoObject.addEntry(Constants.TAG_P15_NATIVE, tlvList.get(0).value);
			} else if (tlvList.get(0).tagValue == Constants.TAG_U_BIT_STRING) {
				infoObject.addEntry(Constants.TAG_P15_KEY_ACCESS_FLAGS, tlvList.get(0).value);
			} else if (tlvList.get(0).tagValue == Constants.TAG_U_INTEGER) {
				infoObject.addEntry(Constants.TAG_P15_KEY_REFERENCE, tlvList.get(0).value);
			} else if (tlvList.get(0).tagValue == Constants.TAG_U_GENERALIZED_TIME) {
				infoObject.addEntry(Constants.TAG_P15_START_DATE, tlvList.get(0).value);
			} else if (tlvList.get(0).tagValue == (byte) 0xA1) {
				infoObject.addEntry(Constants.TAG_P15_END_DATE,
						readTlvList(tlvList.get(0).value).get(0).value);
			}
			tlvList.remove(0);
		}
	}

	/**
	 * Context tags 0xA0-0xA2 are ignored. A SEQUENCE stores its whole content as the path and its
	 * first child as the path value; later tagged children become the length and other children
	 * the position. A printable string is stored as a URL, and 0xA3 content is parsed but not
	 * stored.
	 */
	private void parsePathInfo(byte[] pathInfo, InfoObject infoObject) {
		ArrayList<TlvNode> tlvList = null;

		if (pathInfo[0] == (byte) 0xA0 || pathInfo[0] == (byte) 0xA1 || pathInfo[0] == (byte) 0xA2) {
			return;
		}

		tlvList = readTlvList(pathInfo);
		if (pathInfo[0] == (byte) 0x30) {
			ArrayList<TlvNode> pathTlv = readTlvList(tlvList.get(0).value);
			infoObject.addEntry(Constants.TAG_P15_PATH, tlvList.get(0).value);
			infoObject.addEntry(Constants.TAG_P15_PATH_VALUE, pathTlv.get(0).value);
			pathTlv.remove(0);
			while (!pathTlv.isEmpty()) {
				if (pathTlv.get(0).tagValue == Constants.TAG_U_TAGGED) {
					infoObject.addEntry(Constants.TAG_P15_PATH_LEN, pathTlv.get(0).value);
				} else {
					infoObject.addEntry(Constants.TAG_P15_PATH_POS, pathTlv.get(0).value);
				}
				pathTlv.remove(0);
			}
		}else if (pathInfo[0] == Constants.TAG_U_PRINTABLE_STRING) {
			infoObject.addEntry(Constants.TAG_P15_URL, tlvList.get(0).value);
			return;
		}else if (pathInfo[0] == (byte) 0xA3) {
			readTlvList(tlvList.get(0).value);
			return;
		}
	}

	/**
	 * Big-endian fold of unsigned bytes; example: 55 04 03 gives 0x550403. With more than four
	 * bytes only the low 32 bits remain.
	 */
	private static int bytesToInt(byte[] id) {
		int identifier = 0;
		for (int i = 0; i < id.length; i++) {
			identifier = (identifier << 8) + (id[i] & 0xFF);
		}
		return identifier;
	}

	/**
	 * Walks a name structure. Inside the first element, every 0x31 set holds 0x30 sequences. Each
	 * sequence that starts with an OID stores its next element's value under the OID bytes folded
	 * by bytesToInt. Other tags are skipped, and only the first value per OID is kept.
	 */
	private void parseKeyIds(byte[] data, InfoObject infoObject) {
		ArrayList<TlvNode> tlvList = null;
		ArrayList<TlvNode> tlv0List = null;
		ArrayList<TlvNode> entryList = null;
		byte[] identifier = null;
		byte[] commonKeyAttributes = null;

		tlvList = readTlvList(data);
		tlv0List = readTlvList(tlvList.get(0).value);

		while (!tlv0List.isEmpty()) {
			if (tlv0List.get(0).tagValue == (byte) 0x31) {
				// Clearing tlvList also discards the outer list read from data, which is no longer
				// needed once tlv0List has been taken from it.
				tlvList.clear();
				tlvList = readTlvList(tlv0List.get(0).value);
			} else {
				tlv0List.remove(0);
				continue;
			}

			while (!tlvList.isEmpty()) {
				if (tlvList.get(0).tagValue == (byte) 0x30) {
					entryList = readTlvList(tlvList.get(0).value);
				} else {
					tlvList.remove(0);
					continue;
				}
				if (entryList.get(0).tagValue == Constants.TAG_U_OBJECT_IDENTIFIER) {
					// caso de un solo identificador o el primero de una lista
					identifier = entryList.get(0).value;
					entryList.remove(0);
					commonKeyAttributes = entryList.get(0).value;
					entryList.remove(0);
					infoObject.addEntry(bytesToInt(identifier), commonKeyAttributes);
				}
				tlvList.remove(0);
			}
			tlv0List.remove(0);
		}
	}

	/**
	 * Expects common, class and type attribute elements, unwrapping one level when the object
	 * holds a single wrapper. Only Ceres and FNMT card types fill entries; any other type gets an
	 * object without entries. The branches differ in nesting depth of the type attributes: one
	 * unwrap for Ceres, two for FNMT.
	 */
	private InfoObject parseCdfObject(byte[] objectContent) {
		InfoObject infoObject = new InfoObject();
		ArrayList<TlvNode> tlvList = null;
		tlvList = readTlvList(objectContent);
		if (tlvList.isEmpty()) {
			return null;
		}

		if (tlvList.size() == 1) {
			tlvList = readTlvList(tlvList.get(0).value);
		}

		byte[] commonAttributes = tlvList.get(0).raw;
		byte[] classAttributes = tlvList.get(1).raw;
		byte[] typeAttributes = tlvList.get(2).raw;

		if (card.currentCardType == Constants.CARD_IS_CERES) {
			// commonAttributes
			parseCommonObjectAttributes(commonAttributes, infoObject);

			// commonClassAttributes
			ArrayList<TlvNode> tlvListPadre = null;
			tlvListPadre = readTlvList(classAttributes);
			tlvListPadre = readTlvList(tlvListPadre.get(0).value);
			while (!tlvListPadre.isEmpty()) {
				if (tlvListPadre.get(0).tagValue == Constants.TAG_U_OCTET_STRING) {
					infoObject.addEntry(Constants.TAG_P15_CKAID, tlvListPadre.get(0).value);
				} else if (tlvListPadre.get(0).tagValue == Constants.TAG_U_BOOLEAN) {
					infoObject.addEntry(Constants.TAG_P15_AUTHORITY, tlvListPadre.get(0).value);
				} else if (tlvListPadre.get(0).tagValue == 0x30) {
					infoObject.addEntry(Constants.TAG_P15_IDENTIFIER, tlvListPadre.get(0).value);
				}
				tlvListPadre.remove(0);
			}
			// commonTypefAttributes
			tlvListPadre = readTlvList(typeAttributes);
			tlvList.clear();
			// The first child is the path, passed raw so that parsePathInfo can branch on its tag
			// byte. Later children supply subject (0xA1), issuer (0xA0) and serial number, and
			// subject and issuer are also split into per-OID entries.
			tlvList = readTlvList(tlvListPadre.get(0).value);
			tlvListPadre.clear();
			// Entradas path
			parsePathInfo(tlvList.get(0).raw, infoObject);
			tlvList.remove(0);

			while (!tlvList.isEmpty()) {

				if (tlvList.get(0).tagValue == (byte) 0xA1) {
					infoObject.addEntry(Constants.TAG_P15_SUBJECT, tlvList.get(0).value);
					parseKeyIds(tlvList.get(0).value, infoObject);
				} else if (tlvList.get(0).tagValue == (byte) 0xA0) {
					infoObject.addEntry(Constants.TAG_P15_ISSUER, tlvList.get(0).value);
					parseKeyIds(tlvList.get(0).value, infoObject);
				}

				if (tlvList.get(0).tagValue == Constants.TAG_U_INTEGER) {
					infoObject.addEntry(Constants.TAG_P15_SERIAL_NUMBER, tlvList.get(0).value);
				}
				tlvList.remove(0);
			}
		} else if (card.currentCardType == Constants.CARD_IS_TC_FNMT || card.currentCardType == Constants.CARD_IS_TC_FNMTv5) {

			// commonAttributes
			// commonObjectAttributes
			ArrayList<TlvNode> tlvListPadre = null;
			tlvListPadre = readTlvList(commonAttributes);
			tlvListPadre = readTlvList(tlvListPadre.get(0).value);
			while (!tlvListPadre.isEmpty()) {
				if (tlvListPadre.get(0).tagValue == Constants.TAG_U_T61_STRING) {
					infoObject.addEntry(Constants.TAG_P15_LABEL, tlvListPadre.get(0).value);
				}else if (tlvListPadre.get(0).tagValue == Constants.TAG_U_UTF8_STRING) {
					infoObject.addEntry(Constants.TAG_P15_LABEL, tlvListPadre.get(0).value);			
				} else if (tlvListPadre.get(0).tagValue == Constants.TAG_U_BIT_STRING) {
					infoObject.addEntry(Constants.TAG_P15_FLAGS, tlvListPadre.get(0).value);
				} else if (tlvListPadre.get(0).tagValue == Constants.TAG_U_OCTET_STRING) {
					infoObject.addEntry(Constants.TAG_P15_AUTHID, tlvListPadre.get(0).value);
				} else if (tlvListPadre.get(0).tagValue == Constants.TAG_U_INTEGER) {
					infoObject.addEntry(Constants.TAG_P15_USER_CONSENT, tlvListPadre.get(0).value);
				} else if (tlvListPadre.get(0).tagValue == 0x30) {
					infoObject.addEntry(Constants.TAG_P15_ACCESS_CONTROL_RULES, tlvListPadre.get(0).value);
				}
				tlvListPadre.remove(0);
			}
			// commonKey
			tlvListPadre = readTlvList(classAttributes);
			tlvListPadre = readTlvList(tlvListPadre.get(0).value);
			while (!tlvListPadre.isEmpty()) {
				if (tlvListPadre.get(0).tagValue == Constants.TAG_U_OCTET_STRING) {
					infoObject.addEntry(Constants.TAG_P15_CKAID, tlvListPadre.get(0).value);
				} else if (tlvListPadre.get(0).tagValue == Constants.TAG_U_BOOLEAN) {
					infoObject.addEntry(Constants.TAG_P15_AUTHORITY, tlvListPadre.get(0).value);
				} else if (tlvListPadre.get(0).tagValue == 0x30) {
					infoObject.addEntry(Constants.TAG_P15_IDENTIFIER, tlvListPadre.get(0).value);
				}
				tlvListPadre.remove(0);
			}
			tlvListPadre.clear();
			// typeCertificate
			tlvListPadre = readTlvList(typeAttributes);
			tlvList.clear();
			tlvList = readTlvList(tlvListPadre.get(0).value);
			tlvList = readTlvList(tlvList.get(0).value);
			tlvListPadre.clear();
			// Entradas path
			parsePathInfo(tlvList.get(0).raw, infoObject);
			tlvList.remove(0);

			while (!tlvList.isEmpty()) {

				if (tlvList.get(0).tagValue == (byte) 0xA1) {
					infoObject.addEntry(Constants.TAG_P15_SUBJECT, tlvList.get(0).value);
					parseKeyIds(tlvList.get(0).value, infoObject);
				} else if (tlvList.get(0).tagValue == (byte) 0xA0) {
					infoObject.addEntry(Constants.TAG_P15_ISSUER, tlvList.get(0).value);
					parseKeyIds(tlvList.get(0).value, infoObject);
				}

				if (tlvList.get(0).tagValue == Constants.TAG_U_INTEGER) {
					infoObject.addEntry(Constants.TAG_P15_SERIAL_NUMBER, tlvList.get(0).value);
				}
				tlvList.remove(0);
			}
		}

		return infoObject;
	}

	private InfoObject parseBaseObject(byte[] objectContent) {
		InfoObject infoObject = new InfoObject();
		ArrayList<TlvNode> tlvList = null;
		tlvList = readTlvList(objectContent);
		if (tlvList.isEmpty()) {
			return null;
		}

		if (tlvList.size() == 1) {
			tlvList = readTlvList(tlvList.get(0).value);
		}

		byte[] commonAttributes = tlvList.get(0).raw;
		byte[] classAttributes = tlvList.get(1).raw;

		byte[] dateAttributes = null;
		// At least three elements are needed after unwrapping, because the third one's tag is
		// inspected.
		if (tlvList.get(2).tagValue == (byte) 0xA0) {
			dateAttributes = tlvList.get(2).value;
		}
		// commonAttributes
		parseCommonObjectAttributes(commonAttributes, infoObject);

		// classAttributes
		parseKeyAttributes(classAttributes, infoObject);

		return infoObject;
	}

	/**
	 * Works like parseBaseObject, plus optional access attributes in an 0xA0 third element. Every
	 * inner child whose tag is not 0xA0 is parsed as a name with parseKeyIds.
	 */
	private InfoObject parseKeyObject(byte[] objectContent) {
		InfoObject infoObject = new InfoObject();
		ArrayList<TlvNode> tlvList = null;
		tlvList = readTlvList(objectContent);
		if (tlvList.isEmpty()) {
			return null;
		}

		if (tlvList.size() == 1) {
			tlvList = readTlvList(tlvList.get(0).value);
		}

		byte[] commonAttributes = tlvList.get(0).raw;
		byte[] classAttributes = tlvList.get(1).raw;

		byte[] accessAttributes = null;
		if (tlvList.get(2).tagValue == (byte) 0xA0) {
			accessAttributes = tlvList.get(2).value;
		}
		// commonAttributes
		parseCommonObjectAttributes(commonAttributes, infoObject);

		// classAttributes
		parseKeyAttributes(classAttributes, infoObject);

		// access
		if (accessAttributes == null || accessAttributes.length == 0) {
			return infoObject;
		}
		tlvList = readTlvList(readTlvList(accessAttributes).get(0).value);
		while (!tlvList.isEmpty()) {
			if (tlvList.get(0).tagValue != (byte) 0xA0) {
				parseKeyIds(tlvList.get(0).value, infoObject);
			}
			tlvList.remove(0);
		}

		return infoObject;
	}

	/**
	 * Parses each top-level element of a directory file and keeps its raw TLV in data, so
	 * updateBinaryPKCS15File can write the objects back unchanged. Elements that parse to null are
	 * dropped.
	 */
	final ArrayList<InfoObject> parseCdfList(byte[] objectContent) {
		InfoObject infoObject;
		ArrayList<InfoObject> objects = new ArrayList<>();
		ArrayList<TlvNode> objectsArrayList = null;
		objectsArrayList = readTlvList(objectContent);
		if (objectsArrayList.size() <= 0) {
			return objects;
		}

		while (!objectsArrayList.isEmpty()) {
			infoObject = parseCdfObject(objectsArrayList.get(0).value);
			if (infoObject != null) {
				infoObject.data = objectsArrayList.get(0).raw;
				objects.add(infoObject);
			}
			objectsArrayList.remove(0);
		}

		return objects;
	}

	/**
	 * Same walk as parseCdfList, with parseBaseObject for each element.
	 */
	final ArrayList<InfoObject> parsePuKdfList(byte[] objectContent) {
		InfoObject infoObject;
		ArrayList<InfoObject> objects = new ArrayList<>();
		ArrayList<TlvNode> objectsArrayList = null;
		objectsArrayList = readTlvList(objectContent);
		if (objectsArrayList.size() <= 0) {
			return objects;
		}

		while (!objectsArrayList.isEmpty()) {
			infoObject = parseBaseObject(objectsArrayList.get(0).value);
			if (infoObject != null) {
				infoObject.data = objectsArrayList.get(0).raw;
				objects.add(infoObject);
			}
			objectsArrayList.remove(0);
		}

		return objects;
	}

	/**
	 * Same walk as parseCdfList, with parseKeyObject for each element.
	 */
	final ArrayList<InfoObject> parsePrKdfList(byte[] objectContent) {
		InfoObject infoObject;
		ArrayList<InfoObject> objects = new ArrayList<>();
		ArrayList<TlvNode> objectsArrayList = null;
		objectsArrayList = readTlvList(objectContent);
		if (objectsArrayList.size() <= 0) {
			return objects;
		}

		while (!objectsArrayList.isEmpty()) {
			infoObject = parseKeyObject(objectsArrayList.get(0).value);
			if (infoObject != null) {
				infoObject.data = objectsArrayList.get(0).raw;
				objects.add(infoObject);
			}
			objectsArrayList.remove(0);
		}

		return objects;
	}

	/**
	 * Implementación del comando para obtener la información pública del KDF
	 * @return Resultado de la obtención de la información pública del KDF
	 * <ul>
	 * <li>null: ERROR</li>
	 * <li>other: OK</li>
	 * </ul>
	 */
	public ArrayList<InfoObject> getPuKDFInfo() {
		byte[] puKDFContent;
		ArrayList<InfoObject> puKDFInfo = null;
		// A file with no readable 0x30 record also gives null, because readPKCS15File reports it
		// that way.
		puKDFContent = readPKCS15File((short) 0x6002);
		if (puKDFContent == null) {
			return puKDFInfo;
		}
		puKDFInfo = parsePuKdfList(puKDFContent);
		return puKDFInfo;
	}

	/**
	 * Implementación del comando para obtener la información privada del KDF
	 * @return Resultado de la obtención de la información privada del KDF
	 * <ul>
	 * <li>null: ERROR</li>
	 * <li>other: OK</li>
	 * </ul>
	 */
	public ArrayList<InfoObject> getPrKDFInfo() {
		byte[] prKDFContent;
		ArrayList<InfoObject> prKDFInfo = null;
		// deleteKeyFilesUnused relies on this list to decide which key files to keep; a null
		// result means no reference is protected.
		prKDFContent = readPKCS15File((short) 0x6001);
		if (prKDFContent == null) {
			return prKDFInfo;
		}
		prKDFInfo = parsePrKdfList(prKDFContent);
		return prKDFInfo;
	}

	/**
	 * Implementación del método utilizado para leer los eventos
	 * @return Resultado de la lectura de los eventos
	 * <ul>
	 * <li>null: ERROR</li>
	 * <li>other: OK</li>
	 * </ul>
	 */
	public byte[] leerEventos() {

		byte[] leerevento = {

		};
		// Returns the response data of a fixed command without checking its status.
		byte[] eventos = card.sendAPDU_Get(leerevento);

		return eventos;
	}

	/**
	 * Implementación del comando para la verificación del PIN
	 * @param PIN Array con el código PIN
	 * @param keyReference Referencia usada para abrir el canal seguro
	 * @return Código de respuesta de la tarjeta
	 */
	public short verifyPIN(KeyStore.PasswordProtection PIN, byte keyReference) {
		// For FNMT, DNIe and TIF cards, a secure channel is opened with keyReference (with a
		// second attempt on failure) and the verify is wrapped; other card types get a plain
		// verify. If both channel attempts fail, nothing is sent and 0 is returned, which callers
		// must not read as a status word.
		byte[] commandVerifyPin = {};
		short ret = 0;
		boolean handshake = true;
		if (card.currentCardType == Constants.CARD_IS_TC_FNMT || card.currentCardType == Constants.CARD_IS_DNIE || card.currentCardType == Constants.CARD_IS_TIF) {
			handshake = openSecureChannel(keyReference);
			if (!handshake) {
				handshake = openSecureChannel(keyReference);
			}
		}

		// CommandVerify
		ArrayList<Byte> commandVerifyFinal = new ArrayList<Byte>();
		for (int i = 0; i < 4; i++) {
			commandVerifyFinal.add(commandVerifyPin[i]);
		}
		char[] pin = PIN.getPassword();
		// Lc is the PIN length, and each character is sent as its low 8 bits.
		commandVerifyFinal.add(Byte.valueOf((byte) pin.length));
		for (int i = 0; i < PIN.getPassword().length; i++) {
			commandVerifyFinal.add(Byte.valueOf((byte) pin[i]));
		}
		if (handshake) {
			if (card.currentCardType == Constants.CARD_IS_TC_FNMT ||
					card.currentCardType == Constants.CARD_IS_DNIE ||
					card.currentCardType == Constants.CARD_IS_TIF) {
				byte[] bEncodeBuffer = this.wrapSecureApdu(commandVerifyFinal);
				byte[] secResponseBuf = card.sendAPDU_Get(bEncodeBuffer);
				ret = secChannelDecodeResponse(secResponseBuf);
			} else {
				ret = card.sendAPDU(card.toByteArray(commandVerifyFinal), false);
			}
		}
		return ret;
	}

	/**
	 * Implementación del comando para la verificación del PUK
	 * @param PIN Array con el código PIN
	 * @param PUK Array con el código PUK
	 * @param keyReference Referencia de la clave
	 * @return Código de respuesta de la tarjeta (2 si falla la selección previa)
	 */
	public short verifyPUK(KeyStore.PasswordProtection PIN, KeyStore.PasswordProtection PUK, byte keyReference) {
		// Sends three plain commands in order: a fixed 16-byte command, a 7-byte select, then the
		// unlock command with the new PIN, a PUK length byte and the PUK. Returns 2 if either of
		// the first two fails, otherwise the final status word.
		byte[] commandSelectMasterArr = {};
		byte[] commandSelectPin = {};
		byte[] commandVerifyPin = {};

		ArrayList<Byte> commandVerifyPinFinal = new ArrayList<Byte>();
		// CommandVerify
		commandVerifyPinFinal = new ArrayList<Byte>();
		for (int i = 0; i < 16; i++) {
			commandVerifyPinFinal.add(commandVerifyPin[i]);
		}
		short sendAPDURes = card.sendAPDU(card.toByteArray(commandVerifyPinFinal), true);
		if (sendAPDURes != (short) 0x9000) {
			logger.debug("");
			return 2;
		}

		// Delete command buffer
		commandVerifyPinFinal.clear();

		// commandSelectPin
		logger.debug("sendAPDU commandSelectPin");
		for (int i = 0; i < 7; i++) {
			commandVerifyPinFinal.add(commandSelectPin[i]);
		}
		sendAPDURes = card.sendAPDU(card.toByteArray(commandVerifyPinFinal), true);
		if (sendAPDURes != (short) 0x9000) {
			logger.debug("");
			return 2;
		}

		// Delete command buffer
		commandVerifyPinFinal.clear();

		// commandVerifyPuk
		logger.debug("sendAPDU commandUnlockCard");
		ArrayList<Byte> commandUnlockCard = new ArrayList<Byte>();
		for (int i = 0; i < 4; i++) {
			commandUnlockCard.add(commandSelectMasterArr[i]);
		}
		char[] newPin = PIN.getPassword();
		char[] newPuk = PUK.getPassword();
		// Example: PIN "123456" and an 8-character PUK give Lc 6 + 1 + 8 = 15. The PUK has a
		// length byte in front of it; the PIN does not.
		commandUnlockCard.add(Byte.valueOf((byte) (newPin.length + 1 + newPuk.length)));
		for (int i = 0; i < PIN.getPassword().length; i++) {
			commandUnlockCard.add(Byte.valueOf((byte) newPin[i]));
		}
		commandUnlockCard.add(Byte.valueOf((byte) newPuk.length));
		for (int i = 0; i < PUK.getPassword().length; i++) {
			commandUnlockCard.add(Byte.valueOf((byte) newPuk[i]));
		}

		short resp = card.sendAPDU(card.toByteArray(commandUnlockCard), false);
		logger.debug("");
		return resp;
	}

	/**
	 * Opens the channel first, then selects Master.File and ICC.Crypto by name, returning -1 if
	 * either select fails. A 5-byte verify header follows, through the channel for FNMT, DNIe and
	 * TIF, plain otherwise. Returns 0 without sending the verify when the channel cannot be
	 * opened.
	 */
	public short verifyInCryptoDF(byte keyReference) {
		byte[] verifyPinArray = {};
		short ret = 0;
		boolean handshake = true;

		// Canal seguro antes: su apertura selecciona el Master.File
		if (card.currentCardType == Constants.CARD_IS_TC_FNMT || card.currentCardType == Constants.CARD_IS_DNIE || card.currentCardType == Constants.CARD_IS_TIF) {
			handshake = openSecureChannel(keyReference);
			if (!handshake) {
				handshake = openSecureChannel(keyReference);
			}
		}

		// Seleccionamos el Crypto
		if (!selectFileByName("Master.File")) {
			return -1;
		}
		if (!selectFileByName("ICC.Crypto")) {
			return -1;
		}

		// Verify PIN
		if (handshake) {
			if (card.currentCardType == Constants.CARD_IS_TC_FNMT ||
					card.currentCardType == Constants.CARD_IS_DNIE ||
					card.currentCardType == Constants.CARD_IS_TIF) {
				ArrayList<Byte> commandVerifyBd = new ArrayList<Byte>();
				for (int i = 0; i < 5; i++) {
					commandVerifyBd.add(verifyPinArray[i]);
				}
				byte[] bEncodeBuffer = this.wrapSecureApdu(commandVerifyBd);
				byte[] secResponseBuf = card.sendAPDU_Get(bEncodeBuffer);
				ret = secChannelDecodeResponse(secResponseBuf);
			} else {
				ret = card.sendAPDU(verifyPinArray, false);
			}
		}
		return ret;
	}

	/**
	 * Implementación del comando para obtener la información de los certificados 
	 * almacenados en el objeto CDF
	 * @return Lista con la información de los certificados en la CDF.
	 */
	public ArrayList<InfoObject> getCDFInfo() {
		byte[] cdfContent;
		ArrayList<InfoObject> cdfInfo = null;
		// Entries come from parseCdfObject, so only Ceres and FNMT card types yield filled
		// objects.
		cdfContent = readPKCS15File((short) 0x6004);
		if (cdfContent == null) {
			return cdfInfo;
		}
		cdfInfo = parseCdfList(cdfContent);
		return cdfInfo;
	}

	/**
	 * Implementación del comando para actualizar el contenido del PKCS#15
	 * @param infoObjList Lista con los datos a modificar
	 * @return Siempre true
	 */
	public boolean updateBinaryPKCS15File(ArrayList<InfoObject> infoObjList) {
		// Concatenates the raw TLV of each object in list order, appends a 0x00 end marker and
		// writes it from offset 0 into the currently selected file, so the caller must select the
		// target file first. Bytes past the new end marker keep their old values.
		boolean result = true;
		ArrayList<Byte> cmd = new ArrayList<Byte>();
		for (InfoObject infoObj : infoObjList) {
			byte[] raw = infoObj.data;
			for (int i = 0; i < raw.length; i++) {
				cmd.add(Byte.valueOf((byte) raw[i]));
			}
		}
		//AÑADIR SIZE 0 AL FINAL DE CADA FICHERO!!
		cmd.add(Byte.valueOf((byte) 0x00));
		updateBinary((short) 0, card.toByteArray(cmd));
		return result;
	}

	//*****************************************************
	//*
	//* CLASES AUXILIARES
	//*
	//*****************************************************

	final class SecureChannelState {

		/**
		 * Configuration for one handshake: root public key, payloads certA-certH, host RSA key and
		 * keyUsage, which becomes the MAC length. openSecureChannel fills it and then clears it.
		 */
		RsaPublicKey publicKey;
		byte[] certA; 
		byte[] certB; 
		byte[] certC;
		byte[] certD; 
		byte[] certE; 
		byte[] certF; 
		byte[] certG; 
		byte[] certH; 
		RsaPrivateKey keyPair;
		int keyUsage;
		
		SecureChannelState() {
			this.publicKey = new RsaPublicKey();
			this.keyPair = new RsaPrivateKey();
		}
	}

	/**
	 * Result type whose fields mean different things depending on the producer. parseTlvHeader
	 * sets offset to the header size, while parseTlv sets it to the total element size.
	 * readLengthField puts the byte count in length and an OID arc value in offset. Only
	 * parseTlvInto sets valueBytes.
	 */
	final class TlvHeader {

		int length;
		int offset;
		byte tagByte;
		byte[] valueBytes;
	}

	/**
	 * One parsed element: its first tag byte, the value bytes, and the raw bytes covering header
	 * plus value.
	 */
	final class TlvNode {

		byte tagValue;
		byte[] value;
		byte[] raw;
	}

	/**
	 * Host RSA key from the handshake configuration; rsaPrivateOp reads only modulus and
	 * privateExponent.
	 */
	final class RsaPrivateKey {

		BigInteger modulus;
		BigInteger privateExponent;
		BigInteger publicExponent;
	}

	final class RsaPublicKey {

		BigInteger modulus;
		BigInteger exponent;
	}

	/**
	 * Parsed directory object. data keeps the raw TLV for rewriting, and entries map int tags (P15
	 * keys, or OID values folded by bytesToInt) to byte arrays.
	 */
	public class InfoObject {

		byte[] data;
		private ArrayList<InfoEntry> infoObjectEntry;

		public InfoObject() {
			this.infoObjectEntry = new ArrayList<>();
		}

		final int addEntry(int tag, byte[] value) {
			// The first value stored for a tag wins and later ones are dropped; the return value
			// is always 0.
			if (!hasEntry(tag)) {
				InfoEntry infoEntry = new InfoEntry();
				infoEntry.tag = tag;
				infoEntry.value = value;
				infoObjectEntry.add(infoEntry);
			}
			return 0;
		}

		public byte[] getItem(int tag) {
			for (InfoEntry infoEntry : infoObjectEntry) {
				if (infoEntry.tag == tag) {
					return infoEntry.value;
				}
			}
			return null;
		}

		private boolean hasEntry(int tag) {
			return infoObjectEntry.stream().anyMatch((infoEntry) -> (infoEntry.tag == tag));
		}
	}

	final class InfoEntry {

		int tag;
		byte[] value;
	}

}
