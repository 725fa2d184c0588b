/*
 * Stand-in for the JSR-120 (Wireless Messaging API) interface javax.wireless.messaging.Message,
 * which MicroEmulator 2.0.4 does not ship. Only what SmsSender needs: the type of a message.
 */
package javax.wireless.messaging;

/**
 * Empty, unlike JSR-120's Message, which declares getAddress, setAddress and getTimestamp.
 */
public interface Message {
}
