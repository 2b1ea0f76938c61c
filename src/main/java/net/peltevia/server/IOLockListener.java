package net.peltevia.server;

import net.tcp.server.InterfaceToClient;

/**
 * Instances of this interface can be added to an IOLockHandler
 * by calling IOLockHandler.addListener(IOLockListener l)
 * It will be successively notified about clients requesting, being granted
 * and revoking their locks.
 *
 */
public interface IOLockListener {
	/**
	 * this method is called every time a client requested a new IOLock
	 * from GridServer.
	 * @param lockID the id of the lock that was requested
	 * @param client the client which has requested an IOLock
	 */
	public void lockRequested(String lockID, InterfaceToClient client);
	
	/**
	 * this method is called every time an IOLock has been granted
	 * by the GridServer to a given client
	 * @param lockID the id of the lock that was granted
	 * @param client the client which has received an IOLock of id "lockID"
	 */
	public void lockGranted(String lockID, InterfaceToClient client);
	
	/**
	 * this method is called every time a client has revoked an already granted
	 * lock
	 * @param lockID the id of the lock that was discarded
	 * @param client the client which has discarded its lock
	 */
	public void lockRevoked(String lockID, InterfaceToClient client);
}
