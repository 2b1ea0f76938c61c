package net.peltevia.common;

import net.peltevia.server.GridServer;

/**
 * A runnable that runs on the server's own thread.
 */
public abstract class ServersideRunnable extends GridRunnable {

	private GridServer server;

	public ServersideRunnable(String name) {
		super(name);
	}

	public void setServer(GridServer server) {
		this.server = server;
	}

	public GridServer getServer() {
		return server;
	}
}
