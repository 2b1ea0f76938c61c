package net.peltevia.client;

import net.peltevia.common.ClientsideRunnable;
import net.tcp.client.ClientMessageEvent;
import net.tcp.client.ClientMessageListener;

/**
 * The job of this class is to handle the execution of the runnables received from the server.
 *        It implements ClientMessageListener to start the runnables when they arrive.
 */
public class ExecutionHandler implements ClientMessageListener {
	
	private GridClient client;
	
	/**
	 * Sets the field <code>client</code> of this ExecutionHandler with the given client.
	 * @param client The grid client running the runnables.
	 */
	public ExecutionHandler(GridClient client) {
		this.client = client;
	}
	
	/**
	 * Specified in the ClientMessageListener interface.
	 * This method receives messages from the server and responds with the appropriate action.
	 * The possible actions are:
	 *  - executing a runnable received from the server,
	 *  - waiting for a short period of time and then asking for a runnable again,
	 *  - terminating
	 */
	@Override
	public void messageReceived(ClientMessageEvent e) {
		if (e.getMessage() instanceof ClientsideRunnable) {
			final ClientsideRunnable r = (ClientsideRunnable) e.getMessage();
			
			Logger.log("IN: '" + r + "' (SerializableRunnable)");
			
			r.setClient(client);

			new Thread() {
				public void run() {
					try {
						Logger.log("Starting Runnable " + r);
						long t0 = System.currentTimeMillis();
						
						r.run();
						long t1 = System.currentTimeMillis();

						Logger.log("Finished Runnable " + r);
						Logger.log("Runtime for Runnable " + r + ": " + (t1 - t0) + "ms");
					} catch (Exception ex) {
						Logger.err(ex);
						Logger.err("Main thread runnable crashed. Client is terminating.");

						client.quit();
						return;
					}
					client.send("FINISHEDRUNNABLE");
					client.send("REQUESTRUNNABLE");
				}
			}.start();
		} else if (e.getMessage().equals("ASK_AGAIN_LATER")) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			client.send("REQUESTRUNNABLE");
		} else if (e.getMessage().equals("FINISHED")) {
			// Hardcoded quit call
			client.quit();
		}
	}
	
	/**
	 * This method starts requesting serializable Runnables from the server.
	 * The Serializable runnables are then run by this Client.
	 */
	public void startRequestingRunnables() {
		// Requesting Runnables
		client.send("REQUESTRUNNABLE");
	}
		
}
