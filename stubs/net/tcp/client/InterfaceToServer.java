// Stand-in for the TCP messaging library that GridClient builds on: written for this project from
// its callers, doing real TCP with Java object streams.
package net.tcp.client;

import java.io.Serializable;

/**
 * The client's side of its connection to the server.
 */
public interface InterfaceToServer {
	public void send(Serializable message);

	public void quit();
}
