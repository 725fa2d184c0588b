/*
 * Stand-in for the JSR-120 (Wireless Messaging API) interface
 * javax.wireless.messaging.MessageConnection, which MicroEmulator 2.0.4 does not ship. Only the
 * members SmsSender uses (close() comes from javax.microedition.io.Connection).
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Lacks receive, setMessageListener, numberOfSegments and the type constants of JSR-120's
 * MessageConnection.
 */
public interface MessageConnection extends Connection {
	Message newMessage(String type);

	void send(Message msg) throws IOException;
}
