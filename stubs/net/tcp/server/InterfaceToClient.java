// Stand-in for the TCP messaging library that GridServer builds on: written for this project from
// its callers, doing real TCP with Java object streams.
package net.tcp.server;

import java.io.IOException;
import java.io.Serializable;

/**
 * The server's side of one client connection.
 */
public interface InterfaceToClient {
	public int getClientId();

	public void send(Serializable message) throws IOException;
}
