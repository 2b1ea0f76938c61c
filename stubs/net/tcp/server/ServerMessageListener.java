// Stand-in for the TCP messaging library that GridServer builds on: written for this project from
// its callers, doing real TCP with Java object streams.
package net.tcp.server;

import java.util.EventListener;

/**
 * Receives every object a client sends, unless an earlier listener consumed it.
 */
public interface ServerMessageListener extends EventListener {
	public void messageReceived(ServerMessageEvent e);
}
