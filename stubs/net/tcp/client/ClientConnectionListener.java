// Stand-in for the TCP messaging library that GridClient builds on: written for this project from
// its callers, doing real TCP with Java object streams.
package net.tcp.client;

/**
 * Told when the connection to the server is made and when it ends.
 */
public interface ClientConnectionListener {
	public void connected(InterfaceToServer client);

	public void disconnected(InterfaceToServer client);
}
