/*
 * Hands out grid runnables: client-side ones wait in a first-in, first-out queue until a client
 * sends REQUESTRUNNABLE, and server-side ones run one at a time on a single worker thread. The
 * runnable sent to a client is kept under that client until it reports FINISHEDRUNNABLE, when it
 * is marked done and the listeners are told. executeAndWait registers a listener that counts off
 * its runnables as they finish or crash, and blocks the caller until none is left.
 */
package net.peltevia.server;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.peltevia.common.ClientsideRunnable;
import net.peltevia.common.GridRunnable;
import net.peltevia.common.ServersideRunnable;
import net.tcp.server.InterfaceToClient;
import net.tcp.server.ServerConnectionListener;
import net.tcp.server.ServerMessageEvent;
import net.tcp.server.ServerMessageListener;

/**
 * The ExecutionHandler maintains a queue of pending jobs (ServersideRunnables are executed in a separate thread managed by ExecutionHandler) and handles REQUESTRUNNABLE-requests from clients (pushing out some of the runnables from the queue) as well as FINISHEDRUNNABLE-messages, notifying its ExecutionListeners.
 *
 */
public class ExecutionHandler implements ServerMessageListener, ServerConnectionListener {

	private GridServer server;
	/**
	 * Next index to assign; the first runnable submitted gets 0.
	 */
	private int globalIndex = 0;
	private ThreadPoolExecutor serverSideRunnableExecutor;

	/**
	 * Set while a server-side runnable runs and cleared when it finishes or crashes.
	 */
	private ServersideRunnable currentServersideRunnable;
	
	private LinkedList<ClientsideRunnable> clientsidePending;
	/**
	 * The client-side runnable each client is working on, keyed by the client it was sent to.
	 */
	private HashMap<InterfaceToClient, ClientsideRunnable> running;
	/**
	 * GridRunnable keeps identity equality, so two runnables with the same name get separate
	 * entries.
	 */
	private HashMap<GridRunnable, Integer> indexForRunnable;
	
	
	public ExecutionHandler(GridServer server) {
		
		// One core and one maximum thread with an unbounded queue, so server-side runnables run
		// one after another in submission order.
		serverSideRunnableExecutor = new ThreadPoolExecutor(1, 1, 1000, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());
		clientsidePending = new LinkedList<ClientsideRunnable>();
		running = new HashMap<InterfaceToClient, ClientsideRunnable>();
		indexForRunnable = new HashMap<GridRunnable, Integer>();
		this.server = server;
	}

