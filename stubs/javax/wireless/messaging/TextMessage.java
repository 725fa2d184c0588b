/*
 * Stand-in for the JSR-120 (Wireless Messaging API) interface javax.wireless.messaging.TextMessage,
 * which MicroEmulator 2.0.4 does not ship. Only the member SmsSender uses.
 */
package javax.wireless.messaging;

/**
 * JSR-120's TextMessage also declares getPayloadText, which this stub omits.
 */
public interface TextMessage extends Message {
	void setPayloadText(String data);
}
