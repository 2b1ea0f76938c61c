package net.peltevia.server;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import net.tcp.server.InterfaceToClient;
import net.tcp.server.ServerConnectionListener;
import net.tcp.server.ServerMessageEvent;
import net.tcp.server.ServerMessageListener;
import net.tcp.server.TCPServer;

/**
 * This class is used to handle access to various files from clients.
 * To reach this, clients need to use a special lock called IOLock.
 * Access to files is regulated based on the strings of these locks.
 * So if two clients request IOLock("mylock"), only one of them gets it at any given time, 
 * and the other has to wait until the first has DISCARDed his lock.
 *
 */
public class IOLockHandler implements ServerConnectionListener, ServerMessageListener {
	
	/**
	 * Registers a listener that measures, per lock ID, how long the lock was waited for and how
	 * long it was held.
	 */
	public IOLockHandler() {
		/** logs how long locks were waited for and how long they were held */
		addListener(new IOLockListener(){
			HashMap<String,Long> msWaited = new HashMap<String,Long>();
			HashMap<String,Long> msLifetime = new HashMap<String,Long>();
			long sumWaitTime = 0;
			long sumLifetime = 0;
			@Override
			public void lockRevoked(String lockID, InterfaceToClient client) {
				// msLifetime holds the grant timestamp until revocation, when it is replaced by
				// the duration. For example, granted at 10000 ms and revoked at 13500 ms stores
				// 3500, which is printed as 3 secs by integer division.
				msLifetime.put(lockID, System.currentTimeMillis()-msLifetime.get(lockID));
				sumLifetime += msLifetime.get(lockID);
				System.out.println("Lock " + lockID + " lived for " + (msLifetime.get(lockID)/1000) + " secs; "
						+ "overall lock lifetime: " + sumLifetime + " ms" );
			}
			
			@Override
			public void lockRequested(String lockID, InterfaceToClient client) {
				msWaited.put(lockID,System.currentTimeMillis());
			}
			
			@Override
			public void lockGranted(String lockID, InterfaceToClient client) {
				// The request timestamp is replaced by the wait duration. For example, requested
				// at 5000 ms and granted at 7500 ms gives 2500, which is logged as 2 seconds.
				msWaited.put(lockID,System.currentTimeMillis()-msWaited.get(lockID));
				sumWaitTime += msWaited.get(lockID);
				Log.log("Waiting time for lock '" + lockID + "' was " + (msWaited.get(lockID)/1000) + " seconds. Overall wait time: " + sumWaitTime + "ms" );
				msLifetime.put(lockID, System.currentTimeMillis());
			}
		});
	}
	
	
	/** how many IOLocks to grant */
	private int maxIOLocks = Integer.MAX_VALUE;
	/** stores which client got a lock for which IOLock ID */
	private HashMap<String, InterfaceToClient> ioLocks = new HashMap<String, InterfaceToClient>();
	/** stores all queued IOLock requests, in order of arrival */
	private LinkedList<ClientLockIDTuple> waitingForIOLock = new LinkedList<ClientLockIDTuple>();
	/** stores how many locks a certain client holds currently */
	private HashMap<InterfaceToClient, Integer> ioLockCount = new HashMap<InterfaceToClient, Integer>();
	
	/**
	 * inner class, since a Tuple is not part of the JDK; this is used to store
	 * which client's requested locks with which ID have to wait
	 */
	private class ClientLockIDTuple {
		ClientLockIDTuple(InterfaceToClient client, String lockID) {
			this.client = client;
			this.lockID = lockID;
		}
		InterfaceToClient client;
		String lockID;
	}
	
	/**
	 * grants the next queued REQUEST_LOCK request, if the maximum number
	 * of IOLocks has not been reached yet.
	 */
	private synchronized void checkQueue() {
		// Grants at most one queued request per call, oldest first, and not while its lock ID is
		// held. The cap is compared against ioLocks.size(), the number of lock IDs currently
		// recorded as held.
		if ((ioLocks.size()<maxIOLocks) && (waitingForIOLock.size()>0) && !ioLocks.containsKey(waitingForIOLock.peek().lockID)) {
			ClientLockIDTuple next = waitingForIOLock.poll();
			ioLocks.put(next.lockID, next.client);
			// Listeners are told and the lock is recorded before GRANT_LOCK is sent. If sending
			// fails, the lock still counts as granted.
			notifyListenersLockGranted(next.lockID, next.client);
			Log.log("IOLock granted ("+next.lockID+")");
			try {
				next.client.send(new String[]{"GRANT_LOCK",next.lockID});
			} catch (IOException e) {
				Log.err("Error sending GRANT_LOG reply to client " + next.client.getClientId());
				Log.err(e);
			}
			// A client's count starts at 0 on its first grant.
			if (ioLockCount.get(next.client)==null) {
				ioLockCount.put(next.client, 0);
			}
			ioLockCount.put(next.client, ioLockCount.get(next.client)+1);
		} else {
			if (waitingForIOLock.size()>0) {
				Log.log("IOLock: checkQueue: Can't grant any IOLocks right now. ("+ioLocks.size()+"/"+waitingForIOLock.size()+")");
			}
		}
	}
	

