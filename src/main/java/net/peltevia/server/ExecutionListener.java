package net.peltevia.server;

import net.peltevia.common.GridRunnable;
import net.tcp.server.InterfaceToClient;

public interface ExecutionListener {
	/**
	 * called when a Runnable was just started
	 */
	public void runnableExecuted(GridRunnable r, InterfaceToClient client);
	/**
	 * called when a Runnable has finished
	 */
	public void runnableFinished(GridRunnable r, InterfaceToClient client);
	public void runnableCrashed(GridRunnable r, InterfaceToClient client);
	public void willCheckForRunnablesNow();
}
