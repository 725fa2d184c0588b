import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

/**
 * 短信管理: one SMS purchase request. send() runs an SmsSender thread and waits for it; the
 * thread reports through the listener and the state (1 sent, 2 rejected or failed).
 */
public final class SmsManager {
	boolean testMode;
	String testAddress;
	private final SmsBilling listener;
	private final int price;
	private final String code;
	private final boolean flag;
	private final String description;
	private byte state;
	private long sendTime;

	SmsManager(SmsBilling listener, int price, String code, boolean flag, String description) {
		this.listener = listener;
		this.price = price;
		this.code = code;
		this.flag = flag;
		this.description = description;
		// The test address is captured when the request is made; later changes don't affect this
		// request.
		this.testAddress = DialogFactory.testAddress;
		this.testMode = this.testAddress != null;
	}

	/**
	 * Sends the request as one SMS (channel id followed by the fee code) and blocks until the
	 * sending thread has finished.
	 * @return true only if the message was sent
	 */
	public final boolean send() {
		// Reset so a result from an earlier send is not returned again.
		state = 0;
		if (testMode) {
			if (DialogFactory.display != null) {
				Displayable current = DialogFactory.display.getCurrent();
				// The console screen is built over the current canvas so show can bring it up
				// afterwards.
				ConsoleScreen.getInstance(DialogFactory.display, current instanceof Canvas ? (Canvas) current : null);
			}
			ConsoleScreen.log(description + " (" + price + ")");
		}
		// The message text is the channel id with the fee code appended.
		Thread thread = new Thread(new SmsSender(this, DialogFactory.address, DialogFactory.channel + code));
		thread.start();
		try {
			// Blocks the caller until the sender thread ends. If the caller is interrupted, the
			// result is whatever state holds by then, and 0 gives false.
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (testMode && DialogFactory.display != null) {
			ConsoleScreen.show();
		}
		// Only state 1 counts: 0 (nothing reported) and 2 both give false.
		return state == 1;
	}

	static SmsBilling getListener(SmsManager manager) {
		return manager.listener;
	}

	static void setSendTime(SmsManager manager, long time) {
		manager.sendTime = time;
	}

	static void setState(SmsManager manager, byte state) {
		manager.state = state;
	}
}
