package net.peltevia.common;

import net.peltevia.client.GridClient;

/**
 * A runnable that is sent to a client and runs there.
 */
public abstract class ClientsideRunnable extends GridRunnable {

	/** set on the client once the runnable has arrived there */
	private transient GridClient client;

	public ClientsideRunnable(String name) {
		super(name);
	}

	public void setClient(GridClient client) {
		this.client = client;
	}

	public GridClient getClient() {
		return client;
	}
}
