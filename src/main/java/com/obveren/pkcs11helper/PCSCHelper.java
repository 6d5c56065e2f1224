/*
 * Finds smart-card readers through javax.smartcardio, keeps the cards whose ATR matches an
 * accepted issuer pattern, and exchanges APDUs with one chosen card. The constructor sets the
 * provider properties for the host OS, so it has to run before listReaders first calls
 * TerminalFactory.getDefault. listReaders fills readers, cards and cardType as parallel lists, one
 * position per accepted card. The caller then sets index and calls conectar, which reconnects that
 * card and opens channel. sendAPDU and sendAPDU_Get transmit over channel, reconnect and retry
 * once on failure, and fetch 61XX data through getResponseData.
 */
package com.obveren.pkcs11helper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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
    private static Logger logger = LogManager.getLogger(PCSCHelper.class.getName());
    /**
     * Null until conectar succeeds, and both send methods transmit on it directly.
     */
    public CardChannel channel;
    public List<CardTerminal> terminals;
    /**
     * Position shared by readers, cards and cardType. It stays -1 until the caller sets it, and
     * conectar then throws IndexOutOfBoundsException.
     */
    public int index = -1;
    public byte currentCardType;
    private ArrayList<CardTerminal> readers;
    public Card card;
    /**
     * Released and cleared by listReaders, with readers and cardType.
     */
    public final ArrayList<Card> cards = new ArrayList<>();

    public ArrayList<Byte> cardType;

    public PCSCHelper() {
        logger.debug("INICIO PCSCHelper");

        String sistemaOperativo = System.getProperty("os.name").toLowerCase();
        logger.debug("OS: " + sistemaOperativo);
        String systemInfo = System.getProperty("os.arch").toLowerCase();
        logger.debug("Arch: " + systemInfo);

        // Turns off the provider's automatic GET RESPONSE, so 61XX statuses reach the send
        // methods, which fetch the data themselves.
        System.setProperty("sun.security.smartcardio.t0GetResponse", "false");
        String linuxDistribution = "";
        if (sistemaOperativo.contains("mac")) {
            System.setProperty("sun.security.smartcardio.library", "/System/Library/Frameworks/PCSC.framework/Versions/Current/PCSC");
        }

        //LINUX
        if (sistemaOperativo.contains("linux")) {
            System.out.println("sistemaOperativo: " + sistemaOperativo);
            Utilities.isLinux = true;

            linuxDistribution = Utilities.getLinuxDistribution();
            linuxDistribution = linuxDistribution.toLowerCase();
            System.out.println("getLinuxDistribution: " + linuxDistribution);
            if (linuxDistribution.contains("ubuntu")) {
                // The path is overridden only when /lib/libpcsclite.so.1 is absent. An os.arch
                // containing 64 picks the x86_64 directory, otherwise i386. The /usr/lib fallback
                // is set without checking that the file exists.
                if (!new File("/lib/libpcsclite.so.1").isFile()) {
                    if (systemInfo.contains("64")) {
                        if (new File("/lib/x86_64-linux-gnu/libpcsclite.so.1").isFile()) {
                            System.setProperty("sun.security.smartcardio.library", "/lib/x86_64-linux-gnu/libpcsclite.so.1");
                        } else {
                            System.setProperty("sun.security.smartcardio.library", "/usr/lib/x86_64-linux-gnu/libpcsclite.so.1");
                        }
                    } else {
                        if (new File("/lib/i386-linux-gnu/libpcsclite.so.1").isFile()) {
                            System.setProperty("sun.security.smartcardio.library", "/lib/i386-linux-gnu/libpcsclite.so.1");
                        } else {
                            System.setProperty("sun.security.smartcardio.library", "/usr/lib/i386-linux-gnu/libpcsclite.so.1");
                        }
                    }
                }
            } else if (linuxDistribution.contains("debian")) {
                if (!new File("/usr/lib/libpcsclite.so.1").isFile()) {
                    if (systemInfo.contains("64")) {
                        System.setProperty("sun.security.smartcardio.library", "/usr/lib/x86_64-linux-gnu/libpcsclite.so.1");
                    } else {
                        System.setProperty("sun.security.smartcardio.library", "/usr/lib/i386-linux-gnu/libpcsclite.so.1");
                    }
                }
            } else if (linuxDistribution.contains("fedora")) {
            } else if (linuxDistribution.contains("openSUSE")) {
            }
        } else if (sistemaOperativo.contains("mac")) {
            Utilities.isMac = true;
        }

        logger.debug("FIN PCSCHelper");
    }

    public byte[] toByteArray(ArrayList<Byte> alBytesRetorno) {
        byte[] bytes = new byte[alBytesRetorno.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = alBytesRetorno.get(i);
        }
        return bytes;
    }

    public int[] toIntArray(ArrayList<Integer> intsRetorno) {
        int[] ints = new int[intsRetorno.size()];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = intsRetorno.get(i);
        }
        return ints;
    }

    /**
     * Keeps only the low 8 bits of each char, so 'A' (0x0041) becomes 0x41 and U+20AC becomes 0xAC
     * (-84).
     */
    public ArrayList<Byte> toListByte(char[] charArray) {
        ArrayList<Byte> byteArray = new ArrayList<Byte>();
        for (int i = 0; i < charArray.length; i++) {
            byteArray.add((byte) charArray[i]);
        }
        return byteArray;
    }

    public ArrayList<Byte> toListByte(byte[] charArray) {
        ArrayList<Byte> byteArray = new ArrayList<Byte>();
        for (int i = 0; i < charArray.length; i++) {
            byteArray.add(charArray[i]);
        }
        return byteArray;
    }

    public ArrayList<CardTerminal> listReaders(byte type) {
        logger.debug("INICIO listReaders type=" + type);
        this.readers = new ArrayList<>();
        // Releases the cards from the previous scan before the list is cleared, so none of them
        // stays connected.
        disconnect();
        this.cards.clear();

        logger.debug("TerminalFactory.getDefault()");
        TerminalFactory factory = TerminalFactory.getDefault();

        // If listing fails, null is returned with readers and cards already emptied, while
        // cardType still holds the previous scan's codes.
        try {
            logger.debug("list()");
            terminals = factory.terminals().list();
        } catch (CardException ex) {
            logger.error("Exception:", ex);
            return null;
        }

        Card card;
        cardType = new ArrayList<>();
        for (CardTerminal terminal : terminals) {
            try {
                if (!terminal.isCardPresent()) {
                    continue;
                }
                logger.debug("connect()");
                // The local card shadows the field, so the field keeps its old value during the
                // scan.
                card = terminal.connect("*");
                // checkFNMT appends to cardType only when it returns true, which keeps cardType
                // aligned with readers and cards. Rejected cards are released without reset;
                // accepted ones stay connected in cards.
                if (!checkFNMT(card.getATR(), type)) {
                    card.disconnect(false);
                    continue;
                }
                this.readers.add(terminal);
                this.cards.add(card);
            } catch (CardException ex) {
                logger.error("Exception:", ex);
            }
        }
        logger.debug("FIN listReaders");
        return this.readers;
    }

    private boolean checkFNMT(ATR atr, byte type) {
        logger.debug("INICIO checkFNMT type: " + type + " ATR: " + Utilities.bytesToHex(atr.getBytes()));
        ByteBuffer buffer;
        boolean result = true;
        try {
            buffer = ByteBuffer.wrap(atr.getBytes());
            short NCombine;
            byte[] IssuerATR;
            // Bytes 1-2 equal to 0xEF00 shift the layout one byte later: NCombine then comes from
            // bytes 16-17 and the issuer from bytes 8-12, instead of 15-16 and 7-11. An ATR
            // shorter than 21 or 20 bytes makes a read throw, and the catch returns false.
            if (buffer.order(ByteOrder.BIG_ENDIAN).getShort(1) == (short) 0xEF00) {
                IssuerATR = new byte[21];
                NCombine = buffer.order(ByteOrder.BIG_ENDIAN).getShort(16);
                buffer.order(ByteOrder.BIG_ENDIAN).get(IssuerATR);
                IssuerATR = Arrays.copyOfRange(IssuerATR, 8, 13);
            } else {
                IssuerATR = new byte[20];
                NCombine = buffer.order(ByteOrder.BIG_ENDIAN).getShort(15);
                buffer.order(ByteOrder.BIG_ENDIAN).get(IssuerATR);
                IssuerATR = Arrays.copyOfRange(IssuerATR, 7, 12);
            }

            byte[] CERES = new byte[]{0x43, 0x45, 0x52, 0x45, 0x53}; //CERES
            byte[] FNMT = new byte[]{0x46, 0x4E, 0x4D, 0x54};
            byte[] TIF = new byte[]{0x54, 0x49, 0x46};
            byte[] DNI = new byte[]{0x44, 0x4E, 0x49};

            // CERES must match all five issuer bytes, FNMT the first four, and TIF or DNI the
            // first three. This branch ignores type, so ONLY_FNMT still accepts these cards.
            // Example: NCombine 0x0560 (1376) gives CARD_IS_TC_FNMTv5, 0x0430 gives
            // CARD_IS_TC_FNMT, and an unlisted value gives CARD_IS_CERES.
            if (Arrays.equals(IssuerATR, CERES) || Arrays.equals(Arrays.copyOf(IssuerATR, 4), FNMT)) {
                if (NCombine == Constants.ATR_NXP430) {
                    cardType.add(Constants.CARD_IS_TC_FNMT);
                } else if (NCombine == Constants.ATR_NXP500) {
                    cardType.add(Constants.CARD_IS_TC_FNMT);
                } else {
                    switch (NCombine) {
                        case Constants.ATR_NXP560:
                        case Constants.ATR_NXP565:
                        case Constants.ATR_NXP566:
                        case Constants.ATR_NXP570:
                        case Constants.ATR_NXP571:
                        case Constants.ATR_NXP580:
                            cardType.add(Constants.CARD_IS_TC_FNMTv5);
                            break;
                        default:
                            cardType.add(Constants.CARD_IS_CERES);
                    }
                }
            } else if (type == Constants.ALL_CARDS && Arrays.equals(Arrays.copyOf(IssuerATR, 3), TIF)) {
                cardType.add(Constants.CARD_IS_TIF);
            } else if (type == Constants.ALL_CARDS && Arrays.equals(Arrays.copyOf(IssuerATR, 3), DNI)) {
                cardType.add(Constants.CARD_IS_DNIE);
            } else {
                result = false;
            }
        } catch (Exception e) {
            logger.debug("FIN checkFNMT result = " + e.toString());
            return false;
        }

        logger.debug("FIN checkFNMT result = " + result);
        return result;
    }

    /**
     * Resets the stored card, opens a fresh connection on the same reader and stores it back, so
     * card, cards and channel all use the new session. If a CardException occurs, channel keeps
     * its previous value and the method returns false.
     */
    public boolean conectar() {
        logger.debug("INICIO conectar");
        this.currentCardType = this.cardType.get(this.index);
        try {
            this.card = this.cards.get(this.index);
            logger.debug("disconnect");
            this.card.disconnect(true);
            logger.debug("connect");
            this.card = this.readers.get(this.index).connect("*");
            this.cards.set(this.index, this.card);
        } catch (CardException ex) {
            logger.error("Exception:", ex);
            return false;
        }
        this.channel = this.card.getBasicChannel();
        logger.debug("FIN conectar");
        if (this.channel != null)
            return true;
        return false;
    }

    /**
     * Resets every card and ignores failures, but leaves the list itself in place; listReaders
     * clears it afterwards.
     */
    public void disconnect() {
        logger.debug("INICIO disconnect");
        this.cards.stream().forEach(card -> {
            try {
                card.disconnect(true);
            } catch (CardException ex) {
            }
        });

        logger.debug("FIN disconnect");
    }

    /**
     * Takes a 61XX status and sends GET RESPONSE with Le set to its low byte: 0x6110 asks for 16
     * bytes, and 0x6100 asks for 256. Each reply's data is appended, and another 61XX status
     * supplies the next Le. Any other status ends the loop, and the collected bytes are returned
     * whatever that status is. A CardException discards everything and returns null.
     */
    private byte[] getResponseData(short total) {
        //Se llama cuando se recibe un resultado sin datos y hay que leer los datos

        ArrayList<Byte> alBytes = new ArrayList<Byte>();
        byte[] baCMDGet = new byte[]{(byte) 0x00, (byte) 0xC0, (byte) 0x00, (byte) 0x00, (byte) 0x00};
        alBytes.clear();
        byte[] baResponse;
        while (true) {
            try {
                baCMDGet[4] = (byte) total;
                ResponseAPDU response = channel.transmit(new CommandAPDU(baCMDGet));
                baResponse = response.getData();
                for (int i = 0; i < baResponse.length; i++) {
                    alBytes.add(baResponse[i]);
                }
                total = (short) response.getSW();
                if ((short) (response.getSW() & 0xFF00) != (short) 0x6100) {
                    break;
                }
            } catch (CardException ex) {
                logger.error("Exception:", ex);
                return null;
            }
        }
        baResponse = toByteArray(alBytes);
        return baResponse;
    }

    /**
     * Returns the status word as a short. It returns 0xFFFF when no response is obtained, 0x9000
     * after a successful 61XX fetch (whose data is discarded), and 0x6F00 if that fetch fails. A
     * transmit exception leads to one conectar and one retry; if conectar fails, response stays
     * null.
     */
    public short sendAPDU(byte[] baCommandApdu, boolean bGetResponse) {
        //Metodo para comunicar con la tarjeta
        //El parametro bGetResponse determina si se reconecta y reintenta cuando el estado no es 61XX ni 9000

        logger.debug("INICIO sendAPDU");
        logger.debug(Utilities.bytesToHex(baCommandApdu));

        ResponseAPDU response = null;
        try {
            response = channel.transmit(new CommandAPDU(baCommandApdu));
        } catch (CardException ex) {
            logger.error("Exception:", ex);
            boolean bValue = conectar();
            if (bValue) {
                try {
                    response = channel.transmit(new CommandAPDU(baCommandApdu));
                } catch (CardException ex1) {
                    logger.error("Exception:", ex1);
                    return (short) 0xFFFF;
                }
            }
        }

        if (response == null) {
            return (short) 0xFFFF;
        }

        // With bGetResponse true, a status such as 0x6A82 causes a 300 ms pause, a reconnect and
        // one resend, and the resent status is the one processed. If conectar fails, the first
        // response is kept. The short casts let the int from getSW compare equal to the negative
        // short 0x9000.
        if (bGetResponse && (short) (response.getSW() & (short) 0xFF00) != (short) 0x6100 && (short) response.getSW() != (short) 0x9000) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ex) {
                logger.error("Exception:", ex);
            }
            boolean bValue = conectar();
            if (bValue) {
                try {
                    response = channel.transmit(new CommandAPDU(baCommandApdu));
                } catch (CardException ex1) {
                    logger.error("Exception:", ex1);
                    return (short) 0xFFFF;
                }
            }
        }

        if ((short) (response.getSW() & (short) 0xFF00) == (short) 0x6100) {
            byte[] baResponse;
            baResponse = getResponseData((short) response.getSW());
            if (baResponse != null) {
                return (short) 0x9000;
            }
            return (short) 0x6F00;
        }

        return (short) response.getSW();
    }

    /**
     * Uses the same transmit and reconnect path as sendAPDU, but always retries on an unexpected
     * status. The result is data: the body on 9000, the gathered bytes on 61XX (null if that fetch
     * fails), and null for any other final status or a transport failure.
     */
    public byte[] sendAPDU_Get(byte[] baCommandApdu) {
        //Metodo para comunicar con la tarjeta

        logger.debug("INICIO sendAPDU_Get");
        logger.debug(Utilities.bytesToHex(baCommandApdu));

        ResponseAPDU response = null;
        try {
            response = channel.transmit(new CommandAPDU(baCommandApdu));
        } catch (CardException ex) {
            logger.error("Exception:", ex);
            boolean bValue = conectar();
            if (bValue) {
                try {
                    response = channel.transmit(new CommandAPDU(baCommandApdu));
                } catch (CardException ex1) {
                    logger.error("Exception:", ex1);
                    return null;
                }
            }
        }

        if (response == null) {
            return null;
        }

        if ((short) (response.getSW() & (short) 0xFF00) != (short) 0x6100 && (short) response.getSW() != (short) 0x9000) {

            logger.debug(String.format("0x%08X", (short) response.getSW()));

            try {
                Thread.sleep(300);
            } catch (InterruptedException ex) {
                logger.error("Exception:", ex);
            }
            boolean bValue = conectar();
            if (bValue) {
                try {
                    response = channel.transmit(new CommandAPDU(baCommandApdu));
                } catch (CardException ex1) {
                    logger.error("Exception:", ex1);
                    return null;
                }
            }
        }

        if ((short) (response.getSW() & (short) 0xFF00) == (short) 0x6100) {
            byte[] baResponse;
            baResponse = getResponseData((short) response.getSW());
            return baResponse;
        }

        if ((short) response.getSW() != (short) 0x9000) {
            logger.debug(String.format("0x%08X", (short) response.getSW()));
            return null;
        }

        return response.getData();
    }
}
