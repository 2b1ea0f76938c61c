package net.peltevia.common;

import java.io.Serializable;

/**
 * A named piece of work that the grid hands to a client or runs on the server. Equality stays
 * identity, since several runnables may share a name.
 */
public abstract class GridRunnable implements Serializable, Runnable {

	private String name;
	private volatile boolean done = false;

	public GridRunnable(String name) {
		this.name = name;
	}

	public void markDone() {
		done = true;
	}

	public boolean isDone() {
		return done;
	}

	@Override
	public String toString() {
		return name;
	}
}
