import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 计费SDK初始化。Keeps the MIDlet, its display and the channel id for the SMS requests made
 * through SmsBilling. The service number comes from the application property "SMS-Address";
 * when "SMS-Test-Address" is set, requests go there instead and are logged on the ConsoleScreen.
 */
public final class DialogFactory {
	static MIDlet midlet;
	static Display display;
	static String channel = "";
	static String address = "";
	static String testAddress = null;

	private DialogFactory() {
	}

	public static void init(MIDlet midlet, String channel) {
		DialogFactory.midlet = midlet;
		DialogFactory.display = Display.getDisplay(midlet);
		DialogFactory.channel = channel;
		String value = property(midlet, "SMS-Address");
		if (value != null) {
			// A missing property leaves address as it was, which is the empty string on a first
			// call.
			address = value.trim();
		}
		value = property(midlet, "SMS-Test-Address");
		// A blank test address counts as unset.
		if (value != null && value.trim().length() > 0) {
			testAddress = value.trim();
		}
	}

	/** An application property, or null where the platform has none to give. */
	private static String property(MIDlet midlet, String key) {
		try {
			return midlet.getAppProperty(key);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