	@Override
	public void clientConnected(InterfaceToClient client) {}
	
	/**
	 * revokes all locks held by the disconnected client, drops its queued requests and grants
	 * what waits next
	 */
	@Override
	public void clientDisconnected(InterfaceToClient client) {
		synchronized (this) {
			// Removal goes through the iterator, so the map is not modified behind the loop.
			Iterator<String> keys = ioLocks.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				if (ioLocks.get(key).equals(client)) {
					keys.remove();
					notifyListenersLockRevoked(key, client);
				}
			}
			waitingForIOLock.removeIf(t -> t.client == client);
			ioLockCount.remove(client);
			checkQueue();
		}
	}

	
	/* (non-Javadoc)
	 * @see net.tcp.server.ServerMessageListener#messageReceived(net.tcp.server.ServerMessageEvent)
	 */
	@Override
	public synchronized void messageReceived(ServerMessageEvent e) {
		synchronized(this) {
			if (e.getMessage() instanceof String[]) {
				String msg[] = (String[]) e.getMessage();
				InterfaceToClient client = e.getClient();
				// Messages are String arrays, with the command at index 0 and the lock ID at index
				// 1.
				if (msg[0].equals("REQUEST_LOCK")) {
					String id = msg[1];
					Log.log("IOLock requested ("+id+")");
					ClientLockIDTuple t = new ClientLockIDTuple(e.getClient(), id);
					waitingForIOLock.add(t);
					Log.log("IOLock reques queued ("+id+")");
					notifyListenersLockRequested(id,e.getClient());
					checkQueue();
					
				} else if (msg[0].equals("DISCARD_LOCK")) {
					// A discard is honoured only from the holder. An ID that was never granted
					// maps to null here and is ignored the same way.
					if (!client.equals(ioLocks.get(msg[1]))) {
						Log.log("IOLock not held by client " + client.getClientId() + " (" + msg[1] + ")");
						return;
					}
					Log.log("IOLock revoked (" + msg[1] + ")");
					ioLocks.remove(msg[1]);
					if (ioLockCount.get(client)!=null) {
						ioLockCount.put(client, ioLockCount.get(client)-1);
					}
					notifyListenersLockRevoked(msg[1],e.getClient());
					// Freeing a lock may let the oldest waiting request be granted.
					checkQueue();
				}
			}
		}
	}
	
	/**
	 * To get an idea of how busy the server is.
	 * @return how many IOLocks the given client holds (issued by clients with IOLocker.getLock("somename"))
	 */
	public int getIOLockCount(TCPServer.ClientThread curClient) {
		try {
			// Unboxing a missing entry throws NullPointerException, which is mapped to 0.
			return ioLockCount.get(curClient);
		} catch (NullPointerException e) {
			return 0;
		}
	}
	
	/**
	 * To get an idea of how busy the server is.
	 * @param client The client to check
	 * @return has this client requested and not yet received an IOLock?
	 */
	public synchronized boolean isWaitingForLock(TCPServer.ClientThread client) {
		for (ClientLockIDTuple t : waitingForIOLock) {
			// Compares by identity, not equals.
			if (t.client==client)
				return true;
		}
		return false;
	}
	
	/**
	 * this method sets how many IOLocks this handler will grant at the same time, i.e.
	 * how often it will grant a REQUEST_LOCK request from a client.
	 * The default is Integer.MAX_VALUE (basically, infinitely many)
	 * @param maxIOLocks the new maximum number of IOLocks
	 */
	public void setMaxIOLocks(int maxIOLocks) {
		// Lowering the cap does not revoke held locks. New grants wait until fewer than maxIOLocks
		// are held.
		this.maxIOLocks = maxIOLocks;
	}
	
	private Vector<IOLockListener> listeners = new Vector<IOLockListener>();
	
	/**
	 * adds a IOLockListener to this handler
	 * @param l listener to add
	 */
	public void addListener(IOLockListener l) {
		listeners.add(l);
	}
	
	/**
	 * removes a IOLockListener from this handler
	 * @param l listener to remove
	 */
	public void removeListener(IOLockListener l) {
		listeners.remove(l);
	}
	
	private void notifyListenersLockRequested(String lockID, InterfaceToClient client) {
		synchronized(listeners) {
			for (IOLockListener l : listeners) {
				l.lockRequested(lockID, client);
			}
		}
	}
	
	private void notifyListenersLockGranted(String lockID, InterfaceToClient client) {
		synchronized(listeners) {
			for (IOLockListener l : listeners) {
				l.lockGranted(lockID, client);
			}
		}
	}
	
	private void notifyListenersLockRevoked(String lockID, InterfaceToClient client) {
		synchronized(listeners) {
			for (IOLockListener l : listeners) {
				l.lockRevoked(lockID, client);
			}
		}
	}
}
