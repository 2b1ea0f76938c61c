package net.peltevia.server;

import net.peltevia.client.Logger;
import net.tcp.server.ServerMessageEvent;
import net.tcp.server.ServerMessageListener;

/**
 * This class handles incoming ClientLogEvents. It passes them on to Log, which
 * prints them and notifies registered implementers of the LogListener interface
 *
 */
public class LogMessageHandler implements ServerMessageListener {
	
	/* (non-Javadoc)
	 * @see net.tcp.server.ServerMessageListener#messageReceived(net.tcp.server.ServerMessageEvent)
	 */
	@Override
	public void messageReceived(ServerMessageEvent e) {
		// Messages of any other type are ignored by this handler.
		if (e.getMessage() instanceof Logger.ClientLogEvent) {
			Logger.ClientLogEvent event = (Logger.ClientLogEvent) e.getMessage();
			// The client's own time and type are kept, and the sending client is attached.
			Log.processClientLogEvent(event, e.getClient());
		}
	}
}
