// Stand-in for the TCP messaging library that GridClient builds on: written for this project from
// its callers, doing real TCP with Java object streams.
package net.tcp.client;

import java.io.Serializable;

/**
 * One object received from the server.
 */
public class ClientMessageEvent {
	private Serializable message;

	public ClientMessageEvent(Serializable message) {
		this.message = message;
	}

	public Serializable getMessage() {
		return message;
	}
}
