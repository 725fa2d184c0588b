/**
 * 短信计费。createRequest builds an SmsManager for one purchase; its send() blocks until the
 * SMS thread has finished and reports whether the message went out. SmsBilling also receives the
 * outcome of each send.
 */
public final class SmsBilling {
	private static SmsBilling instance;

	private SmsBilling() {
	}

	public static SmsBilling getInstance() {
		// Created on first use; every request shares this one listener.
		if (instance == null) {
			instance = new SmsBilling();
		}
		return instance;
	}

	/**
	 * @param price price in yuan
	 * @param code fee code of the item, sent after the channel id
	 * @param flag kept with the request
	 * @param description price text shown to the player
	 */
	public SmsManager createRequest(int price, String code, boolean flag, String description) {
		return new SmsManager(this, price, code, flag, description);
	}

	final void onSuccess() {
		log("\u77ed\u4fe1\u53d1\u9001\u6210\u529f");
	}

	final void onFailure() {
		log("\u77ed\u4fe1\u53d1\u9001\u5931\u8d25");
	}

	/** In test mode the outcome goes to the console screen, otherwise to standard output. */
	private static void log(String text) {
		// Test mode is the same check SmsManager makes: DialogFactory.testAddress is set.
		if (DialogFactory.testAddress != null) {
			ConsoleScreen.log(text);
		} else {
			System.out.println(text);
		}
	}
}
