/*
 * Sends one text SMS on its own thread for an SmsManager and reports the outcome through the
 * manager's state and optional listener. In test mode it logs the test address, the real number
 * and the content, then sends to the test address instead. On success it records the send time,
 * calls onSuccess and sets state 1. Any exception calls onFailure and sets state 2. The connection
 * is closed in finally either way.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/*
 * 类说明：短信发送线程
 */
final class SmsSender implements Runnable {
	private final String phoneNumber;
	private final String content;
	private final SmsManager manager;

	SmsSender(SmsManager manager, String phoneNumber, String content) {
		this.manager = manager;
		this.phoneNumber = phoneNumber;
		this.content = content;
	}

	public final void run() {
		if (this.manager.testMode) {
			ConsoleScreen.log("\u73b0\u5728\u5047\u53d1\u7684\u5730\u5740\u662f\uff1a"	+ this.manager.testAddress);
			ConsoleScreen.log("\u771f\u53d1\u7684\u5730\u5740\u5e94\u8be5\u662f: " + this.phoneNumber	+ " \u53d1\u9001\u5185\u5bb9=\uff1a" + this.content);
		}
		MessageConnection connection = null;
		try {
			String url = null;
			// 测试模式下发往测试地址
			if (this.manager.testMode) {
				url = "sms://" + this.manager.testAddress;
			} else {
				url = "sms://" + this.phoneNumber;
			}

			connection = (MessageConnection) Connector.open(url);
			TextMessage message = (TextMessage) connection.newMessage("text");
			// The content is sent only if it contains none of these fifteen characters; otherwise
			// nothing is sent, the listener is not called and the state becomes 2.
			if ((this.content.indexOf("，") == -1)
					&& (this.content.indexOf(",") == -1)
					&& (this.content.indexOf("@") == -1)
					&& (this.content.indexOf("$") == -1)
					&& (this.content.indexOf(".") == -1)
					&& (this.content.indexOf("。") == -1)
					&& (this.content.indexOf("^") == -1)
					&& (this.content.indexOf("%") == -1)
					&& (this.content.indexOf("&") == -1)
					&& (this.content.indexOf("*") == -1)
					&& (this.content.indexOf("(") == -1)
					&& (this.content.indexOf(")") == -1)
					&& (this.content.indexOf("-") == -1)
					&& (this.content.indexOf("+") == -1)
					&& (this.content.indexOf("|") == -1)) {
				message.setPayloadText(this.content);
				connection.send(message);
				// The send time is stored before the listener runs, and state 1 is set last.
				SmsManager.setSendTime(this.manager, System.currentTimeMillis());
				if (SmsManager.getListener(this.manager) != null) {
					SmsManager.getListener(this.manager).onSuccess();
				}
				SmsManager.setState(this.manager, (byte) 1);
			} else {
				System.out.println("订单中出现特殊符号，不合法");
				SmsManager.setState(this.manager, (byte) 2);
			}
		} catch (Exception e) {
			if (SmsManager.getListener(this.manager) != null) {
				SmsManager.getListener(this.manager).onFailure();
			}
			SmsManager.setState(this.manager, (byte) 2);
			e.printStackTrace();
		} finally {
			System.out.println("finally");
			// A failure while closing is only printed and leaves the state set above unchanged.
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
