// Stand-in for the TCP messaging library that GridServer builds on: written for this project from
// its callers, doing real TCP with Java object streams.
package net.tcp.server;

import java.io.Serializable;

/**
 * One object received from a client.
 */
public class ServerMessageEvent {
	private Serializable message;
	private InterfaceToClient client;
	private boolean consumed = false;

	public ServerMessageEvent(Serializable message, InterfaceToClient client) {
		this.message = message;
		this.client = client;
	}

	public Serializable getMessage() {
		return message;
	}

	public InterfaceToClient getClient() {
		return client;
	}

	/**
	 * Marks the message as handled: the listeners after the current one don't get it.
	 */
	public void consumed() {
		consumed = true;
	}

	boolean isConsumed() {
		return consumed;
	}
}
