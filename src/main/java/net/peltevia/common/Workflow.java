package net.peltevia.common;

/**
 * A set of runnables that GridServer.executeAndWait(Workflow) hands out as they become ready.
 */
public interface Workflow {
	/**
	 * @return a runnable that may start now, or null if none may
	 */
	public GridRunnable getNextRunnable();

	/**
	 * @return true while some runnable has not been handed out yet
	 */
	public boolean hasRunnables();
}
