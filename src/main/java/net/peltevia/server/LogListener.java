package net.peltevia.server;

/**
 * This interface allows implementors to react to all relevant events
 * occurring in a GridServer. You can register it by
 * using Log.addListener(LogListener l) in order to
 * receive all log events from all clients and server.
 * This could be used in a GUI or for debugging. 
 *
 */
public interface LogListener {

	/**
	 * The server methods receive events with no client attached. The client methods receive events
	 * passed in through Log.processClientLogEvent.
	 */
	public void serverOut(Log.LogEvent event);
	public void serverErr(Log.LogEvent event);
	public void serverLog(Log.LogEvent event);
	
	public void clientOut(Log.LogEvent event);
	public void clientErr(Log.LogEvent event);
	public void clientLog(Log.LogEvent event);
	
	/**
	 * Checked once in Log.addListener. Returning true replays all stored events before addListener
	 * returns.
	 */
	public boolean pastLogEventsToo();
}
