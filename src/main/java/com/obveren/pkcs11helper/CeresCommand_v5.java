package com.obveren.pkcs11helper;

/**
 * Card commands for type 5 cards, which need the EAC2 secure channel open before any PIN command.
 */
public class CeresCommand_v5 extends CeresCommand {

	public CeresCommand_v5(PCSCHelper card) {
		super(card);
	}

	/**
	 * Opens the card's secure channel.
	 * @return 0 when the channel is open, -1 on any failure
	 */
	public int setEAC2Channel() {
		logger.debug("INICIO setEAC2Channel");
		try {
			if (openSecureChannel((byte) 0x00)) {
				logger.debug("FIN setEAC2Channel OK");
				return 0;
			}
		} catch (Exception e) {
			logger.error("Exception:", e);
		}
		logger.debug("FIN setEAC2Channel NO OK");
		return -1;
	}
}
