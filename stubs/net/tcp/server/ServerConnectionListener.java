// Stand-in for the TCP messaging library that GridServer builds on: written for this project from
// its callers, doing real TCP with Java object streams.
package net.tcp.server;

import java.util.EventListener;

/**
 * Told when a client connects and when its connection ends, from either side.
 */
public interface ServerConnectionListener extends EventListener {
	public void clientConnected(InterfaceToClient client);

	public void clientDisconnected(InterfaceToClient client);
}