	public synchronized void messageReceived(ServerMessageEvent e) {
		if (e.getMessage() instanceof String) {
			String message = (String)e.getMessage();
			Log.log("Client "+e.getClient().getClientId()+" sends message: '"+message+"'");
			if(message.startsWith("REQUESTRUNNABLE")) {
				Log.log("Client #"+e.getClient().getClientId()+" requests runnable");
				for (ExecutionListener l : executionListeners) {
					l.willCheckForRunnablesNow();
				}

				final ClientsideRunnable r = clientsidePending.poll();
				if (r!=null) {
					try {
						Log.log("SENDING "+r);
						// The runnable is recorded as running only after the send succeeds; if
						// sending fails it is in neither the queue nor the map, and the server
						// shuts down.
						e.getClient().send(r);
						running.put(e.getClient(), r);
						
						notifyListenersRunnableExecuted(r, e.getClient());
					} catch (IOException e1) {
						Log.err("Error sending runnable "+r+"; shutting down server.");
						Log.err(e1);
						server.shutdown();
					}
				} else {
					
					try {
						Log.log("empty queue");
						// With nothing queued, the client is told to ask again later.
						e.getClient().send("ASK_AGAIN_LATER");
						
					} catch (IOException e1) {
						Log.log("Couldn't send FINISHED to client, but I'll assume that's because the server socket is already closed.");	
					}
				}
			} else if (message.equals("FINISHEDRUNNABLE")) {
				// Marking the runnable done lets runnables that depend on it become ready in a
				// DependencyAwareWorkflow, and the finish notice wakes any executeAndWait counting
				// it.
				ClientsideRunnable r = running.remove(e.getClient());
				r.markDone();
				
				notifyListenersRunnableFinished(r, e.getClient());
				
			}
		}
	}
	public synchronized void execute(GridRunnable r) {
		if (r instanceof ClientsideRunnable) {
			// Client-side runnables are only queued here; they leave the queue when a client
			// requests one.
			clientsidePending.add((ClientsideRunnable) r);
		} else {
			final ServersideRunnable finR = (ServersideRunnable) r;
			serverSideRunnableExecutor.execute(new Runnable(){
				public void run() {
					Log.log("Executing ServersideRunnable "+finR);
					// A null client in the notices marks a server-side runnable.
					notifyListenersRunnableExecuted(finR, null);
					finR.setServer(server);
					currentServersideRunnable = finR;
					try {
						finR.run();
						finR.markDone();
						currentServersideRunnable = null;
						
						notifyListenersRunnableFinished(finR, null);
						Log.log("ServersideRunnable "+finR+" finished");
					} catch (Exception e) {
						currentServersideRunnable = null;
						Log.err("ServersideRunnable "+finR+" crashed.");
						Log.err(e);
						notifyListenersRunnableCrashed(finR, null);
					}
				}});
		}
		
		// Indexes follow call order, not start order; the third runnable submitted gets 2.
		indexForRunnable.put(r, globalIndex++);
	}
	/**
	 * Not synchronized: the handler must go on serving clients while the caller waits.
	 */
	public void executeAndWait(GridRunnable[] runnables) {
		// Each finish or crash removes one matching entry; the caller returns once the vector is
		// empty.
		final Vector<GridRunnable> unfinished = new Vector<GridRunnable>(Arrays.asList(runnables));
		
		ExecutionListener listener = new ExecutionListener() {
			
			public void runnableExecuted(GridRunnable r, InterfaceToClient client) {
			}
			
			public void runnableFinished(GridRunnable r, InterfaceToClient client) {
				synchronized (unfinished) {
					unfinished.remove(r);
					unfinished.notify();
				}
			}
			
			public void runnableCrashed(GridRunnable r, InterfaceToClient client) {
				synchronized (unfinished) {
					unfinished.remove(r);
					unfinished.notify();
				}
			}
			
			public void willCheckForRunnablesNow() {
				
			}
		};
		
		// registered before the runnables start, so that no end goes unseen
		addExecutionListener(listener);
		// The wait below holds only the vector's monitor and releases it, so client messages keep
		// being handled while the caller waits.
		execute(runnables);
		
		synchronized(unfinished) {
			try {
				// The size is rechecked after every wake-up, since each notify reports a single
				// runnable.
				while (unfinished.size() > 0)
					unfinished.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
				// keep the interrupt for the caller, as the runnables may not have finished
				Thread.currentThread().interrupt();
			}
		}
		
		removeExecutionListener(listener);
		
	}
	public synchronized void execute(GridRunnable[] runnables) {
		for (GridRunnable r : runnables) {
			execute(r);
		}	
	}

	public void executeAndWait(GridRunnable r) {
		executeAndWait(new GridRunnable[] {r});
		
	}
	public synchronized ClientsideRunnable getRunnableForClient(
			InterfaceToClient client) {
		return running.get(client);
	}
	public synchronized int getIndexForRunnable(GridRunnable r) {
		try {
			// Unboxing the missing entry of a runnable never submitted throws
			// NullPointerException, which is mapped to -1.
			return indexForRunnable.get(r);
		} catch (NullPointerException e) {
			return -1;
		}
	}
	public synchronized ServersideRunnable getCurrentServersideRunnable() {
		return currentServersideRunnable;
	}
	
	public synchronized void clientConnected(InterfaceToClient client) {
	}

	public synchronized void clientDisconnected(InterfaceToClient client) {
		// Only a client that disconnects while holding a runnable stops the server; an idle client
		// just leaves.
		if (getRunnableForClient(client) != null) {
			Log.err("Client "+client.getClientId()+" seems to have crashed. Shutting down server.");
			try {
				server.quit();
			} catch (IOException e) {
				Log.err(e);
			}
		}
	}
	
	private Vector<ExecutionListener> executionListeners = new Vector<ExecutionListener>();
	public synchronized void addExecutionListener(ExecutionListener l) {
		executionListeners.add(l);
	}
	public synchronized void removeExecutionListener(ExecutionListener l) {
		executionListeners.remove(l);
	}

	private synchronized void notifyListenersRunnableExecuted(GridRunnable r, InterfaceToClient c) {
		for (ExecutionListener l : executionListeners) {
			l.runnableExecuted(r, c);
		}
	}
	private synchronized void notifyListenersRunnableFinished(GridRunnable r, InterfaceToClient c) {
		for (ExecutionListener l : executionListeners) {
			l.runnableFinished(r, c);
		}
	}
	private synchronized void notifyListenersRunnableCrashed(GridRunnable r, InterfaceToClient c) {
		for (ExecutionListener l : executionListeners) {
			l.runnableCrashed(r, c);
		}
	}
	
	
}
