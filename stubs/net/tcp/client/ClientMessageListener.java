// Stand-in for the TCP messaging library that GridClient builds on: written for this project from
// its callers, doing real TCP with Java object streams.
package net.tcp.client;

/**
 * Receives every object the server sends.
 */
public interface ClientMessageListener {
	public void messageReceived(ClientMessageEvent e);
}
