/*
 * Provides static helpers for a PKCS#11 tool: hex encoding and decoding, byte XOR, substring
 * extraction between markers, and OS probes that run external commands. checkVersionPKCS11 is the
 * largest path. It picks a probe by substring of the OS string, captures the command's output,
 * cuts out a version text and passes it to versionAtLeast for a part-by-part comparison. Password
 * and list choices go through dialog runnables that run on the calling thread and are queried once
 * they return. The shared logger is registered under PKCS11Helper's class name.
 */
package com.obveren.pkcs11helper;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Utilities {

	/**
	 * Logged under PKCS11Helper's name, so messages from here follow that logger's configuration.
	 */
	private static Logger logger = LogManager.getLogger(PKCS11Helper.class.getName());
	public static boolean isMac = false;
	public static boolean isLinux = false;
	public static boolean isWindows = false;

	public static String bytesToHex(byte[] bytes) {
		final char[] hexArray = "0123456789ABCDEF".toCharArray();
		// Each byte becomes two characters, high nibble first, e.g. 0x3C gives "3C"; an empty
		// array gives "".
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	/**
	 * Reverse of bytesToHex: two hex digits per byte, either case, e.g. "0AFF" gives {0x0A, 0xFF}.
	 */
	public static byte[] decodeHexString(String hex) {
		// An odd-length string loses its final character because length/2 rounds down; a non-hex
		// pair throws NumberFormatException.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	/**
	 * Returns the text between the first inicio and the next fin, or to the end of base if fin is
	 * absent, e.g. base "a[bc]d", inicio "[", fin "]" gives "bc"; returns null when inicio is not
	 * found.
	 */
	public static String extraerString(String base, String inicio, String fin, boolean SubS) {

		logger.debug("INICIO extraerString");

		logger.debug("Parameters:");
		logger.debug("Base = " + base);
		logger.debug("Inicio = " + inicio);
		logger.debug("Fin = " + fin);
		logger.debug("SubS = " + SubS);

		int iIni = base.indexOf(inicio);
		// Fin is searched from where inicio ends, so a fin inside inicio is not matched.
		int iFin = base.indexOf(fin, iIni + inicio.length());

		try {
			if (iIni != -1) {

				if (iFin == -1) {
					iFin = base.length();
				}

				// With SubS the end index is capped at 62, so the result stops no later than
				// character 62 of base; if inicio ends past 62 the substring throws, the catch
				// logs it and null is returned.
				if (SubS && iFin > 62) {
					iFin = 62;
				}
			} else {
				logger.debug("FIN extraerString NO OK");
				return null;
			}

			String resultado = base.substring(iIni + inicio.length(), iFin);

			logger.debug("FIN extraerString OK");
			return resultado;
		} catch (Exception e) {
			logger.error("Exception:", e);
		}

		logger.debug("FIN extraerString NO OK");
		return null;

	}

	public static byte[] xorArrays(byte[] a, byte[] b) {
		// The result has a's length, and b must be at least as long, or an
		// ArrayIndexOutOfBoundsException is thrown.
		byte[] result = new byte[a.length];
		for (int i = 0; i < a.length; i++) {
			result[i] = (byte) (a[i] ^ b[i]);

		}
		return result;
	}

	public static KeyStore.PasswordProtection passP12(Frame desktop) {
		// run() is called directly, so the dialog works on the caller's thread and its result is
		// read only after it returns.
		PasswordDialogRunnable dialog = new PasswordDialogRunnable(desktop, 4, false);
		dialog.run();

		return dialog.getPasswordProtection();
	}

	public static boolean checkVersionPKCS11(String OS, String libPCTK) {

		logger.debug("INICIO checkVersionPKCS11");
		logger.debug("OS: " + OS);
		logger.debug("Lib: " + libPCTK);

		if (OS.contains("windows")) {

			// Use a VBScript to read the library's file version
			File tempScript = null;
			File tempOut = null;
			try {
				tempScript = File.createTempFile("xxxxx", ".vbs");
				tempOut = File.createTempFile("xxxxx", ".txt");

				FileWriter fw = new FileWriter(tempScript);

				fw.append("Set objFSO = CreateObject(\"Scripting.FileSystemObject\")\r\n" + "Wscript.Echo objFSO.GetFileVersion(\""
						+ libPCTK + "\")");

				fw.close();

				Process p;
				// The script's echo output is redirected into tempOut, and that file is read only
				// when the exit code is 0.
				p = Runtime.getRuntime().exec("cmd.exe /ccscript " + tempScript.getAbsolutePath() + " >" + tempOut.getAbsolutePath());
				int i = p.waitFor();

				if (i == 0) {

					BufferedReader br = null;

					try {

						br = new BufferedReader(new FileReader(tempOut));
						String strLine;
						while (null != (strLine = br.readLine())) {
							// The first line made only of digits and dots is taken as the version;
							// if none matches, strLine is null, trim throws, the catch logs it and
							// the method falls through to false.
							if (strLine.matches("^[\\d\\.]+$")) {
								break;
							}
						}

						if (versionAtLeast(strLine.trim(), "1.0.2.1")) {
							logger.debug("FIN checkVersionPKCS11");
							return true;
						} else {
							logger.debug("FIN checkVersionPKCS11");
							return false;
						}

					} catch (Exception e1) {
						logger.error("Exception:", e1);
					} finally {
						try {
							br.close();
						} catch (Exception e) {
							logger.error("Exception:", e);
						}
					}

				}
			} catch (IOException | InterruptedException e) {
				logger.error("Exception:", e);
			} finally {
				// Runs on every path, including the returns inside the try, so both temp files are
				// removed.
				tempScript.delete();
				tempOut.delete();
			}

		} else if (OS.contains("ubuntu") || OS.contains("debian")) {

			Process p = null;
			try {
				p = Runtime.getRuntime().exec(new String[] { "dpkg", "-l", "|", "grep", libPCTK });
				p.waitFor();
			} catch (IOException | InterruptedException e) {
			}

			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));

			String line;

			int k = 0;
			String[] linea = new String[7];

			try {
				// At most seven lines are kept, and linea[6] is taken as the package's row.
				while (k < linea.length && (line = reader.readLine()) != null) {
					linea[k] = line;
					k++;
				}
				reader.close();
			} catch (IOException e) {
				logger.error("Exception:", e);
			}

			// Fewer than seven lines: the library is not installed.
			if (linea[6] == null) {
				logger.debug("FIN checkVersionPKCS11");
				return false;
			}
			String aux = linea[6].replaceAll("\\s", "");

			int j = aux.indexOf(libPCTK);
			if (j != -1) {
				// With whitespace removed, "ii libfoo 1.4.2 amd64" becomes "iilibfoo1.4.2amd64";
				// for libfoo what follows the name gives "1.4.2amd64".
				aux = aux.substring(j + libPCTK.length());
				logger.debug("FIN checkVersionPKCS11");
				if (versionAtLeast(aux, "1.3")) {
					return true;
				} else {
					return false;
				}
			}

			logger.debug("FIN checkVersionPKCS11");
			return false;

		} else if (OS.contains("fedora") || OS.contains("opensuse")) {

			Process p = null;

			try {
				p = Runtime.getRuntime().exec(new String[] { "rpm", "-q", libPCTK });
				p.waitFor();
			} catch (IOException | InterruptedException e) {
				logger.error("Exception:", e);
			}

			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));

			String line = "";

			try {
				line = reader.readLine();
				reader.close();
			} catch (IOException e) {
				logger.error("Exception:", e);
			}

			String aux = line;
			String libPCTK2 = libPCTK + "-";

			int j = aux.indexOf(libPCTK2);
			if (j != -1) {
				// rpm -q prints name-version, e.g. "libfoo-1.3.0-1.x86_64" gives "1.3.0-1.x86_64".
				aux = aux.substring(j + libPCTK2.length());
				logger.debug("FIN checkVersionPKCS11");
				if (versionAtLeast(aux, "1.3")) {
					return true;
				} else {
					return false;
				}
			}

			logger.debug("FIN checkVersionPKCS11");
			return false;
		}

		logger.debug("FIN checkVersionPKCS11");
		return false;
	}

	/**
	 * Compares dotted versions part by part on the leading digits of each part, e.g. "1.0.10.0"
	 * is at least "1.0.2.1" and "1.4.2amd64" at least "1.3".
	 */
	static boolean versionAtLeast(String version, String minimum) {
		String[] parts = version.split("\\.");
		String[] minParts = minimum.split("\\.");
		for (int i = 0; i < minParts.length; i++) {
			// Missing parts count as 0 and trailing non-digits are dropped, so "2amd64" reads as
			// 2; "1" against "1.3" compares 1=1, then 0<3, and gives false.
			String digits = i < parts.length ? parts[i].replaceAll("^(\\d*).*$", "$1") : "";
			int part = digits.isEmpty() ? 0 : Integer.parseInt(digits);
			// The first differing part decides the result; if every minimum part matches, the
			// result is true and any extra version parts are ignored.
			if (part != Integer.parseInt(minParts[i])) {
				return part > Integer.parseInt(minParts[i]);
			}
		}
		return true;
	}

	public static String getLinuxArch() {
		String arch = "";
		logger.debug("INICIO getLinuxArch");

		Process process;
		try {
			process = Runtime.getRuntime().exec(new String[] { "uname", "-m" });

			InputStream processInputStream = process.getInputStream();
			BufferedReader brProcessInput = new BufferedReader(new InputStreamReader(processInputStream));
			String line;

			try {
				line = brProcessInput.readLine();
				brProcessInput.close();
				// uname -m prints one word such as x86_64, so the split keeps the whole line; no
				// output makes line null, the split throws and null is returned.
				arch = line.split(":")[0].trim();
			} catch (Exception e) {
				logger.error("Exception:", e);
				logger.debug("FIN getLinuxArch");
				return null;
			}
		} catch (IOException e) {
			logger.error("Exception:", e);
			logger.debug("FIN getLinuxArch");
			return null;
		}

		logger.debug("FIN getLinuxArch");
		return arch;

	}

	public static String getLinuxDistribution() {
		String distribution = "";
		logger.debug("INICIO getLinuxDistribution");

		Process process;
		try {
			process = Runtime.getRuntime().exec(new String[] { "lsb_release", "-i" });

			InputStream processInputStream = process.getInputStream();
			BufferedReader brProcessInput = new BufferedReader(new InputStreamReader(processInputStream));
			String line;

			try {
				line = brProcessInput.readLine();
				brProcessInput.close();
				// lsb_release -i prints "Distributor ID:\tUbuntu", which gives "Ubuntu"; a line
				// without a colon, or no output, throws and null is returned.
				distribution = line.split(":")[1].trim();
			} catch (Exception e) {
				logger.error("Exception:", e);
				logger.debug("FIN getLinuxDistribution");
				return null;
			}
		} catch (IOException e) {
			logger.error("Exception:", e);
			logger.debug("FIN getLinuxDistribution");
			return null;
		}

		logger.debug("FIN getLinuxDistribution");
		return distribution;
	}

	/**
	 * Returns the chosen index, or -1 when the dialog reports no choice.
	 */
	public static int generateCombo(final Frame desktop, String[] items) {

		final ComboDialogRunnable dlg = new ComboDialogRunnable(desktop, items);
		dlg.run();
		if (dlg.getIndex() != -1) {
			return dlg.getIndex();
		}

		return -1;
	}

}
