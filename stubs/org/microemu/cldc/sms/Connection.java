/*
 * Stand-in for the phone's SMS service. MicroEmulator's Connector maps the protocol "sms" of
 * Connector.open("sms://...") to this class (org.microemu.cldc.<protocol>.Connection).
 * It answers unpaid: every send throws an IOException, as on a phone without SMS service, unless a
 * test has switched it with setAccepting(true). Only tests call setAccepting; main code never does.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
	private static boolean accepting = false;
	private static int sentCount = 0;
	private static String lastPayload = null;

	private String address;
	private boolean closed;

	public Connection() {
	}

	/**
	 * Test hook: true lets sends succeed (and be recorded), false (the default) makes every send
	 * fail with an IOException.
	 */
	public static synchronized void setAccepting(boolean value) {
		accepting = value;
	}

	/** Test hook: number of messages accepted so far. */
	public static synchronized int getSentCount() {
		return sentCount;
	}

	/** Test hook: text of the last accepted message. */
	public static synchronized String getLastPayload() {
		return lastPayload;
	}

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		if (name == null || !name.startsWith("sms://")) {
			throw new ConnectionNotFoundException(name);
		}
		Connection connection = new Connection();
		connection.address = name.substring("sms://".length());
		return connection;
	}

	public Message newMessage(String type) {
		// Only "text" is accepted here; JSR-120's newMessage also creates binary messages.
		if (!"text".equals(type)) {
			throw new IllegalArgumentException(type);
		}
		return new Text();
	}

	public void send(Message msg) throws IOException {
		if (closed) {
			throw new IOException("connection closed");
		}
		if (msg == null) {
			throw new NullPointerException();
		}
		synchronized (Connection.class) {
			if (!accepting) {
				throw new IOException("no SMS service");
			}
			sentCount++;
			// The address is never used here, unlike JSR-120, which sends to the message's
			// address.
			lastPayload = ((Text) msg).payload;
		}
	}

	public void close() throws IOException {
		closed = true;
	}

	private static final class Text implements TextMessage {
		String payload;

		public void setPayloadText(String data) {
			payload = data;
		}
	}
}
