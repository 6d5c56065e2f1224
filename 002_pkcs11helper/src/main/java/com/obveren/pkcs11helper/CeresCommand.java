/*
 * Drives a smart card through a PCSCHelper reader with ISO 7816 commands: selecting, reading and
 * writing files, verifying PINs, deleting key files and decoding PKCS#15 directory files into
 * InfoObject records. setSecureChannel runs a mutual RSA authentication and derives the shared
 * encKey, macKey, sendCounter and macLength. secureApduWrap and parseResponseStatus then use those
 * fields, so a channel must be set up before either runs. Every computeMac call advances
 * sendCounter, both when wrapping a command and when checking its response. Directory data flows
 * from readPKCS15File through parseTlvList into the parse*Info methods, and updateBinaryPKCS15File
 * writes records back from their rawBytes.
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
	/**
	 * Logs under PKCS11Helper's class name, so output from this class follows that logger's
	 * settings.
	 */
	private static Logger logger = LogManager.getLogger(PKCS11Helper.class.getName());

	private final PCSCHelper reader;
	/**
	 * Cursor over the algorithm identifier during certificate parsing: parseCertificatePublicKey
	 * sets it and readBerLength consumes bytes from its front, so the two must run in that order.
	 */
	private byte[] responseBuffer;
	/**
	 * Working buffer shared by secureApduWrap, encryptPayload3Des and parseResponseStatus; each
	 * call overwrites it, so it only holds the latest command's or response's data.
	 */
	private java.util.ArrayList<Byte> payload;
	/**
	 * Result of the latest computeMac call, cut to macLength bytes; secureApduWrap then puts its
	 * 0x8E tag and length in front of it.
	 */
	private java.util.ArrayList<Byte> macValue;
	/**
	 * 16-byte session key for payload encryption, assigned near the end of setSecureChannel after
	 * external authentication has succeeded.
	 */
	private byte[] encKey;
	/**
	 * 16-byte session key for MACs; computeMac uses bytes 0-7 as DES key A and bytes 8-15 as key
	 * B.
	 */
	private byte[] macKey;
	/**
	 * Send sequence counter, all zeros until setSecureChannel seeds it; computeMac increments it
	 * before every MAC and uses it as the chaining start value.
	 */
	private byte[] sendCounter = new byte[8];
	/**
	 * Number of MAC bytes sent and expected, taken from the channel configuration, or 4 when the
	 * configuration gives none.
	 */
	private int macLength;
	private final byte reservedByteA = Integer.valueOf(17+6).byteValue();
	private final byte reservedByteB = Integer.valueOf(23-6).byteValue();
	private byte[] fileTemplate = new byte[] { };
	
	private byte[] fileTemplateAlt = new byte[] { };
	
	public CeresCommand(PCSCHelper readerParam) {
		reader = readerParam;
	}
	
	/**
	 * Builds a list of fixed-size entries, one per file the card reports in answer to commandSO,
	 * ends it with a 0x00 byte and writes it to the file reached by three selections. Returns true
	 * only if every select and every write gets status 0x9000; any other status, or a
	 * CardException, gives false.
	 */
	public boolean trashComposeTC() {
		logger.debug("INICIO trashComposeTC");
		
		ArrayList<Byte> code = new ArrayList<Byte>();
		
		byte[] commandComposeTC = new byte[] {};
		byte[] commandSelectFile1 = new byte[] {};
		byte[] commandSO = new byte[] {};
		byte[] commandEC = new byte[] {};
		byte[] commandTS = new byte[] {};
		byte[] commandRespuesta; 
		
		short status;
		
		short fileLength;
		short offset;
		short chunkLength;
		byte[] parte;
		
		logger.debug("sendAPDU selectMF");		
		if((status = reader.sendAPDU(commandComposeTC, true)) == (short)0x9000) {

			logger.debug("sendAPDU selectGeneralPub");
			if((status = reader.sendAPDU(commandSelectFile1, true)) == (short)0x9000) {
				
				try {
					
					// Búsqueda de código recibido.
					logger.debug("sendAPDU_Get selectFiles");
					commandRespuesta = reader.sendAPDU_Get(commandSO);
					
					// Type 2 cards copy the two identifier bytes of commandSO as raw bytes; other
					// card types write them as ASCII hex characters.
					if (reader.currentCardType == 2) {
												
						// Each pass adds one template entry and then asks about the next
						// identifier; a null or empty answer ends the list.
						while(commandRespuesta != null && commandRespuesta.length > 0) {
							
							fileTemplateAlt[8] = commandSO[5];
							fileTemplateAlt[9] = commandSO[6];
							fileTemplateAlt[15] = commandRespuesta[7];
							fileTemplateAlt[16] = commandRespuesta[8];
							
							for(int i=0; i < fileTemplateAlt.length; i++) {
								code.add(fileTemplateAlt[i]);
							}
							
							// Raising the low identifier byte makes the next sendAPDU_Get ask
							// about the following file.
							commandSO[6]++;
							logger.debug("sendAPDU_Get selectFiles");
							commandRespuesta = reader.sendAPDU_Get(commandSO);
						}
						
					} else {
						while(commandRespuesta != null && commandRespuesta.length > 0) {
							
							byte cI = fileTemplate[16];
							// Each nibble becomes a character by adding 0x30; only the last nibble
							// also gets the letter range.
							fileTemplate[12] = (byte) (((commandSO[5]&0xF0)>>4)+0x30);
							fileTemplate[13] = (byte) ((commandSO[5]&0x0F)+0x30);
							fileTemplate[14] = (byte) (((commandSO[6]&0xF0)>>4)+0x30);
							fileTemplate[15] = (byte) ((commandSO[6])&0x0F);

							// Maps the nibble 0-15 to '0'-'9' or 'A'-'F': nibble 7 gives 0x07+0x30
							// = 0x37 ('7'), nibble 0xB gives 0x0B+0x37 = 0x42 ('B').
							if (fileTemplate[15] < 10)
								fileTemplate[15] += 0x30;
							else
								fileTemplate[15] += 0x37;
							
							fileTemplate[16] = cI;
							fileTemplate[21] = commandRespuesta[7];
							fileTemplate[22] = commandRespuesta[8];
							
							for (int i=0; i < fileTemplate.length; i++) {
								code.add(fileTemplate[i]);
							}
							
							++commandSO[6];
							logger.debug("sendAPDU_Get selectFiles");
							commandRespuesta = reader.sendAPDU_Get(commandSO);
						}
					}
					
					// Finalización del código.
					code.add((byte)0x00);
					
					logger.debug("sendAPDU selectMF");
					// The three selections run in this order from the start; the chunked write
					// below goes to whichever file the last one selects.
					if((status = reader.sendAPDU(commandComposeTC, true)) == (short)0x9000) {
						
						logger.debug("sendAPDU selectPKCS15");
						if((status = reader.sendAPDU(commandEC, true)) == (short)0x9000) {
							
							logger.debug("sendAPDU selectThrash");
							if((status = reader.sendAPDU(commandTS, true)) == (short)0x9000) {
																
								// Writing in chunks of at most 255 bytes.
								offset = 0;
								// fileLength and offset are shorts, so the list has to stay below
								// 32768 bytes for the loop to see its real size.
								fileLength = (short) (code.size());
								
								while (offset < fileLength) {
									// Each APDU carries at most 255 bytes, the most a one-byte Lc
									// can state: 600 bytes go out as 255, 255 and 90 at offsets 0,
									// 255 and 510.
									chunkLength = (short)(fileLength - offset);
									if (chunkLength > 255)
										chunkLength = 255;

									parte = new byte[5 + chunkLength];
									// Header is CLA 0x00, INS 0xD6 (-42 as a signed byte), P1/P2
									// the big-endian file offset and Lc the chunk size.
									parte[0] = 0; parte[1] = -42;
									parte[2] = (byte) ((offset >> 8)&0xFF); parte[3] = (byte) offset;
									parte[4] = (byte) chunkLength;
									
									for (int i = 0 ; i < chunkLength; i++) {
										parte[i+5] = code.get(offset+i);
									}	
									
									logger.debug("sendAPDU writeCode");
									if((status = reader.sendAPDU(parte, true)) != (short)0x9000) {
										logger.debug("FIN trashComposeTC NO OK");
										return false;
									}
									offset += chunkLength;
								}
								
								logger.debug("FIN trashComposeTC OK");
								return true;
								
							} else {
								logger.debug("FIN trashComposeTC NO OK");
								return false;
							}
						} else {
							logger.debug("FIN trashComposeTC NO OK");
							return false;							
						}
					} else {
						logger.debug("FIN trashComposeTC NO OK");
						return false;						
					}
					
				} catch (CardException e) {
					logger.error("Exception:", e);
				}
			} else {
				logger.debug("FIN trashComposeTC NO OK");
				return false;				
			}
		} else {
			logger.debug("FIN trashComposeTC MO OK");
			return false;				
		}
		
		logger.debug("FIN trashComposeTC NO OK");
		return false;	
	}
	
	
	/**
	 * Runs three rounds of select, select, select and the same commandNext write; the rounds
	 * differ only in the third file selected, and each starts again from commandComposeTC and
	 * commandSelectFile1. Returns true only when all twelve commands get 0x9000, stopping at the
	 * first failure.
	 */
	public boolean erasePKCS15() {	
		logger.debug("INICIO erasePKCS15");
		
		byte[] commandComposeTC = new byte[] {};
		byte[] commandSelectFile1 = new byte[] {};
		byte[] commandSelectFile2 = new byte[] {};
		byte[] commandSelectFile3 = new byte[] {};
		byte[] commandSelectFile4 = new byte[] {};
		byte[] commandNext = new byte[] {};
		
		short status;
		
		logger.debug("sendAPDU selectMF");
		if((status = reader.sendAPDU(commandComposeTC, true)) == (short)0x9000) {	
			logger.debug("sendAPDU selectPKCS15");
			if((status = reader.sendAPDU(commandSelectFile1, true)) == (short)0x9000) {
				logger.debug("");
				if((status = reader.sendAPDU(commandSelectFile2, true)) == (short)0x9000) {
					logger.debug("sendAPDU updateBinary");
					if((status = reader.sendAPDU(commandNext, true)) != (short)0x9000) {
						logger.debug("FIN erasePKCS15");
						return false;
					}
				} else {
					logger.debug("FIN erasePKCS15 NO OK");
					return false;
				}
			} else {
				logger.debug("FIN erasePKCS15 NO OK");
				return false;
			}
			
			logger.debug("sendAPDU selectMF");						
			if((status = reader.sendAPDU(commandComposeTC, true)) == (short)0x9000) {
			
				logger.debug("sendAPDU selectPKCS15");
				if((status = reader.sendAPDU(commandSelectFile1, true)) == (short)0x9000) {
					logger.debug("");
					if((status = reader.sendAPDU(commandSelectFile3, true)) == (short)0x9000) {
						logger.debug("sendAPDU updateBinary");
						if((status = reader.sendAPDU(commandNext, true)) != (short)0x9000) {
							logger.debug("FIN erasePKCS15");
							return false;
						}
					} else {
						logger.debug("FIN erasePKCS15 NO OK");
						return false;
					}
				} else {
					logger.debug("FIN erasePKCS15 NO OK");
					return false;
				}
			} else {
				logger.debug("FIN erasePKCS15 NO OK");
				return false;
			}					
					
			logger.debug("sendAPDU selectMF");	
			if((status = reader.sendAPDU(commandComposeTC, true)) == (short)0x9000) {
					
				logger.debug("sendAPDU selectPKCS15");
				if((status = reader.sendAPDU(commandSelectFile1, true)) == (short)0x9000) {
					logger.debug("");
					if((status = reader.sendAPDU(commandSelectFile4, true)) == (short)0x9000) {	
						logger.debug("sendAPDU updateBinary");
						if((status = reader.sendAPDU(commandNext, true)) == (short)0x9000) {	
							logger.debug("FIN erasePKCS15 OK");
							return true;
						}	else {
							logger.debug("FIN erasePKCS15 NO OK");
							return false;					
						}
					} else {
						logger.debug("FIN erasePKCS15 NO OK");
						return false;					
					}
				} else {
					logger.debug("FIN erasePKCS15 NO OK");
					return false;					
				}	
			} else {
				logger.debug("FIN erasePKCS15 NO OK");
				return false;					
			}		
		} else {
			logger.debug("FIN erasePKCS15 NO OK");
			return false;					
		}
	}	
	
	
	/**
	 * Deletes key files numbered 1-31 whose number is not listed as a key identifier in the
	 * private key directory. Returns -1 when no password is obtained, otherwise the number of
	 * successful deletions; a CardException ends the work and returns the value reached so far.
	 */
	public int deleteKeyFilesUnused(Frame mainFrame, PKCS11Helper caller) {
		logger.debug("INICIO deleteKeyFilesUnused");
		
		int deleted = -1;
		short status;
		
		byte[] commandVerify = new byte[] {};
		byte[] commandSelectIcc = new byte[] {};
		byte[] commandSelectKey = new byte[] {};
		byte[] commandDeleteKey = new byte[] {};
		byte[] commandGetPublicKey = new byte[] {};
		
		java.util.ArrayList<Byte> keyIDs = new java.util.ArrayList<Byte>();
		
		try{		

			logger.debug("");			
			// Leemos los Key File IDs registrados en la tarjeta
			java.util.ArrayList<InfoObject> privateKeys = getPrKDFInfo();
			if(privateKeys != null) {
				// Item 119 is filled by parseCredentialAttributes from a tag 0x02 entry; only its
				// first byte is kept as the key number.
				privateKeys.stream().map(i -> i.getItem(119)).forEach(id -> keyIDs.add(id[0]));
			}
			
			// The password is asked for once and stored in caller, so later calls reuse it without
			// showing the dialog again.
			if(caller.passwordProtection == null) {
				PasswordDialogRunnable dialog = new PasswordDialogRunnable(mainFrame, 0, false);
				dialog.run();
				caller.passwordProtection = dialog.getProtection();
			}

			// Without a password nothing is verified or deleted and deleted stays -1.
			if (caller.passwordProtection != null) {
				
				deleted=0;
				
				java.util.ArrayList<Byte> multiverify = new java.util.ArrayList<Byte>();
				// APDU ISO 7816
				for(int i=0; i<4; i++ ) {
					multiverify.add(commandVerify[i]);
				}
				// Payload data
				char[] password = caller.passwordProtection.getPassword();
				multiverify.add((byte)password.length);
				for(int i=0; i<caller.passwordProtection.getPassword().length; i++ ) {
					multiverify.add((byte)password[i]);
				}				
				
				boolean isConnected = true;
				reader.conectar();
				
				if(reader.currentCardType == 2) {
					// Channel setup gets one retry; if both attempts fail, no further command is
					// sent.
					if(!(isConnected = setSecureChannel((byte) 0))) {
						isConnected = setSecureChannel((byte) 0);
					}
				}
					
				if(isConnected) {			
					if(reader.currentCardType == 2) {
						logger.debug("secChannelEncodeAPDU(commandVerify)");
						// Type 2 cards get every command wrapped and every response MAC-checked;
						// parseResponseStatus returns -1 on a bad answer, which then fails the
						// 0x9000 test.
						byte[] encryptedAPDU = secureApduWrap(multiverify);
						logger.debug("sendAPDU_Get");
						byte[] wrappedResp = reader.sendAPDU_Get(encryptedAPDU);
						logger.debug("secChannelDecodeResponse");
						status = parseResponseStatus(wrappedResp);
					} else {
						logger.debug("sendAPDU commandVerify");
						status = reader.sendAPDU(reader.toByteArray(multiverify), false);
					}
					
					if(status == (short)0x9000) {					
		
						if(reader.currentCardType == 2) {
							logger.debug("secChannelEncodeAPDU(selectICC)");
							byte[] encryptedAPDU = secureApduWrap(reader.toListByte(commandSelectIcc));
							logger.debug("sendAPDU_Get");
							byte[] wrappedResp = reader.sendAPDU_Get(encryptedAPDU);
							logger.debug("secChannelDecodeResponse");
							status = parseResponseStatus(wrappedResp);
						} else {
							logger.debug("");
							status = reader.sendAPDU(commandSelectIcc, true);
						}
						
						if(status == (short)0x9000) {						
							// Key numbers run from 1 to 31; any number present in keyIDs is
							// skipped and its file kept.
							for (byte i=1; i < 32; i++ ) {
				
								boolean found = false;
								for (byte j: keyIDs) {
									if(j==i) {
										found = true;
										break;
									}
								}
								
								if(!found) {
									// The same key number is patched into the delete, select and
									// public-key commands before any of them is sent.
									commandDeleteKey[3] = i;
									commandSelectKey[6] = i;
									commandGetPublicKey[3] = i;
									
									if(reader.currentCardType == 2) {
										logger.debug("secChannelEncodeAPDU(selectFileID)");
										byte[] encryptedAPDU = secureApduWrap(reader.toListByte(commandSelectKey));
										logger.debug("sendAPDU_Get");
										byte[] wrappedResp = reader.sendAPDU_Get(encryptedAPDU);
										logger.debug("secChannelDecodeResponse");
										status = parseResponseStatus(wrappedResp);
									} else {
										logger.debug("sendAPDU selectFileID");
										status = reader.sendAPDU(commandSelectKey, false);
									}
											
									if(status == (short)0x9000) {

										if(reader.currentCardType == 2) {
											logger.debug("secChannelEncodeAPDU(getPublicKey)");
											byte[] encryptedAPDU = secureApduWrap(reader.toListByte(commandGetPublicKey));
											logger.debug("sendAPDU_Get");
											byte[] wrappedResp = reader.sendAPDU_Get(encryptedAPDU);
											logger.debug("secChannelDecodeResponse");
											status = parseResponseStatus(wrappedResp);									
										} else {
											logger.debug("sendAPDU getPublicKey");
											status = reader.sendAPDU(commandGetPublicKey, false);
										}
	
										// The file is deleted only when reading its public key
										// answers 0x9000 or 0x6D00; any other status leaves it in
										// place.
										if(status == (short)0x6D00 || status == (short)0x9000) {
											if(reader.currentCardType == 2) {
												logger.debug("secChannelEncodeAPDU(commandDeleteKey)");
												byte[] encryptedAPDU = secureApduWrap(reader.toListByte(commandDeleteKey));
												logger.debug("sendAPDU_Get");
												byte[] wrappedResp = reader.sendAPDU_Get(encryptedAPDU);
												logger.debug("secChannelDecodeResponse");
												status = parseResponseStatus(wrappedResp);
											} else {
												logger.debug("sendAPDU commandDeleteKey");
												status = reader.sendAPDU(commandDeleteKey, true);
											}
											if(status == (short)0x9000) {
												deleted++;
											}
										}
									}
								}
							}
						}
					}	
				}
			}
		} catch (CardException e) {
			logger.error("Exception:", e);
			logger.debug("INICIO deleteKeyFilesUnused NO OK");
		}
		
		logger.debug("INICIO deleteKeyFilesUnused OK");
		return deleted;
	}	
	
	
	/**
	 * Appends 0x80 and then zeros until the size is a multiple of 8, so at least one byte is
	 * always added: 5 bytes become 8 (80 00 00 added), 8 bytes become 16.
	 */
	private static void addPadding(ArrayList<Byte> byteList) {
		byteList.add((byte) 0x80);
		// Pad to block size (for DES it is 8)
		while ((byteList.size() % 8 != 0)) {
			byteList.add((byte) 0x00);
		}
	}
	
	
	/**
	 * Puts a tag and a DER length in front of the list: size 0x7F gives tag 7F, size 200 gives tag
	 * 81 C8, size 300 gives tag 82 01 2C. The two-byte form covers sizes up to 65535.
	 */
	private static void prependTlvLength(byte tagId, ArrayList<Byte> byteList) {
		byte[] data;
		int i, length;
		data = new byte[4];
		// Add tag
		data[0] = tagId;
		// Prepend length: 1, 2 or 3 bytes long
		if (byteList.size() < 0x80) {
			data[1] = (byte) (byteList.size() & 0xFF);
			length = 2;
		} else if (byteList.size() < 0x100) {
			data[1] = (byte) 0x81;
			data[2] = (byte) (byteList.size() & 0xFF);
			length = 3;
		} else {
			data[1] = (byte) 0x82;
			data[2] = (byte) ((byteList.size() >> 8) & 0xFF);
			data[3] = (byte) (byteList.size() & 0xFF);
			length = 4;
		}
		for (i = 0; i < length; i++) {
			// Inserting data[i] at index i for ascending i keeps the header bytes in order ahead
			// of the old content.
			byteList.add(i, data[i]);
		}
	}

	/**
	 * Encrypts payload in place with two-key triple DES in CBC mode and a zero IV; NoPadding adds
	 * nothing, so the payload must already be a multiple of 8 bytes, which addPadding ensures.
	 */
	private void encryptPayload3Des() {
		java.util.ArrayList<Byte> keyData = new java.util.ArrayList<Byte>();
		for (int i = 0; i < encKey.length; i++) {
			keyData.add(encKey[i]);
		}
		
		// Extend the 2-key 3DES key to 3 keys by repeating the first 8 bytes
		for (int i=0; i < 8; i++) {
			keyData.add(encKey[i]);
		}
		
		byte[] key = reader.toByteArray(keyData);		
		
		try {
			SecretKeySpec keySpec = new SecretKeySpec(key, "DESede");
			IvParameterSpec ivspec = new IvParameterSpec(new byte[8]);
			Cipher disphered = Cipher.getInstance("DESede/CBC/NoPadding");
			disphered.init(Cipher.ENCRYPT_MODE, keySpec, ivspec);
			payload = reader.toListByte(disphered.doFinal(reader.toByteArray(payload)));
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException
				| InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
			logger.error("Exception: ", e);
		}
	}
	
	/**
	 * Computes the MAC over data, which must be a multiple of 8 bytes (callers pad with
	 * addPadding): starting from the counter, each step encrypts with key A and XORs in the next
	 * block, then the result goes through encrypt-A, decrypt-B, encrypt-A.
	 */
	private void computeMac(ArrayList<Byte> data) {
		
		try {
			// Increase the counter
			BigInteger b;
			// The counter is read as an unsigned 64-bit number and incremented before use, so
			// every MAC, for a sent command or a checked response, consumes one step.
			b = new BigInteger(1, sendCounter);
			// bit 64 keeps the counter's leading zero bytes: 9 bytes, the first dropped below
			b = b.add(BigInteger.ONE).setBit(64);
			sendCounter = b.toByteArray();
			// Example: 00..00 FF plus one with bit 64 set is 01 00 00 00 00 00 00 01 00, nine
			// bytes; dropping the first leaves 00..01 00. At FF..FF the increment reaches 2^64 and
			// the counter wraps to all zeros.
			if (sendCounter.length == 9) {
				sendCounter = Arrays.copyOfRange(sendCounter, 1, sendCounter.length);
			}
			
			SecretKeySpec macKeyA = new SecretKeySpec(macKey, 0, 8, "DES");
			SecretKeySpec macKeyB = new SecretKeySpec(macKey, 8, 8, "DES");
			
			Cipher ecbA = Cipher.getInstance("DES/ECB/NoPadding");
			Cipher ecbB = Cipher.getInstance("DES/ECB/NoPadding");
			
			ecbA.init(Cipher.ENCRYPT_MODE, macKeyA);
			ecbB.init(Cipher.DECRYPT_MODE, macKeyB);
			
			byte[] mac = this.sendCounter;
			
			byte[] byteData = reader.toByteArray(data);
			// Each pass encrypts the running value with key A and then XORs in the next 8-byte
			// block, so the last block is only mixed in until the closing step encrypts it.
			for (int i=0; i < data.size(); i+=8) {
				byte[] step1 = ecbA.doFinal(mac);
				byte[] step2 = Utilities.xorArrays(step1, Arrays.copyOfRange(byteData, i, i+8));
				mac = step2;
			}
			
			// The closing encrypt-A, decrypt-B, encrypt-A is a triple-DES pass with the two halves
			// of macKey over the chained value.
			mac = ecbA.doFinal(ecbB.doFinal(ecbA.doFinal(mac, 0, 8), 0, 8), 0, 8);
			
			// Only the first macLength bytes are kept, e.g. 4 with the default configuration.
			this.macValue = reader.toListByte(Arrays.copyOfRange(mac, 0, macLength));
			
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException
				| BadPaddingException e) {
			logger.error("Exception: ", e);
		}	
	}
	
	/**
	 * Checks a wrapped card response and returns its status word, or -1 when the layout or the MAC
	 * does not match. Expected layout: an optional 0x87 data object, then 0x99 with the two status
	 * bytes, then 0x8E with macLength MAC bytes.
	 */
	private short parseResponseStatus(byte[] responseWithStatus) {
		TlvLength length;
		try {
			length = parseTagAndLength(responseWithStatus);
		} catch (PKCS11Exception e) {
			logger.error("Exception: ", e);
			return -1;
		}
		int offset = length.position;
		int responseTagLength = length.length;
		byte responseTag = length.tag;
		
		// Response tag
		if (responseTag == (byte) 0x87) {
			// A 0x87 object holds the 0x01 indicator plus whole 8-byte blocks, so its length is
			// one more than a multiple of 8, e.g. 17.
			if ((responseTagLength % 8) == 1) {
				if (responseWithStatus[offset] == 0x01) {
					
					// Skip the 0x01 padding indicator byte
					payload = reader.toListByte(Arrays.copyOfRange(responseWithStatus, offset + 1, responseTagLength-1));
					// Move offset to where next tag starts
					offset += responseTagLength;
					try {
						length = parseTagAndLength(Arrays.copyOfRange(responseWithStatus, offset, responseWithStatus.length));
					} catch (PKCS11Exception e) {
						logger.error("Exception: ", e);
					}
					offset += length.position;
					responseTagLength = length.length;
					responseTag = length.tag;
				}
				else
				{
					return -1;
				}
			}
			else{
				return -1;
			}
			
		}
		
		// Report status
		if (responseTag == (byte) 0x99) {
			// The status object must be exactly two bytes; 99 02 90 00 yields 0x9000.
			if ( responseTagLength != 0x02 )
			{
				return -1;
			}
			
			short errorCode = (short) (((responseWithStatus[offset] & 0xFF) << 8)
					+ (responseWithStatus[offset+1] & 0xFF));
			
			// MAC offset
			offset += responseTagLength;
			
			// MAC input: everything before the 0x8E tag
			java.util.ArrayList<Byte> macInput = reader.toListByte(Arrays.copyOfRange(responseWithStatus, 0, offset));
			// The MAC covers every byte from the start of the response to the end of the status
			// object, padded the same way as on the sending side.
			addPadding(macInput);
			
			// Move offset to MAC data
			try {
				length = parseTagAndLength(Arrays.copyOfRange(responseWithStatus, offset, responseWithStatus.length));
			} catch (PKCS11Exception e) {
				logger.error("Exception: ", e);
			}
			offset += length.position;
			responseTagLength = length.length;
			responseTag = length.tag;
			
			if (responseTag == (byte) 0x8E) {
				// A MAC object of any length other than macLength is rejected before anything is
				// computed.
				if ( responseTagLength != macLength )
				{
					return -1;
				}
			} else {
				return -1;
			}
			
			
			// computeMac advances sendCounter here as well, so a response is checked with the
			// counter value after the one used to wrap its command.
			computeMac(macInput);
			// The received MAC runs to the end of the response and must equal the computed one
			// byte for byte.
			if(!Arrays.equals(reader.toByteArray(macValue), Arrays.copyOfRange(responseWithStatus, offset, responseWithStatus.length)))
			{
				return -1;
			}
			
			return errorCode;
		}
		
		
		return -1;
	}
	
	/**
	 * Turns a plain command (four header bytes, Lc or Le at index 4, then data) into its secure
	 * form: data goes into an encrypted 0x87 object, a bare Le into a 0x97 object, and a 0x8E MAC
	 * object follows. Returns null when the stated length does not match the data. Example: 8 data
	 * bytes pad to 16 and encrypt, giving 87 11 01 plus 16 bytes (19 bytes); a 4-byte MAC gives 8E
	 * 04 plus MAC (6 bytes); Lc is 25.
	 */
	private byte[] secureApduWrap(java.util.ArrayList<Byte> apdu) {
		java.util.ArrayList<Byte> wrappedApdu = new java.util.ArrayList<Byte>();
		
		byte cla;
		// Everything after index 4 is taken as data, so the command must hold at least 5 bytes.
		payload = reader.toListByte(Arrays.copyOfRange(reader.toByteArray(apdu), 5, apdu.size()));
		macValue = new java.util.ArrayList<Byte>();
		
		if (payload.size() > 0 ) {
			
			if ( ( (apdu.get(4).byteValue() != payload.size()) ) ) {
				
				// Lc 0 followed by a two-byte length equal to the remaining size is accepted, and
				// then the first three payload bytes are removed; any other mismatch returns null.
				if ( (apdu.get(4).byteValue() == 0) && (payload.size() > 2) && ((payload.get(0).byteValue()<<8) + payload.get(1).byteValue() == payload.size()-2))
				{
					payload.remove(0);
					payload.remove(0);
					payload.remove(0);
				}
				else
				{
					return null;
				}	
			}
			
				// Add padding
				addPadding(payload);
				//Encrypt payload
				encryptPayload3Des();
				// Add payload onto wrappedApdu - 1st part
				payload.add(0, (byte) 0x01);
				// The 0x01 byte placed before the ciphertext counts in the 0x87 length, which is
				// therefore 1 plus a multiple of 8.
				prependTlvLength((byte) 0x87, payload);
		}
		else{
			// With no data but a nonzero Le, the Le byte goes into a 0x97 object so that the MAC
			// covers it.
			if (apdu.get(4).byteValue() > 0)
			{
				payload.add(apdu.get(4));
				prependTlvLength((byte) 0x97, payload);				
			}
		}
		
		// Construct MAC input.
		java.util.ArrayList<Byte> macInput = new java.util.ArrayList<Byte>();
		// Header + secure flags
		cla = (byte)( apdu.get(0) | 0x0C);

		// Setting bits 0x0C in CLA marks the command as secured; the same changed CLA goes into
		// the MAC input and into the sent header.
		macInput.add(cla);
   		for (int i = 1; i < 4; i++  ) {
   			macInput.add(apdu.get(i));
   		}
   		// The four header bytes padded to one 8-byte block open the MAC input; the data objects
   		// follow, padded separately.
   		addPadding(macInput);
   		
   		if (payload.size() > 0 ) {
			macInput.addAll(payload);
			addPadding(macInput);
   		}
   		
   		//Compute MAC
   		computeMac(macInput);
		// macValue becomes 8E, length, MAC; a 4-byte MAC gives 6 bytes.
		prependTlvLength((byte) 0x8E, macValue);
		
		/// Create actual wrapped APDU
   		// Header + secure flags
		wrappedApdu.add((byte)(cla));
		for (int i = 1; i < 4; i ++ ) {
			wrappedApdu.add(apdu.get(i));
		}
		
		// Payload length
		if (payload.size() + macValue.size() < 256) {
			wrappedApdu.add((byte) (payload.size() + macValue.size()));
		}
		else
		{
			wrappedApdu.add((byte)0x00);
			wrappedApdu.add((byte) ((payload.size() + macValue.size())>>8));
			wrappedApdu.add((byte) (payload.size() + macValue.size()));
		}
		
		payload.stream().forEach(b -> wrappedApdu.add(b));
		macValue.stream().forEach(b -> wrappedApdu.add(b));
		
		return reader.toByteArray(wrappedApdu);		
	}
	

	/**
	 * Drops the references to the configuration's key material and certificate bytes so the state
	 * object no longer holds them.
	 */
	private static void clearSecureChannelState(SecureChannelState sst) {
		sst.publicKey.modulus = null;
		sst.publicKey.exponent = null;
		sst.certB = null;
		sst.certC = null;
		sst.certD = null;
		sst.certE = null;
		sst.certF = null;
		sst.certG = null;
		sst.certH = null;
		sst.certI = null;
		sst.keyParams.modulus = null;
		sst.keyParams.exponent = null;
		sst.keyParams.secondary = null;
	}	
	

	/**
	 * Sets up the secure channel: loads keys and certificate data from a configuration chosen by
	 * card type and type, has the card verify two certificates, checks the card's certificates
	 * locally, runs internal then external authentication, and derives the session values. Returns
	 * false at the first failed step; encKey, macKey, sendCounter and macLength are assigned only
	 * after external authentication succeeds.
	 */
	private boolean setSecureChannel(byte type) {		
		logger.debug("INICIO setChannel type="+type);
		
		SecureChannelState sst =  new SecureChannelState();
		ArrayList<TlvNode> tlvList, rsaCertTlvList, rsaPKeyTlvList;
		short status;
		
		// Eight bytes: a leading zero followed by the first seven bytes of the answer to
		// commandSelectPuvf.
		byte[] me = {0,0,0,0,0,0,0,0};
	
		tlvList = null;	
		
		if (reader.currentCardType == 2) {
			// Card type 2 with type 5, or types 3 and 4 with type 4, take the alternative
			// configuration; any other type value uses the default one for that card type.
			if( type == 5 ) {
				tlvList = parseTlvList(CardProfiles.type5ConfigBytes);
			}
			else {
				tlvList = parseTlvList(CardProfiles.configBytes);
			}
			
		}
		else if (reader.currentCardType == 4) {
			if( type == 4 ) {
				tlvList = parseTlvList(CFG_DNIe_3.configBytes);
			}
			else {
				tlvList = parseTlvList(CFG_DNIe.configBytes);
			}
			
		}
		else if (reader.currentCardType == 3) {
			if( type == 4 ) {
				tlvList = parseTlvList(CFG_TIF_3.configBytes);
			}
			else {
				tlvList = parseTlvList(CFG_TIF.configBytes);
			}
			
		}

		// Configuration layout: the first element's value is a list whose item 0 holds a public
		// key (modulus, exponent), items 1-8 the byte strings certB to certI, item 9 a private key
		// (modulus, secondary value, exponent) and an optional item 10 the MAC length.
		rsaPKeyTlvList = parseTlvList(tlvList.get(0).value);
	
		// Public Key (RSA modulus and public exponent)
		rsaCertTlvList = parseTlvList(rsaPKeyTlvList.get(0).value);
		sst.publicKey.modulus = new BigInteger(1, rsaCertTlvList.get(0).value);
		sst.publicKey.exponent = new BigInteger(1, rsaCertTlvList.get(1).value);
	
		sst.certB = rsaPKeyTlvList.get(1).value;
		sst.certC = rsaPKeyTlvList.get(2).value;
		sst.certD = rsaPKeyTlvList.get(3).value;
		sst.certE = rsaPKeyTlvList.get(4).value;
		sst.certF = rsaPKeyTlvList.get(5).value;
		sst.certG = rsaPKeyTlvList.get(6).value;
		sst.certH = rsaPKeyTlvList.get(7).value;
		sst.certI = rsaPKeyTlvList.get(8).value;
		
		// Private RSA key
		rsaCertTlvList = parseTlvList(rsaPKeyTlvList.get(9).value);
		sst.keyParams.modulus = new BigInteger(1, rsaCertTlvList.get(0).value);
		sst.keyParams.secondary = new BigInteger(1, rsaCertTlvList.get(1).value);
		sst.keyParams.exponent = new BigInteger(1, rsaCertTlvList.get(2).value);
		
		// Without an eleventh item the MAC length defaults to 4 bytes.
		if (rsaPKeyTlvList.size() == 11)
			sst.keyLength = rsaPKeyTlvList.get(10).value[0];
		else
			sst.keyLength = 4;
	
		try {

			// Select the master file
			if (!selectFileByName("Master.File")) {
				return false;
			}
		
			// Read certificate file 0x6020
			if (!selectFileById((short)0x6020)) {
				return false;
			}
			
			// readFileContents reads the whole DER object of the selected file, sizing it from its
			// first 4 bytes.
			byte[] cvc = readFileContents((short)0, (short)0);
			
			// Read certificate file 0x601F
			if (!selectFileById((short)0x601F)) { 
				return false;
			}
			
			byte[] ccvc = readFileContents((short)0, (short)0);	
			
			byte[] commandSelectPuvf = new byte[] {};
			byte[] puvf = reader.sendAPDU_Get(commandSelectPuvf);
			if (puvf == null) {
				return false;
			}
			
			for (int i=1; i < 8; i++) {
				me[i] = puvf[i-1];
			}
			
			java.util.ArrayList<Byte> commandEC;
			
			commandEC = new java.util.ArrayList<Byte>();
			// ISO 7816 MANAGE SECURITY ENVIRONMENT (00 22 81 B6) with certB sets the reference for
			// the following PERFORM SECURITY OPERATION (00 2A 00 AE), which has the card verify
			// certC; certD and certE repeat the pair.
			commandEC.add((byte)0x00);
			commandEC.add((byte)0x22);
			commandEC.add((byte)0x81);
			commandEC.add((byte)0xB6);
			commandEC.add((byte) sst.certB.length);
			for (int i = 0; i < sst.certB.length; i++) {
				commandEC.add(sst.certB[i]);
			}

			if ((status = reader.sendAPDU(reader.toByteArray(commandEC), true)) != (short)0x9000) {
				return false;
			}
	
			commandEC = new java.util.ArrayList<Byte>();
			commandEC.add((byte)0x00);
			commandEC.add((byte)0x2A);
			commandEC.add((byte)0x00);
			commandEC.add((byte)0xAE);
			commandEC.add((byte) sst.certC.length);
			for (int i = 0; i < sst.certC.length; i++) {
				commandEC.add(sst.certC[i]);
			}

			if ((status = reader.sendAPDU(reader.toByteArray(commandEC), true)) != (short)0x9000) {
				return false;
			}

			commandEC = new java.util.ArrayList<Byte>();
			commandEC.add((byte)(0x00));
			commandEC.add((byte)0x22);
			commandEC.add((byte)0x81);
			commandEC.add((byte)0xB6);
			commandEC.add((byte) sst.certD.length);
			for (int i = 0; i < sst.certD.length; i++) {
				commandEC.add(sst.certD[i]);
			}
			
			if ((status = reader.sendAPDU(reader.toByteArray(commandEC), true)) != (short)0x9000) {
				return false;
			}
			
			commandEC = new java.util.ArrayList<Byte>();
			commandEC.add((byte)(0x00));
			commandEC.add((byte)0x2A);
			commandEC.add((byte)0x00);
			commandEC.add((byte)0xAE);
			commandEC.add((byte) sst.certE.length);
			for (int i = 0; i < sst.certE.length; i++) {
				commandEC.add(sst.certE[i]);
			}

			if ((status = reader.sendAPDU(reader.toByteArray(commandEC), true)) != (short)0x9000) {
				return false;
			}

			RsaPublicKey pubV = null;
			RsaPublicKey pubIF = null;

			// The chain is checked locally: cvc is verified with the configuration's public key,
			// giving pubV, and ccvc with pubV, giving pubIF, the card key used for the answers
			// below.
			pubV = parseCertificatePublicKey(cvc, sst.publicKey);
			if (pubV == null) {
				return false;
			}

			pubIF = parseCertificatePublicKey(ccvc, pubV);	
			if (pubIF == null) {
				return false;
			}
			
			commandEC = new java.util.ArrayList<Byte>();
			commandEC.add((byte)(0x00));
			// Sends certH and certI together; their combined length must fit the one-byte Lc.
			commandEC.add((byte)0x22);
			commandEC.add((byte)0xC1);
			commandEC.add((byte)0xA4);
			commandEC.add((byte) (sst.certH.length + sst.certI.length));
			for (int i = 0; i < sst.certH.length; i++) {
				commandEC.add(sst.certH[i]);
			}
			for (int i = 0; i < sst.certI.length; i++) {
				commandEC.add(sst.certI[i]);
			}
			
			if ((status = reader.sendAPDU(reader.toByteArray(commandEC), true)) != (short)0x9000) {
				return false;
			}
			
			// Internal authentication with a random challenge
			byte[] challenge = new byte[8];
			SecureRandom rnd = new SecureRandom();
			rnd.nextBytes(challenge);
			commandEC = new java.util.ArrayList<Byte>();
			commandEC.add((byte) 0x00);
			commandEC.add((byte) 0x88);
			commandEC.add((byte) 0x00);
			commandEC.add((byte) 0x00);
			// Lc 0x10 covers the 8-byte challenge plus certG, so certG is expected to be 8 bytes.
			commandEC.add((byte) 0x10);
			for (int i = 0; i < 8; i++) {
				commandEC.add(challenge[i]);
			}
			for (int i = 0; i < sst.certG.length; i++) {
				commandEC.add(sst.certG[i]);
			}

			byte[] r1 = reader.sendAPDU_Get(reader.toByteArray(commandEC));
			if (r1 == null) {
				return false;
			}
			// The card's answer is opened with the configuration's private key and then with
			// pubIF.
			byte[] pe = rsaPrivateModPow(sst.keyParams, r1);
			byte[] pu = rsaPublicModPow(pubIF, pe);		
			
			// toByteArray adds a zero sign byte when the top bit is set, giving 129 bytes;
			// dropping it leaves 128.
			if (pu.length != 128) {
				pu = Arrays.copyOfRange(pu, 1, pu.length);
			}

			java.util.ArrayList<Byte> verifyInput;
			
			verifyInput = new java.util.ArrayList<Byte>();
			// For a 128-byte block: pu[0] is 0x6A, pu[1..106] the 106-byte message, pu[107..126]
			// the 20-byte SHA-1 hash and pu[127] 0xBC; the hash covers the message, then the
			// challenge, then certG.
			for (int i = 1; i < pu.length - 21; i++) {
				verifyInput.add(pu[i]);
			}
			for (int i = 0; i < 8; i++) {
				verifyInput.add(challenge[i]);
			}
			for (int i = 0; i < sst.certG.length; i++) {
				verifyInput.add(sst.certG[i]);
			}
			
			MessageDigest sha = null;
			try {
				sha = MessageDigest.getInstance("SHA-1");
			} catch (NoSuchAlgorithmException e) {
				logger.error("Exception: ", e);
			}
			
			if (sha == null) {
				return false;
			}
			sha.reset();
			sha.update(reader.toByteArray(verifyInput));
			
			byte[] hash = sha.digest();
			byte[] otherHash = Arrays.copyOfRange(pu, pu.length - 21, pu.length-1);

			if ((pu[0] == (byte) 0x6a) && (pu[pu.length-1] == (byte) 0xbc) && Arrays.equals(hash, otherHash)) {
				// Good signature
			}
			else {
				
				// If the first check fails, it is repeated on pubIF's modulus minus pe, the other
				// value a valid signature can take; a second failure returns false.
				BigInteger g = new BigInteger(1, pe);
				g = pubIF.modulus.subtract(g);
				
				pu = rsaPublicModPow(pubIF, g.toByteArray());
			
				if (pu.length != 128) {
					pu = Arrays.copyOfRange(pu, 1, pu.length);
				}
			
				verifyInput = new java.util.ArrayList<Byte>();
				for (int i = 1; i < pu.length - 21; i++) {
					verifyInput.add(pu[i]);
				}
				for (int i = 0; i < 8; i++) {
					verifyInput.add(challenge[i]);
				}
				for (int i = 0; i < sst.certG.length; i++) {
					verifyInput.add(sst.certG[i]);
				}
				
				sha.reset();
				sha.update(reader.toByteArray(verifyInput));
				
				hash = sha.digest();
				otherHash = Arrays.copyOfRange(pu, pu.length - 21, pu.length-1);
	
				if (!( (pu[0] == (byte) 0x6a) && (pu[pu.length-1] == (byte) 0xbc) && Arrays.equals(hash, otherHash))) {
					return false;
				}		
			}
	
			// Card's key share: the 32 bytes preceding the hash
			byte[] k_icc = Arrays.copyOfRange(pu, pu.length - 20 - 1 - 32, pu.length - 20 - 1);

			// Get challenge
			byte[] commandE0 = new byte[] { 
					0x00, (byte) 0x84, 0x00, 0x00, 0x08
			};

			// GET CHALLENGE returns 8 bytes; its last four become the first half of sendCounter
			// below.
			byte[] k_nit = reader.sendAPDU_Get(commandE0);
			
			// The 128-byte block sent back is 6A, 74 random bytes, the 32-byte share k_ift, the
			// SHA-1 hash and BC: 1+74+32+20+1. The hash covers the random bytes, k_ift, the card's
			// challenge and me.
			byte[] randomPadding = new byte[74];
			rnd.nextBytes(randomPadding);
			
			byte[] k_ift = new byte[32];
			rnd.nextBytes(k_ift);
			
			java.util.ArrayList<Byte> mIFT = new java.util.ArrayList<Byte>();
			
			for (int i = 0; i < 74; i++)
				mIFT.add(randomPadding[i]);
			for (int i = 0; i < 32; i++)
				mIFT.add(k_ift[i]);
			for(int i=0; i < k_nit.length; i++)
				mIFT.add(k_nit[i]);
			for(int i=0; i < me.length; i++)
				mIFT.add(me[i]);	

			sha.reset();
			sha.update(reader.toByteArray(mIFT));
			
			hash = sha.digest();
			
			java.util.ArrayList<Byte> eIFT = new java.util.ArrayList<Byte>();

			eIFT.add((byte) 0x6a);
			for(int i=0; i < randomPadding.length; i++)
				eIFT.add(randomPadding[i]);
			for(int i=0; i < k_ift.length; i++)
				eIFT.add(k_ift[i]);
			for(int i=0; i < hash.length; i++)
				eIFT.add(hash[i]);
			eIFT.add((byte) 0xbc);

			// The block is signed with the configuration's private key; the smaller of j and the
			// modulus minus j is then encrypted with pubIF, and a 129-byte result is cut to 128.
			BigInteger j = new BigInteger(1, rsaPrivateModPow(sst.keyParams, reader.toByteArray(eIFT)));
			byte[] jp = rsaPublicModPow(pubIF, j.min(sst.keyParams.modulus.subtract(j)).toByteArray());

			if (jp.length != 128) {
				jp = Arrays.copyOfRange(jp, 1, jp.length);
			}

			// External authentication
			java.util.ArrayList<Byte> commandPsoE0 = new java.util.ArrayList<Byte>();
			commandPsoE0.add((byte)(0x00)); commandPsoE0.add((byte)0x82); commandPsoE0.add((byte)0x00); commandPsoE0.add((byte)0x00); 
			commandPsoE0.add((byte) jp.length);
			for(int i=0; i < jp.length; i++)
				commandPsoE0.add(jp[i]);
			
			if((status = reader.sendAPDU(reader.toByteArray(commandPsoE0), true)) != (short)0x9000) {
				return false;
			}
	
	
			// Derive the session keys from the combined key shares
			byte[] eSK_nit_part_1 = Utilities.xorArrays(k_icc, k_ift);
	
			// Session keys come from k_icc XOR k_ift: SHA-1 over it plus 00 00 00 01 gives encKey
			// from its first 16 bytes, and with 00 00 00 02 gives macKey.
			byte[] specdata = new byte[] { 0x00, 0x00, 0x00, 0x01 };
	
			java.util.ArrayList<Byte> sessionKey = new java.util.ArrayList<Byte>();
			for (int i = 0; i < eSK_nit_part_1.length; i++) {
				sessionKey.add(eSK_nit_part_1[i]);
			}
			for (int i = 0; i < 4; i++) {
				sessionKey.add(specdata[i]);
			}
			sha.reset();
			sha.update(reader.toByteArray(sessionKey));
			encKey = Arrays.copyOfRange(sha.digest(), 0, 16);
	
			specdata[3] = 2;
			sessionKey = new java.util.ArrayList<Byte>();
			for (int i = 0; i < eSK_nit_part_1.length; i++) {
				sessionKey.add(eSK_nit_part_1[i]);
			}
			for (int i = 0; i < 4; i++) {
				sessionKey.add(specdata[i]);
			}
		
			sha.reset();
			sha.update(reader.toByteArray(sessionKey));
			macKey = Arrays.copyOfRange(sha.digest(), 0, 16);
			
			// Session counter
			for (int i = 4; i < 8; i++) {
				// The counter is the last four bytes of k_nit followed by the last four bytes of
				// this side's challenge.
				sendCounter[i-4] = k_nit[i];
				sendCounter[i] = challenge[i];
			}
	
			// The mac length
			this.macLength = sst.keyLength;
	
			// The success path and the exception path both clear the configuration data from sst.
			clearSecureChannelState(sst);
			logger.debug("FIN setChannel");
			return true;
		} catch (PKCS11Exception | CardException e) {
			logger.error("Exception", e);
			clearSecureChannelState(sst);
			logger.debug("FIN setChannel");
			return false;
		}
	}
	
	/**
	 * Returns the bytes after the padding of a PKCS#1 v1.5 signature block: from index 1 it skips
	 * FF bytes, then the zero byte and the 15-byte SHA-1 DigestInfo prefix. The input starts at
	 * the 01 block-type byte because toByteArray drops the leading zero.
	 */
	private static byte[] stripSha1Digest(byte[] signature) {
		int i;

		i = 1;
		// Find beginning of the data: zero byte after a sequence of FF bytes
		while ((signature[i] == (byte) 0xFF) && (i < signature.length - 1)) {
			i++;
		}

		// Skip the zero byte and the SHA-1 DigestInfo header
		i += 15;

		return Arrays.copyOfRange(signature, i + 1, signature.length);
	}			
	
	/**
	 * Same walk as stripSha1Digest, skipping the 19-byte SHA-256 DigestInfo prefix instead.
	 */
	private static byte[] stripSha256Digest(byte[] signature) {
		int i;

		i = 1;
		// Find beginning of the data: zero byte after a sequence of FF bytes
		while ((signature[i] == (byte) 0xFF) && (i < signature.length - 1)) {
			i++;
		}

		// Skip the zero byte and the SHA-256 DigestInfo header
		i += 19;

		return Arrays.copyOfRange(signature, i + 1, signature.length);
	}		
		
	/**
	 * Raises the unsigned value of dec to the key's exponent modulo its modulus; the result can be
	 * shorter than the modulus or carry an extra zero sign byte, so callers adjust it to 128 bytes
	 * where needed.
	 */
	private static byte[] rsaPrivateModPow(RsaKeyParams key, byte[] dec) {
		return new BigInteger(1, dec).modPow(key.exponent, key.modulus).toByteArray();
	}		
	
	private static byte[] rsaPublicModPow(RsaPublicKey key, byte[] dec) {
		return new BigInteger(1, dec).modPow(key.exponent, key.modulus).toByteArray();
	}	
	
	
	/**
	 * Checks a certificate's RSA signature with pub and returns the public key it carries, or null
	 * when the signature algorithm is not one of the two accepted or the digests differ. The
	 * signed body is the first element's full encoding; the algorithm identifier and signature are
	 * the second and third.
	 */
	private RsaPublicKey parseCertificatePublicKey(byte[] data, RsaPublicKey pub) {
		
		ArrayList<TlvNode> tlvList;
		MessageDigest  sha;
		byte[] digestCalculated;
		byte[] digestInCert;
		RsaPublicKey result;
		
		result = new RsaPublicKey();
				
		tlvList = parseTlvList(data);
	
		tlvList = parseTlvList(tlvList.get(0).value);

		// Signed part of the certificate
		byte[] certBody = tlvList.get(0).raw;

		// Signature algorithm identifier
		responseBuffer = tlvList.get(1).value;

		ArrayList<Integer> oidValues = new ArrayList<Integer>();
		int[] oid = null;

		// OID decoding: tag 06, a short-form length, the first byte split into two arcs (0x2A
		// gives 1 and 2), then base-128 arcs read by readBerLength.
		if (responseBuffer[0] == 6) {
			responseBuffer = Arrays.copyOfRange(responseBuffer, 1, responseBuffer.length);

			byte lengthByte = responseBuffer[0];
			responseBuffer = Arrays.copyOfRange(responseBuffer, 1, responseBuffer.length);

			// Only the short length form is accepted
			int totalLength = -1;
			if ((lengthByte & 0x80) == 0) {
				totalLength = lengthByte;
			}

			if (totalLength > 0) {
				byte firstByte = responseBuffer[0];
				responseBuffer = Arrays.copyOfRange(responseBuffer, 1, responseBuffer.length);
				totalLength--;

				oidValues.add(firstByte / 40);
				oidValues.add(firstByte % 40);

				boolean complete = true;
				while (totalLength > 0) {
					TlvLength component = readBerLength();

					// An arc that would run past the stated length marks the OID incomplete and
					// leaves oid null.
					if (component.length > totalLength) {
						complete = false;
						break;
					}

					oidValues.add(component.position);
					totalLength -= component.length;
				}

				if (complete) {
					oid = reader.toIntArray(oidValues);
				}
			}
		}

		byte[] signature = tlvList.get(2).value;	

		// Accept only algorithms ending in 1.5 (SHA-1) or 1.11 (SHA-256)
		if (oid[5] == 1 && (oid[6] == 5 || oid[6] == 11)) {
			byte[] rsaVerified = rsaPublicModPow(pub, signature);

			if (oid[6] == 5) {
				sha = null;
				try {
					sha = MessageDigest.getInstance("SHA-1");
				} catch (NoSuchAlgorithmException e) {
					logger.error("Exception: ", e);
				}
				
				if (sha == null)
					return null;
				sha.reset();
				sha.update(certBody);
				digestCalculated = sha.digest();
			
				digestInCert = stripSha1Digest(rsaVerified);			
			} else {
				sha = null;
				try {
					sha = MessageDigest.getInstance("SHA-256");
				} catch (NoSuchAlgorithmException e) {
					logger.error("Exception: ", e);
				}
				
				if (sha == null)
					return null;
				
				sha.reset();
				sha.update(certBody);
				digestCalculated = sha.digest();
				
				digestInCert = stripSha256Digest(rsaVerified);
			}

			// The digest recomputed over the signed body must equal the one recovered from the
			// signature.
			if (!Arrays.equals(digestCalculated, digestInCert))
				return null;

			tlvList = parseTlvList(certBody);

			tlvList = parseTlvList(tlvList.get(0).value);

			// The public key sits in the seventh element of the certificate body; its second
			// element is a bit string whose first byte, the unused-bits count, is skipped before
			// the inner SEQUENCE of modulus and exponent is parsed.
			byte[] outerPubKey = tlvList.get(6).value;

			tlvList = parseTlvList(outerPubKey);

			byte[] publicKeyBits = tlvList.get(1).value;			
			
			tlvList = parseTlvList(Arrays.copyOfRange(publicKeyBits, 1, publicKeyBits.length) );

			tlvList = parseTlvList(tlvList.get(0).value);

			result.modulus = new BigInteger(1, 
					tlvList.get(0).value
					);
			result.exponent = new BigInteger(1, 
					tlvList.get(1).value
					);
			
			return result;
		}
		return null;
	}
	
	// Reads one base-128 value from responseBuffer: length holds the bytes consumed, position the value
	private TlvLength readBerLength() {

		byte b;
		int lenLen = 0;
		int len = 0;
		TlvLength result = new TlvLength();

		do {
			b = responseBuffer[0];
			responseBuffer = Arrays.copyOfRange(responseBuffer, 1, responseBuffer.length);

			lenLen++;
			// Each byte adds 7 bits and a set top bit means more follow: 86 48 gives (6<<7)+0x48 =
			// 840 after 2 bytes.
			len = (len << 7) + (b & 0x7f);
		} while ((b & 0x80) == 0x80);

		result.length = lenLen;
		result.position = len;
		return result;
	}

	/**
	 * Writes data at offset with UPDATE BINARY commands of at most 255 bytes: 600 bytes go as 255,
	 * 255 and 90 at offset, offset+255 and offset+510. Returns false at the first status other
	 * than 0x9000, leaving earlier chunks written.
	 */
	private boolean updateBinaryChunks(short offset, byte[] data) {
		
		short status;
		int chunkLength;
		
		short bytes = (short)data.length;
		
		java.util.ArrayList<Byte> next = new java.util.ArrayList<Byte>();
		short written = 0;
		do {
			next.clear();
			next.add((byte)0x00); // CLA
			next.add((byte)0xD6); // Instruction
			next.add((byte)((offset>>8)&0xFF));	// P1 - addr high
			next.add((byte)offset);	// P2 - addr low
			// Empty data still sends one command with Lc 0 before the loop ends.
			next.add((byte)((bytes > 255) ? 255 : bytes )); //Lc - Len
			chunkLength = next.get(4) & 0xFF;
			
			for (int i = written; i < written + chunkLength; i++)
				next.add(data[i]);
			
			bytes -= chunkLength;
			offset += chunkLength;
			written += chunkLength;
			
			if((status = reader.sendAPDU(reader.toByteArray(next), true)) != (short)0x9000) {
				return false;
			} 
		} while (bytes > 0);
		
		return true;
	}	
	
	/**
	 * Sends the first 12 chars of pin, each cast to its low byte, as the data of a 00 A4 04 00
	 * command and reports whether the card answers 0x9000; pin must hold at least 12 chars.
	 */
	private boolean verifyPinChars(char[] pin) {
		
		java.util.ArrayList<Byte> multiverify = new java.util.ArrayList<Byte>();
			multiverify.add((byte)0x00); // CLA
			multiverify.add((byte)0xA4); // Instruction
			multiverify.add((byte)0x04); // P1
			multiverify.add((byte)0x00); // P2
			multiverify.add((byte)12); //Lc
			for ( int i=0; i < 12; i++)
				multiverify.add((byte)pin[i]);

			// Send
			short status;
			status = (short)0;
			if((status = reader.sendAPDU(reader.toByteArray(multiverify), true)) == (short)0x9000) {
				return true;
			}
 
		return false;
	}
	
	/**
	 * Selects by name (P1 0x04) with the name's chars as bytes: "Master.File" gives Lc 11. True
	 * only on 0x9000.
	 */
	private boolean selectFileByName(String name) {
		java.util.ArrayList<Byte> multiselect = new java.util.ArrayList<Byte>();
		multiselect.add((byte)0x00); // CLA
		multiselect.add((byte)0xA4); // Instruction
		multiselect.add((byte)0x04); // P1
		multiselect.add((byte)0x00); // P2
		multiselect.add((byte)name.length()); //Lc
		char[] filename = name.toCharArray();
		for ( int i=0; i < filename.length; i++)
			multiselect.add((byte)filename[i]);

		// Send
		short status;
		status = (short)0;
		if((status = reader.sendAPDU(reader.toByteArray(multiselect), true)) == (short)0x9000) {
			return true;
		}
 
		return false;
	}		

	/**
	 * Selects by two-byte identifier, high byte first: 0x6020 sends data 60 20.
	 */
	private boolean selectFileById(short id) {
		java.util.ArrayList<Byte> multiselect = new java.util.ArrayList<Byte>();
		multiselect.add((byte)0x00); // CLA
		multiselect.add((byte)0xA4); // Instruction
		multiselect.add((byte)0x00); // P1
		multiselect.add((byte)0x00); // P2
		multiselect.add((byte)2); //Lc
		multiselect.add((byte)((byte)(id>>8)&0xFF));
		multiselect.add((byte)id);

		// Send
		short status;
		status = (short)0;
		if((status = reader.sendAPDU(reader.toByteArray(multiselect), true)) == (short)0x9000) {
			return true;
		}
 
		return false;
	}	
	
	/**
	 * Reads the whole DER object in the selected file: the first 4 bytes give its header, then the
	 * rest follows in reads of up to 250 bytes. Example: 30 82 01 F4 gives header 4 and content
	 * 500, so 504 bytes are read as 4, 250 and 250.
	 */
	private byte[] readFileContents(short offset, short length) throws PKCS11Exception {
		ArrayList<Byte> data = null;

		try {
			
			try {
				data = readBinaryChunk((short)0, (short)4);
			} catch (CardException e) {
				logger.error("Exception: ", e);
			}
		
			// A failed first read or a first byte other than 0x30 raises PKCS11Exception with code
			// 32.
			if ((data == null) || data.get(0) != 0x30)
				throw new PKCS11Exception(32L);
	
			long bytesToRead;
			long offs;
			
			bytesToRead = parseTagAndLength(reader.toByteArray(data)).position;
			bytesToRead += parseTagAndLength(reader.toByteArray(data)).length;
			
			long alreadyRead = 4;
			long bytesToReadFinal = bytesToRead;

			while (alreadyRead < bytesToReadFinal) {
		
				long bytesToReadFinal2 = bytesToReadFinal - alreadyRead;
				long toRead = Math.min(bytesToReadFinal2, 250);
				
				try {
				offs = alreadyRead;
				data.addAll(readBinaryChunk((short)offs, (short)toRead));
				} catch (CardException e) {
					logger.error("Exception: ", e);
					throw new PKCS11Exception(32L);
				}
				
				alreadyRead += toRead;
			}
		
		} catch (PKCS11Exception e) {
			logger.error("Exception: ", e);
			// Two specific error codes are reported as code 32; any other PKCS11Exception is
			// rethrown unchanged.
			if ((e.getErrorCode() == -2146407680L) || ((e.getErrorCode() & ~0xFFL) == -2146407424L)) {
				throw new PKCS11Exception(32L);
			}
			else {
				throw e;
			}
		}
		return reader.toByteArray(data);
	}

	
	
	/**
	 * Reads a tag and a length and returns the tag, the length and the offset where the value
	 * starts: 99 02 90 00 gives tag 0x99, length 2, position 2; 87 81 91 gives length 0x91,
	 * position 3. A first length byte other than 0x81 or 0x82 is the length itself. For a two-byte
	 * tag the byte cast keeps only the second tag byte.
	 */
	private TlvLength parseTagAndLength(byte[] data) throws PKCS11Exception {
		int offset;
		byte tag;
		int len;
		TlvLength length = new TlvLength();

		offset = 0;
		tag = data[offset++];
		if ((tag & (byte) 0x1F) == (byte) 0x1F) {
			tag = (byte) ((tag << 8) | (data[offset++]));
		}
	
		length.tag = tag;
	
		if (!(data[offset] == (byte) 0x81 || data[offset] == (byte) 0x82)) {
			len = data[offset];
			offset++;
			
			length.length = len;
			length.position = offset;
			
			return length;
		}
	
		if (data[offset] == (byte) 0x81) {
			len = (data[offset + 1] & 0xFF);
			offset += 2;
		
			length.length = len;
			length.position = offset;			
			return length;
		}
	
		if (data[offset] == (byte) 0x82) {
			len = ((short) data[offset + 1]) << 8;
			len += ((short) data[offset + 2]) & 0xFF;
			offset += 3;
			
			length.length = len;
			length.position = offset;
			return length;		
		}
	
		throw new PKCS11Exception(32L);
	}
	
	
	/**
	 * Reads from offset with READ BINARY, asking for at most 255 bytes each time and advancing by
	 * however many bytes each answer holds; returns null, dropping what was read, if any answer is
	 * null.
	 */
	private java.util.ArrayList<Byte> readBinaryChunk(short offset, short bytes) throws CardException {
		
		java.util.ArrayList<Byte> encodedcode = new java.util.ArrayList<Byte>();
		
		java.util.ArrayList<Byte> next;
	
		byte[] response;
	
		do {
			next = new java.util.ArrayList<Byte>();
			next.add((byte)0x00); // CLA
			next.add((byte)0xB0); // Instruction
			next.add((byte)((offset>>8)&0xFF));	// P1 - addr high
			next.add((byte)offset);	// P2 - addr low
			next.add((byte)((bytes > 255) ? 255 : bytes )); //Le - Len
			if((response = reader.sendAPDU_Get(reader.toByteArray(next))) == null) {
				return null;
			}else{
				for (byte b : response)
					encodedcode.add(b);
				bytes = (short)(bytes - response.length);
				offset = (short)(offset + response.length);
			}
		} while (bytes > 0);
		
		return encodedcode;
	}	
	
	// Returns the content length and the total encoded length of a TLV
	private TlvLength parseLength(byte[] data) {
		int offset1;// The number of correctly parsed bytes
		int len; 	// The length of the object bytes
		int n; 		// Count of length size of the object

		if (data.length < 2) 
			return null;
	
		// Assumes a one-byte tag at index 0. 30 81 C8 gives length 200 and position 3+200 = 203;
		// long forms must use 1 or 2 length bytes, otherwise null is returned.
		offset1 = 1;
		if (((byte)data[offset1] & 0x80) == 0) {
			len = data[offset1++];
		}
		else {
			// len size
			n = data[offset1] & 0x7F;
			offset1++;

			if (data.length < 2)
				return null;
	
			if (n > 0 && n < 3) {
				len = 0;

				for (int i = 0; i < n; i++) {
					len = ((short) len << 8) + (((short) data[offset1 + i]) & 0xFF);
				}
		
				offset1 += n;
			} 
			else
				return null;	
		}

		TlvLength length = new TlvLength();
		
		length.length = len;
		length.position = offset1 + len;
		
		return length;
	}
	
	
	/**
	 * Total encoded size of the TLV at the start of data: 30 82 01 F4 gives 500+2+2 = 504, and 30
	 * 20 gives 34.
	 */
	private static short getTlvTotalLength(ArrayList<Byte> data) {
		
		short result;
		short lengthValue = 0;
	
		if ((data.get(1) & 0x80) == 0) {
			result = (short)(data.get(1) + 2);
		}
		else {
			for (int i = 0; i < (data.get(1) & 0x7F); i++) {
				lengthValue = (short)((lengthValue << 8) + (data.get(i + 2) & 0xFF));
			}
	
			result = (short)(lengthValue + 2 + (data.get(1) & 0x7f) );
		}
	
		return result;
	}	
	
	/**
	 * Selects the master file, verifies pin, selects df, then reads records one after another
	 * while each starts with 0x30 or a tag 0xA0-0xAF. Whole records are appended, and reading
	 * stops at any other first byte or a failed read. The returned bytes may be empty.
	 */
	public byte[] LoadDF(short df)
	{
		final char[] pin = new char[]{};
	
		java.util.ArrayList<Byte> encodedcode = new java.util.ArrayList<Byte>();
		
		short fileOffset = 0;
		java.util.ArrayList<Byte> encodedcodeChunk = null;
		java.util.ArrayList<Byte> encodedcodeRecord = null;
		
		if(selectFileByName("Master.File"))
		{
			if(verifyPinChars(pin))
			{
				if(selectFileById(df))
				{
					// Leemos y los añadimos a la lista
					do
					{ 		
						try {	
							encodedcodeChunk = readBinaryChunk((short)fileOffset, (short)4);
						} catch (CardException e) {
							logger.error("Exception:", e);
							encodedcodeChunk = null;
						}
						if ((encodedcodeChunk != null) &&
							    (!encodedcodeChunk.isEmpty()) && 
								(((Byte) encodedcodeChunk.get(0)).byteValue() == 48 || 
								((((Byte) encodedcodeChunk.get(0)).byteValue() & 240) == 160))  ) 
						{  
		
							// The first 4 bytes are enough to size the record, which is then read
							// in full from the same offset.
							short fileLen = getTlvTotalLength(encodedcodeChunk);	

							try {	
								encodedcodeRecord = readBinaryChunk((short)fileOffset, (short)fileLen);
							} catch (CardException e) {
								logger.error("Exception:", e);						
								encodedcodeRecord = null;
							}						
							if (encodedcodeRecord == null)
								break;
							encodedcode.addAll(encodedcodeRecord);
							
							fileOffset += fileLen;
						}					
					}
					while ((encodedcodeChunk != null) && !encodedcodeChunk.isEmpty() && (((Byte) encodedcodeChunk.get(0)).byteValue() == 48 || 
							((((Byte) encodedcodeChunk.get(0)).byteValue() & 240) == 160)  ));																
					
				}	
			}
		}
		
		return reader.toByteArray(encodedcode);
	}
	
	
	/**
	 * Reads the consecutive SEQUENCE records of a PKCS#15 file.
	 * @param pkcs15Base File identifier inside the PKCS#15 application
	 * @return The records read, or null when nothing was read.
	 */
	public byte[] readPKCS15File(short pkcs15Base) throws CardException
	{
		byte[] result = null;
		
		// Two selections by identifier, 0x5015 and then pkcs15Base; either failing gives null.
		if(selectFileById((short)0x5015) && selectFileById(pkcs15Base)) {
			
			byte[] headerFile = null;
			byte[] signature = null;
			
			int offset = 0;
			headerFile = reader.toByteArray(readBinaryChunk((short)offset, (short)4));
			
			//DIMENSION
			while (headerFile[0] == 48) {
				// Walks the records reading only each 4-byte header: the next offset is the
				// previous one plus header size plus content length. Records of 203 and 34 bytes
				// move offset to 203, then 237. The walk ends at the first byte other than 0x30,
				// such as the 0x00 written by updateBinaryPKCS15File.
				TlvLength headerLength = parseLength(headerFile);
				
				int headerSize;
				
				byte[] dataHeader = headerFile;

				if (dataHeader.length < 2) 
					headerSize = -1;
				else if ((dataHeader[1] & 0x80) == 0)
					headerSize = 2;
				else {
					int len = dataHeader[1] & 0x7F;
					
					if (dataHeader.length < 2)
						headerSize = -1;
					else if (len > 0 && len < 3) {
						// tag byte, length byte and the length octets
						headerSize = len + 2;
					} else
						headerSize = -1;
				}
				
				// headerLength.length is the content length here, not parseLength's total size, so
				// headerSize is added separately.
				offset += (headerLength.length + headerSize);
				
				headerFile = reader.toByteArray(readBinaryChunk((short)offset, (short)4));
			}			
			
			if (offset>0) {
				// All records are then read again as one range from offset 0.
				signature = reader.toByteArray(readBinaryChunk((short)0, (short)offset));
				result = signature;
			}
		}
		return result;
	}	
	
	/**
	 * Fills result with the first TLV of encodedCode: its tag, and in raw the tag, length and
	 * value; the returned header also carries the value and, in position, the total size. Inputs
	 * under 2 bytes give null.
	 */
	private TlvLength parseTlvNode(byte[] encodedCode, TlvNode result) {
		if (encodedCode.length < 2)
			return null;
		
		result.tag = encodedCode[0];
		
		TlvLength header = parseLength(encodedCode);
		
		int offset = header.position - header.length;
		
		if (encodedCode.length < offset)
			return null;
		
		// Save the value of TLV
		byte[] data = new byte[header.length];
		for (int i = 0; i < header.length; i++) {
			data[i] = encodedCode[offset + i];
		}
		header.value = data;		
			
		result.raw = Arrays.copyOfRange(encodedCode, 0, offset + header.length);
		
		return header;
	}

	
	/**
	 * Splits consecutive sibling TLVs, advancing by each one's total size. A trailing single byte,
	 * such as a 0x00 end marker, ends the list because parseTlvNode needs at least 2 bytes.
	 */
	private ArrayList<TlvNode> parseTlvList(byte[] encodedCode) {
		
		ArrayList<TlvNode> byteList = new ArrayList<TlvNode>();
		byte[] data = encodedCode;
		int dataOffset = 0;
		
		while (data.length > 0) {
			TlvNode result = new TlvNode();
			TlvLength header = parseTlvNode(data, result);

			if (header == null) 
				return byteList;

			result.value = header.value;
			byteList.add(result);

			dataOffset += header.position;
			data = Arrays.copyOfRange(encodedCode, dataOffset, encodedCode.length);
		}
		return byteList;
	}

	/**
	 * Se parsean comunes
	 * @param encodedCode El código codificado
	 * @param object Objeto tipo InfoObject
	 */
	private void parseCommonAttributes(byte[] encodedCode, InfoObject object) {
		// The outer element is unwrapped once; tags 0x14 or 0x0C, 0x03, 0x04, 0x02 and 0x30 become
		// items 100, 101, 110, 111 and 112. addItem keeps the first value per item, so a repeated
		// tag adds nothing.
		ArrayList<TlvNode> bytesList = parseTlvList(encodedCode);
		
		bytesList = parseTlvList(bytesList.get(0).value);
		
		while(!bytesList.isEmpty()) {
			if (bytesList.get(0).tag == 0x14 || bytesList.get(0).tag == 0x0C) {
				object.addItem(100, bytesList.get(0).value);
			} else if (bytesList.get(0).tag == 0x03) {
				object.addItem(101, bytesList.get(0).value);
			} else if (bytesList.get(0).tag == 0x04) {
				object.addItem(110, bytesList.get(0).value);
			} else if (bytesList.get(0).tag == 0x02) {
				object.addItem(111, bytesList.get(0).value);
			} else if (bytesList.get(0).tag == 0x30) {
				object.addItem(112, bytesList.get(0).value);
			}
			bytesList.remove(0);
		}
		
	}
	
	/**
	 * The first two inner elements become items 102 and 117 whatever their tags; the rest map by
	 * tag, with 0x02 as item 119, the key number that deleteKeyFilesUnused reads.
	 */
	private void parseCredentialAttributes(byte[] encodedCode, InfoObject object) {
		ArrayList<TlvNode> bytesList = parseTlvList(encodedCode);
		// Parse contents of the structure
		bytesList = parseTlvList(bytesList.get(0).value);
		object.addItem(102, bytesList.get(0).value);
		object.addItem(117, bytesList.get(1).value);
		// Remove parsed tags
		bytesList.remove(0);
		bytesList.remove(0);
		// Parse remaining optional entries
		while (!bytesList.isEmpty()) {
			if (bytesList.get(0).tag == 0x01) {
				object.addItem(116, bytesList.get(0).value);
			} else if (bytesList.get(0).tag == 0x03) {
				object.addItem(118, bytesList.get(0).value);
			} else if (bytesList.get(0).tag == 0x02) {
				object.addItem(119, bytesList.get(0).value);				
			} else if (bytesList.get(0).tag == 0x18) {
				object.addItem(120, bytesList.get(0).value);
			} else if (bytesList.get(0).tag == (byte) 0xA1) {
				// For 0xA1 only the first inner element's value is kept, as item 121.
				ArrayList<TlvNode> innerNodes = parseTlvList(bytesList.get(0).value);
				object.addItem(121, innerNodes.get(0).value);
			}
			
			bytesList.remove(0);
		}
	}

	/**
	 * Records a path object: tags 0xA0-0xA2 return at once; a SEQUENCE stores its whole content as
	 * the path, its first element as the path value and each later element as length (tag 0x80) or
	 * position; a 0x13 string is stored as a URL.
	 */
	private void parsePathObject(byte[] encodedCode, InfoObject object) {
		if ((encodedCode[0] == (byte) 0xA0) ||
			(encodedCode[0] == (byte) 0xA1) || 
			(encodedCode[0] == (byte) 0xA2)) {
			return;
		}
					
		ArrayList<TlvNode> items = parseTlvList(encodedCode);
		ArrayList<TlvNode> itemValues;
		if (encodedCode[0] == (byte) 0x30) {
			// Parse contents 
			itemValues = parseTlvList(items.get(0).value);
			// First item must be a path
			object.addItem(Constants.TAG_P15_PATH, items.get(0).value);
			
			// Add value of the path
			object.addItem(Constants.TAG_P15_PATH_VALUE, itemValues.get(0).value);		
			// Remove parsed item
			itemValues.remove(0);
			
			while (!itemValues.isEmpty()) {
				// Add optional path length, or offset
				if (itemValues.get(0).tag == (byte) 0x80) {
					object.addItem(Constants.TAG_P15_PATH_LEN, itemValues.get(0).value);
				} 
				else {
					object.addItem(Constants.TAG_P15_PATH_POS, itemValues.get(0).value);
				}
				itemValues.remove(0);
			}
		}
		// Parse string
		else if (encodedCode[0] == (byte) 0x13) {
			object.addItem(Constants.TAG_P15_URL, items.get(0).value);
			return;
		}
		else if (encodedCode[0] == (byte) 0xA3) {
			parseTlvList(items.get(0).value);
		}
	}
	
	/**
	 * Big-endian unsigned bytes to int: 55 04 03 gives 0x550403. With more than four bytes only
	 * the last four remain, since earlier ones shift out of the int.
	 */
	private static int bytesToInt(byte[] encoded) {
		int value = 0;
		
		for (int i = 0; i < encoded.length; i++) {
			value = (value << 8) + (encoded[i] & 0xFF);
		}
		
		return value;
	}
	
	/**
	 * Inside the outer element, each SET (0x31) holds SEQUENCEs; a SEQUENCE starting with an OID
	 * (0x06) adds an item keyed by bytesToInt of the OID bytes and valued with the next element.
	 * Other tags are skipped.
	 */
	private void parseObjectValues(byte[] encodedCode, InfoObject object) {
		ArrayList<TlvNode> bytesList = parseTlvList(encodedCode);
		ArrayList<TlvNode> setList = parseTlvList(bytesList.get(0).value);
		
		while (!setList.isEmpty()) {
			// Only SET entries are parsed
			if (setList.get(0).tag != 0x31) {
				setList.remove(0);
				continue ;
			}
			
			bytesList.clear();
			bytesList = parseTlvList(setList.get(0).value);
			
			while(!bytesList.isEmpty()) {
				if (bytesList.get(0).tag != 0x30) {
					bytesList.remove(0);
					continue ;
				}
				
				ArrayList<TlvNode> valueData;
				valueData = parseTlvList(bytesList.get(0).value);
				
				if (valueData.get(0).tag == 0x06) {
					byte[] type =  valueData.get(0).value;
					valueData.remove(0);
					
					byte[] value = valueData.get(0).value;
					valueData.remove(0);
					
					// Add item with converted integer as type
					object.addItem(bytesToInt(type), value);
				}				
				bytesList.remove(0);
			}			
		
			setList.remove(0);
		}		
	}
	
	
	/**
	 * Decodes a certificate directory record with at least three elements: common object
	 * attributes, common key attributes and type attributes. Only card types 1 and 2 are decoded,
	 * type 2 with one more level of nesting before the path. Other card types get an empty
	 * InfoObject, and an empty record gives null.
	 */
	private InfoObject parseCDFInfo(byte[] encodedCode) {
		InfoObject object = new InfoObject();
		
		ArrayList<TlvNode> byteList2;
		ArrayList<TlvNode> byteList3;
		
		ArrayList<TlvNode> byteList;
		if(!(byteList = parseTlvList(encodedCode)).isEmpty()) {
			byte[] commonObjectAttributes = byteList.get(0).raw; 
			byte[] commonKeyAttributes = byteList.get(1).raw;
			byte[] cXXXTypeAttributes = byteList.get(2).raw;
			
			if(reader.currentCardType == 1) {
				parseCommonAttributes(commonObjectAttributes, object);
		
				byteList2 = parseTlvList(commonKeyAttributes);
				byteList2 = parseTlvList(byteList2.get(0).value);
				while(!byteList2.isEmpty()) {
					if (byteList2.get(0).tag == 0x04) {
						object.addItem(102, byteList2.get(0).value);
					} else if(byteList2.get(0).tag == 0x01) {
						object.addItem(113, byteList2.get(0).value);
					} else if (byteList2.get(0).tag == 0x30) {
						object.addItem(112, byteList2.get(0).value);
					}
					byteList2.remove(0);
				}
				
				byteList2 = parseTlvList(cXXXTypeAttributes);
			   byteList3 = parseTlvList(byteList2.get(0).value);
			   byteList2.clear();
			   parsePathObject(byteList3.get(0).raw, object);
			   byteList3.remove(0);
			   
			   while(!byteList3.isEmpty()) {
					// 0xA1 and 0xA0 entries are stored whole as items 107 and 108 and also broken
					// into OID-keyed items; tag 0x02 becomes item 109.
					if (byteList3.get(0).tag == (byte)0xA1) {
						object.addItem(107, byteList3.get(0).value);
						parseObjectValues(byteList3.get(0).value, object);
					}
					else if (byteList3.get(0).tag == (byte)0xA0) {
						object.addItem(108, byteList3.get(0).value);
						parseObjectValues(byteList3.get(0).value, object);
					}		   
					
					if (byteList3.get(0).tag == 0x02) {
						object.addItem(109, byteList3.get(0).value);
					}
	
				   byteList3.remove(0);
				}
			}
			else if  (reader.currentCardType == 2) {
				parseCommonAttributes(commonObjectAttributes, object);
		
				byteList2 = parseTlvList(commonKeyAttributes);
				byteList2 = parseTlvList(byteList2.get(0).value);
				while(!byteList2.isEmpty()) {
					if (byteList2.get(0).tag == 0x04) {
						object.addItem(102, byteList2.get(0).value);
					} else if(byteList2.get(0).tag == 0x01) {
						object.addItem(113, byteList2.get(0).value);
					} else if (byteList2.get(0).tag == 0x30) {
						object.addItem(112, byteList2.get(0).value);
					}
					byteList2.remove(0);
				}
				
				byteList2 = parseTlvList(cXXXTypeAttributes);
			   byteList3 = parseTlvList(byteList2.get(0).value);
			   byteList3 = parseTlvList(byteList3.get(0).value);
			   byteList2.clear();
			   parsePathObject(byteList3.get(0).raw, object);
			   byteList3.remove(0);
			   while(!byteList3.isEmpty()) {
					if (byteList3.get(0).tag == (byte)0xA1) {
						object.addItem(107, byteList3.get(0).value);
						parseObjectValues(byteList3.get(0).value, object);
					}
					else if (byteList3.get(0).tag == (byte)0xA0) {
						object.addItem(108, byteList3.get(0).value);
						parseObjectValues(byteList3.get(0).value, object);
					}		   
					
					if (byteList3.get(0).tag == 0x02) {
						object.addItem(109, byteList3.get(0).value);
					}
	
				   byteList3.remove(0);
				}
			}
		}
		else {
			object = null;
		}

		return object;
	}
		
	
	/**
	 * Añadimos información de la clave pública.
	 * @param encodedCode Código codificado en formato ASN1
	 * @return Objeto InfoObject con los atributos de la clave.
	 */
	private InfoObject parsePuKDFInfo(byte[] encodedCode) {
		// Needs at least three top-level elements, since the third one's tag is read; empty input
		// gives null.
		InfoObject object = new InfoObject();
		byte[] commonObjectAttributes;
		byte[] commonKeyAttributes;
		byte[] commonPublicKeyAttributes;
		ArrayList<TlvNode> byteList;
		
		if(!(byteList = parseTlvList(encodedCode)).isEmpty()) {
			commonObjectAttributes = byteList.get(0).raw;
			commonKeyAttributes = byteList.get(1).raw;
			
			// Public key attributes are not parsed
			if (byteList.get(2).tag == (byte) 0xA0) {
				commonPublicKeyAttributes = byteList.get(2).raw;
			}
			
			// Add common object attributes
			parseCommonAttributes(commonObjectAttributes, object);
			parseCredentialAttributes(commonKeyAttributes, object);
		}
		else {
			object = null;
		}
		
		return object;
	}	
	
	/**
	 * Besides common object and credential attributes, a third element tagged 0xA0 is unwrapped
	 * twice and each inner element not tagged 0xA0 is broken into OID-keyed items by
	 * parseObjectValues.
	 */
	private InfoObject parsePrKDFInfo(byte[] encodedCode) {
		InfoObject object = new InfoObject();
		byte[] commonObjectAttributes;
		byte[] commonKeyAttributes;
		byte[] commonPrivateKeyAttributes = null;
		
		ArrayList<TlvNode> bytesList = parseTlvList(encodedCode);
		
		if(!bytesList.isEmpty()) {
			
			commonObjectAttributes = bytesList.get(0).raw;
			commonKeyAttributes = bytesList.get(1).raw;
			
			if (bytesList.get(2).tag == (byte) 0xA0) {
				commonPrivateKeyAttributes = bytesList.get(2).value;
			}
			parseCommonAttributes(commonObjectAttributes, object);
			parseCredentialAttributes(commonKeyAttributes, object);
			if ((commonPrivateKeyAttributes != null) && (commonPrivateKeyAttributes.length != 0)) {

				bytesList = parseTlvList(commonPrivateKeyAttributes);
				bytesList = parseTlvList(bytesList.get(0).value);

				while (!bytesList.isEmpty()) {
					if (bytesList.get(0).tag != (byte) 0xA0) {
						parseObjectValues(bytesList.get(0).value, object);
					}
					bytesList.remove(0);
				}	
			}	
			return object;
		}
		return null;
	}	
	
	
	/**
	 * Parses file 0x6002 into one InfoObject per record; null when the file cannot be read, an
	 * empty list when no record parses. rawBytes keeps each record's full encoding for
	 * updateBinaryPKCS15File.
	 */
	public ArrayList<InfoObject> getPuKDFInfo() throws CardException {
		byte[] pubKeyFiles = null;
		 
		if ((pubKeyFiles = readPKCS15File((short) 0x6002)) != null) {
			ArrayList<TlvNode> firstLevelList = null;
			ArrayList<InfoObject> publicKeyObjects;
			
			publicKeyObjects = new ArrayList<InfoObject>();
			firstLevelList = parseTlvList(pubKeyFiles);
			// Parse list items into InfoObjects
			if(firstLevelList.size() > 0) {

				while (!firstLevelList.isEmpty()) {
					InfoObject pubItem;

					if ((pubItem = parsePuKDFInfo(firstLevelList.get(0).value)) != null) {
						// Keep the raw bytes so the object can be written back
						pubItem.rawBytes = firstLevelList.get(0).raw;
						publicKeyObjects.add(pubItem);

					}
					firstLevelList.remove(0);
				}
			}
			return publicKeyObjects;
		}
		return null;
	}
	
	/**
	 * Same as getPuKDFInfo for file 0x6001; deleteKeyFilesUnused reads item 119 of each entry.
	 */
	public ArrayList<InfoObject> getPrKDFInfo() throws CardException {
		byte[] pubKeyFiles = null;
		if ((pubKeyFiles = readPKCS15File((short) 0x6001)) != null) {
			ArrayList<TlvNode> firstLevelList = null;
			ArrayList<InfoObject> privateKeyObjects;
			
			privateKeyObjects = new ArrayList<InfoObject>();
			firstLevelList = parseTlvList(pubKeyFiles);
			

			// Parse list items into InfoObjects
			if(firstLevelList.size() > 0) {
				
				while (!firstLevelList.isEmpty()) {
					InfoObject prKeyItem;
					
					if ((prKeyItem = parsePrKDFInfo(firstLevelList.get(0).value)) != null) {
						
						prKeyItem.rawBytes = firstLevelList.get(0).raw;
						privateKeyObjects.add(prKeyItem);
					}

					firstLevelList.remove(0);
				}
			}		
			return privateKeyObjects;
		}
		return null;
	}	
	
	/**
	 * Sends commandGetEvent and returns the card's answer, or null after a CardException.
	 */
	public byte[] leerEventos() {
		
		byte[] commandGetEvent = new byte[] {};
		byte[] event = null;
		
		try {
			event = reader.sendAPDU_Get(commandGetEvent);
		} catch (CardException e) {
			logger.error("Exception: ", e);
		}	
			
		return event;
	}

	/**
	 * Verifies the PIN from pass. Card types 2, 3 and 4 set up the secure channel (one retry),
	 * send the command wrapped and return the checked status, or -1 for a bad response or a
	 * CardException; other card types send it plain. If the channel cannot be set up, 0 is
	 * returned without sending.
	 */
	public short verifyPIN(KeyStore.PasswordProtection pass, byte type) {
		short status = (short)0;
		boolean isConnected = true;
		
		byte[] commandVerify = new byte[] {};
		
		if(reader.currentCardType == 2 || reader.currentCardType == 4 || reader.currentCardType == 3) {
			if(!(isConnected = setSecureChannel(type))) {
				isConnected = setSecureChannel(type);
			}
		}
		
		java.util.ArrayList<Byte> multiverify = new java.util.ArrayList<Byte>();
			// APDU ISO 7816
		for(int i=0; i<4; i++ ) {
			multiverify.add(commandVerify[i]);
		}
		// Payload data
		char[] password = pass.getPassword();
		multiverify.add((byte)password.length);
		for(int i=0; i<pass.getPassword().length; i++ ) {
			multiverify.add((byte)password[i]);
		}	
		
		if(isConnected) {
			if(reader.currentCardType != 2 && reader.currentCardType != 4 && reader.currentCardType != 3) {
				status = reader.sendAPDU(reader.toByteArray(multiverify), false);
			} else {
				byte[] encryptedAPDU = secureApduWrap(multiverify);
				
				byte[] wrappedResp = null;
				try {
					wrappedResp = reader.sendAPDU_Get(encryptedAPDU);
				} catch (CardException e) {
					logger.error("Exception: ", e);
					return -1;
				}
				// Decrypt response from card
				status = parseResponseStatus(wrappedResp);
			}
		}
		return status;		
	}
	
	/**
	 * Selects the card file and the PIN/PUK object, then sends one command carrying the pass
	 * characters, a length byte and the PUK: 8 and 8 chars give Lc 8+1+8 = 17. Returns 2 if a
	 * selection fails, otherwise the card's status; no secure channel is used.
	 */
	public short verifyPUK(KeyStore.PasswordProtection pass, KeyStore.PasswordProtection puk, byte type) {
		
		byte[] commandVerify = new byte[] {};
		byte[] commandSelectPinPUK = new byte[] {};
		// Select ICC_CARD
		byte[] commandSelectFileICCCard = new byte[] {};
		
		java.util.ArrayList<Byte> multiverify = new java.util.ArrayList<Byte>();
		
		byte[] mmm = commandSelectFileICCCard;
		for (int i=0; i < 16; i++)
			multiverify.add(mmm[i]);
		short status = reader.sendAPDU(reader.toByteArray(multiverify), true);
			
		if (status != (short)0x9000) {
			logger.debug("");
			return 2;	
		}
		
		multiverify.clear();
		logger.debug("sendAPDU commandSelectPin");
		
		mmm = commandSelectPinPUK;
		for (int i=0; i < 7; i++)
			multiverify.add(mmm[i]);
		status = reader.sendAPDU(reader.toByteArray(multiverify), true);
			
		if (status != (short)0x9000) {
			logger.debug("");
			return 2;	
		}
		
		multiverify.clear();
		
			
		// Unlock Card.
		logger.debug("sendAPDU commandUnlockCard");
		java.util.ArrayList<Byte> multiverify2 = new java.util.ArrayList<Byte>();
		// APDU ISO 7816
		for(int i=0; i<4; i++ ) {
			multiverify2.add(commandVerify[i]);
		}
		// Payload data
		char[] password = pass.getPassword();
		char[] pukPassword = puk.getPassword();
		multiverify2.add((byte) ((byte)password.length+1+(byte)pukPassword.length));
		for(int i=0; i < pass.getPassword().length; i++ ) {
			multiverify2.add((byte)password[i]);
		}	
		multiverify2.add((byte)pukPassword.length);
		for(int i=0; i < puk.getPassword().length; i++ ) {
			multiverify2.add((byte)pukPassword[i]);
		}
		status = reader.sendAPDU(reader.toByteArray(multiverify2), false);
		logger.debug("");
		return status;		
		}	
	
	/**
	 * Se verifica el ICC_PIN en la ruta MF/DF(ICC_CRYPTO)
	 * @param type
	 * @return
	 */
	public short verifyInCryptoDF(byte type) {
		// On secure cards only the first 5 bytes of commandVerify are wrapped, so secureApduWrap
		// sees no data and a nonzero byte 4 goes into a 0x97 object.
		boolean isConnected = true;
		byte[] commandVerify = new byte[] {};
		short status = 0;
		
		// The channel first: its setup selects the master file
		if(reader.currentCardType == 2 || reader.currentCardType == 4 || reader.currentCardType == 3) {
			if(!(isConnected = setSecureChannel(type))) {
				isConnected = setSecureChannel(type);
			}
		}
		
		// -1 is returned if either name selection fails, before any verify command is sent.
		if (!(selectFileByName("Master.File")))
				return -1;	
			
		if (!(selectFileByName("ICC.Crypto")))
				return -1;
		if(isConnected) {
			if(reader.currentCardType != 2 && reader.currentCardType != 4 && reader.currentCardType != 3) {
				status = reader.sendAPDU(commandVerify, false);
			} else {
			
				// Construct ICC verify command
				java.util.ArrayList<Byte> tempCommand = new java.util.ArrayList<Byte>();
				
				// APDU ISO 7816
				for(int i=0; i<5; i++ ) {
					tempCommand.add(commandVerify[i]);
				}
				
				// Encrypt APDU
			   byte[] encryptedAPDU = secureApduWrap(tempCommand);
			   
				// Encrypted APDU is sent to card
			   byte[] wrappedResp = null;
				try {
					wrappedResp = reader.sendAPDU_Get(encryptedAPDU);
				} catch (CardException e) {
					logger.error("Exception: ", e);
					return -1;
				}
				
				// Decrypt response from card
				status = parseResponseStatus(wrappedResp);		
			}
		}
		return status;	
	}
	
	
	/**
	 * Same as getPuKDFInfo for file 0x6004, decoding each record with parseCDFInfo.
	 */
	public ArrayList<InfoObject> getCDFInfo() throws CardException {
		byte[] certificateFiles = null;	
		
		if ((certificateFiles = readPKCS15File((short) 0x6004)) != null) {
			ArrayList<TlvNode> firstLevelList = null;
			ArrayList<InfoObject> certificateObjects;
			
			certificateObjects = new ArrayList<InfoObject>();
			firstLevelList = parseTlvList(certificateFiles);
			

			// Parse list items into InfoObjects
			if(firstLevelList.size() > 0) {

				while (!firstLevelList.isEmpty()) {
					InfoObject certObj;
					if ((certObj = parseCDFInfo(firstLevelList.get(0).value)) != null) {
						
						certObj.rawBytes = firstLevelList.get(0).raw;
			
						certificateObjects.add(certObj);
					}
					firstLevelList.remove(0);
				}
			}
			return certificateObjects;
		}
		return null;
	}
	
	/**
	 * Actualizamos un conjunto de InfoObject
	 * @param objItems Lista de InfoObject
	 * @return	false si la tarjeta rechaza la escritura
	 */
	public boolean updateBinaryPKCS15File(ArrayList<InfoObject> objItems) {
		// Concatenates rawBytes of the items in list order and writes them from offset 0 of the
		// currently selected file, so the caller must select the target file first.
		ArrayList<Byte> writing = new ArrayList<Byte>();
		
		// Construir array de escritura a partir de los items PKCS15
		for(InfoObject item : objItems) {
			
			byte[] itemContent = item.rawBytes;
			for(int i =0; i<itemContent.length; i++) {
				writing.add(itemContent[i]);
			}
		}
		// End of the file marker
		writing.add((byte)0x00);
		
		// The 0x00 after the records is what ends readPKCS15File's walk.
		return updateBinaryChunks((short) 0, reader.toByteArray(writing));
	}

	/**
	 * RSA public key as modulus and exponent; parseCertificatePublicKey fills one per verified
	 * certificate.
	 */
	final class RsaPublicKey {
		BigInteger modulus;
		BigInteger exponent;		
	}	
	
	/**
	 * Private key from the configuration; rsaPrivateModPow raises values to exponent modulo
	 * modulus.
	 */
	final class RsaKeyParams {
		BigInteger modulus;
		BigInteger exponent;
		BigInteger secondary;
	}	
	
	/**
	 * Key material and certificate bytes loaded from the configuration for one setSecureChannel
	 * call; the constructor creates the nested key objects so their fields can be assigned
	 * directly.
	 */
	class SecureChannelState {

		RsaPublicKey publicKey;
		byte[] certB;
		byte[] certC;
		byte[] certD;
		byte[] certE;
		byte[] certF;
		byte[] certG;
		byte[] certH;
		byte[] certI;
		RsaKeyParams keyParams;
		int keyLength;
		
		SecureChannelState() {
			publicKey = new RsaPublicKey();
			keyParams = new RsaKeyParams();
		}
	}	
	
	final class TaggedItem {
		int tag;
		byte[] value;
	}
	
	/**
	 * Decoded directory record: numbered items from the parse methods plus rawBytes, the record's
	 * full encoding used when writing back.
	 */
	public class InfoObject {
		byte[] rawBytes;
		private ArrayList<TaggedItem> items;
		
		public InfoObject() {
			items = new ArrayList<>();
		}
		
		/**
		 * Ignores a tag already present, so the first value stored for a number wins; the return
		 * value is 0 in both cases.
		 */
		final int addItem(int tag, byte[] value) {
			if (!hasItem(tag)) {
				TaggedItem item = new TaggedItem();
				item.tag = tag;
				item.value = value;
				items.add(item);
			}
			return 0;
		}
		
		/**
		 * Returns the first value stored for tag, or null when there is none.
		 */
		public byte[] getItem(int tag) {
			for (TaggedItem item : items) {
				if (item.tag == tag) {
					return item.value;
				}
			}
			return null;
		}
		
		private boolean hasItem(int tag) {
			return items.stream().anyMatch(item -> item.tag == tag);
		}
	}
	
	/**
	 * Result type whose fields mean different things per method: parseTagAndLength puts the header
	 * size in position, parseLength the total encoded size, and readBerLength puts the bytes
	 * consumed in length and the decoded value in position.
	 */
	final class TlvLength {
		int length;
		int position;
		byte tag;
		byte[] value;
	}	
	
	/**
	 * One parsed TLV: the first tag byte, the content in value, and tag, length and value together
	 * in raw.
	 */
	final class TlvNode {
		byte tag;
		byte[] value;
		byte[] raw;
	}	
	
}
