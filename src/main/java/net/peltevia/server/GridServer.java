package net.peltevia.server;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.Vector;

import net.peltevia.common.ClientsideRunnable;
import net.peltevia.common.GridRunnable;
import net.peltevia.common.Workflow;
import net.tcp.server.InterfaceToClient;
import net.tcp.server.TCPServer;

/**
 * Based on a TCPServer, the GridServer runs the grid. It starts up the server, waits for clients to
 * connect, sends them jar files, handles executing runnables, works on workflows and more.
 * An easy way of publicizing your GridServer is by calling startBroadcast(). This will send UDP
 * multicast packages automatically, which a client can use to determine whether a server is online on
 * another machine in the network.
 *
 */
public class GridServer extends TCPServer {
	
	private IOLockHandler ioLockHandler;
	private LogMessageHandler logHandler;
	private JARHandler jarHandler;
	private ExecutionHandler executionHandler;
	private DBHandler dbHandler;
	
	/**
	 * creates a new GridServer listening on the given port
	 * @param p port to listen on
	 * @param jarsToSend jar files to send to every client on startup
	 */
	public GridServer(int p, File jarsToSend[]) {
		super(p);
		// start DB
		if (!DB.ready()) {
			String dbFile = null;
			try {
				dbFile = File.createTempFile("db_", ".sqlite").getAbsolutePath();
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			
			log("GridServer: creating dbfile: " + dbFile);
			try {
				DB.start(dbFile);
			} catch (SQLException e) {
				err(e);
			} 
		}
		// The handlers are created after the database start attempt, and each is then registered
		// so it receives the server's events.
		dbHandler = new DBHandler();
		
		ioLockHandler = new IOLockHandler();
		logHandler = new LogMessageHandler();
		jarHandler = new JARHandler(jarsToSend, this);
		executionHandler = new ExecutionHandler(this);
		
		addListener(ioLockHandler);
		addListener(logHandler);
		addListener(jarHandler);
		addListener(executionHandler);
		addListener(dbHandler);
		
	}
	
	/**
	 * Raised by startBroadcast, and cleared by stopBroadcast.
	 */
	private volatile boolean doBroadcast = false;
	
	/**
	 * starts broadcasting the server's presence on the local network.
	 * clients can know whether there is a server in their net by listening for broadcasts.
	 * The server broadcasts on port "port+1"
	 */
	public void startBroadcast() {
		// Broadcasting runs on its own thread, so this method returns at once. The thread sends a
		// one-byte packet to the multicast group on port+1 every 100 ms, which is about 10 packets
		// per second.
		doBroadcast = true;
		new Thread(){
			@Override
			public void run(){
				try (MulticastSocket adSocket = new MulticastSocket(port+1)) {
		            InetAddress group = InetAddress.getByName("224.0.0.251");

		            DatagramPacket message =    new DatagramPacket( new byte[] { 0x01 },
		                                        0x01,
		                                        group,
		                                        port+1);
		            log("Beginning broadcast.");
		            while( doBroadcast )
		            {
		                adSocket.send( message );
		                sleep(100);
		            }
		        }
		        catch( Exception ex )
		        {
		            ex.printStackTrace();
		        }
			}	
		}.start();
	}
	
	/**
	 * stop broadcasting, if started earlier
	 */
	public void stopBroadcast() {
		// The broadcast thread sees this at its next loop check, up to 100 ms later.
		doBroadcast = false;
		log("Stopping broadcast");
	}
	
	/* (non-Javadoc)
	 * @see net.tcp.server.TCPServer#start()
	 */
	@Override
	public void start() throws SocketException, IOException {
		log("Server online.");
		super.start();
	}
	
	/**
	 * shut down the server and the connection to the clients.
	 */
	public void shutdown() {
		try {
			quit();
		} catch (IOException e) {
			err("Error shutting down server");
			err(e);
		}
	}
	
	// we have to remember all runnables we queue for Workflows
	private Workflow currentWorkflow = null;
	/**
	 * Lock object for executeAndWait(Workflow). Only one workflow runs at a time, and a second
	 * caller blocks until the first has finished.
	 */
	private final Object workflowMutex = new Object();
	
	/**
	 * execute a given workflow and wait until it is finished
	 * @param wf workflow to execute
	 */
	public void executeAndWait(Workflow wf) {
		synchronized(workflowMutex) {
			
			// Set before the started notification, so getCurrentWorkflow returns wf inside
			// workflowStarted.
			currentWorkflow = wf;
			notifyListenersWorkflowStarted(currentWorkflow);
			
			// Holds the runnables handed to the execution handler that have not yet finished or
			// crashed.
			final Vector<GridRunnable>queue = new Vector<GridRunnable>();
			
			//execution listener to deal with the workflow
			ExecutionListener wfListener = new ExecutionListener() {

				@Override
				public void willCheckForRunnablesNow() {
					// queue new Runnables as long as there are some
					GridRunnable next;
					// Pulls runnables until the workflow has none ready or a ClientsideRunnable
					// has been queued. The waiting thread checks the queue and the workflow under
					// this lock, so it never sees a runnable that has left the one and not yet
					// entered the other.
					synchronized(this) {
						while ((next=wf.getNextRunnable())!=null) {
							executionHandler.execute(next);
							queue.add(next);
							log("Queued " + next + ", queue size " + queue.size());
							if (next instanceof ClientsideRunnable) {
								// break this loop as to wait for the ClientsideRunnable,
								// ExecutionHandler will try to queue more when next() has finished
								// synchronously
								break;
							}
						}
						// tell threads waiting for this notification that we have checked
						// for runnables (that might or might not be there to grab) and are done
						notifyAll();
					}
				}

				@Override
				public void runnableFinished(GridRunnable r, InterfaceToClient client) {
					// remove finished runnables from the queue
					queue.remove(r);
					log("removing " + r + ", queue size now " + queue.size());
					
					synchronized(this) {
						notifyAll();
					}
				}
				
				@Override
				public void runnableCrashed(GridRunnable r, InterfaceToClient c) {
					// crashed runnables are removed from the queue like finished ones
					queue.remove(r);
					log("removing " + r + ", queue size now " + queue.size());
					synchronized(this) {
						notifyAll();
					}
				}
				
				
				@Override
				public void runnableExecuted(GridRunnable r, InterfaceToClient client) {}

			};
			
			// wait for the first notify
			synchronized (wfListener) {
				// start listening for finished or newly queueable jobs; the listener's notify
				// needs this lock, so it cannot come before the wait
				executionHandler.addExecutionListener(wfListener);
				try {
					wfListener.wait();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
			// continue waiting as long as there are jobs in the queue or
			// the workflow still has runnables left.
			// This is for the case we have just executed a ClientsideRunnable, at this point
			// there are new runnables ready to queue, but the "empty" queue will make the
			// loop exit. So we make sure to wait here until all runnables which have been
			// queued have also finished.
			synchronized (wfListener) {
				while ((queue.size()>0) || wf.hasRunnables()) {
					try {
						wfListener.wait();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
			}
			executionHandler.removeExecutionListener(wfListener);
			// Cleared before the finished notification, so getCurrentWorkflow returns null inside
			// workflowFinished.
			currentWorkflow = null;
			notifyListenersWorkflowFinished(wf);
		}
	}
	
	/**
	 * execute a GridRunnable asynchronously.
	 * this method returns immediately, to wait for a GridRunnable to be finished see executeAndWait
	 * @param r the runnable to be executed.
	 */
	public void execute(GridRunnable r) {
		executionHandler.execute(r);
	}
	
	/**
	 * execute a GridRunnable synchronously.
	 * this method will not return before the GridRunnable is finished.
	 * @param r the runnable to be executed.
	 */
	public void executeAndWait(GridRunnable r) {
		executionHandler.executeAndWait(r);
	}
	
	
	/**
	 * execute any number of GridRunnables asynchronously.
	 * this method returns immediately, to wait for all GridRunnables of an execute() call to be finished see executeAndWait(GridRunnable[])
	 * @param rr runnables to execute
	 */
	public void execute(GridRunnable[] rr) {
		executionHandler.execute(rr);
	}
	
	/**
	 * execute any number of GridRunnables synchronously.
	 * this method will not return before all GridRunnable of an execute() call are finished.
	 * @param rr runnables to execute
	 */
	public void executeAndWait(GridRunnable[]rr) {
		executionHandler.executeAndWait(rr);
	}
	
	/**
	 * returns the ClientsideRunnable the execution handler holds for a given client
	 * @param client the client to look up
	 */
	public ClientsideRunnable getRunnableForClient(InterfaceToClient client) {
		return executionHandler.getRunnableForClient(client);
	}
	
	/**
	 * returns the index for a given GridRunnable for kind of including in output
	 * @param r to return index for
	 * @return the index for r
	 */
	public int getIndexForRunnable(GridRunnable r) {
		return executionHandler.getIndexForRunnable(r);
	}
	
	/**
	 * To get an idea of how busy the server is.
	 * @return how many IOLocks the given client holds (issued by clients with IOLocker.getLock("somename"))
	 */
	public int getIOLockCount(TCPServer.ClientThread curClient) {
		// Returns 0 for a client that was never granted a lock.
		return ioLockHandler.getIOLockCount(curClient);
	}
	
	/**
	 * To get an idea of how busy the server is.
	 * @param client The client to check
	 * @return has this client requested and not yet received an IOLock?
	 */
	public boolean isWaitingForLock(TCPServer.ClientThread client) {
		return ioLockHandler.isWaitingForLock(client);
	}
	
	/**
	 * returns the JARHandler for this server, which sends JAR files to clients
	 * @return the JARHandler
	 */
	public JARHandler getJarHandler() {
		return jarHandler;
	}
	
	/**
	 * @return a the workflow that is currently running, null if none
	 */
	public Workflow getCurrentWorkflow() {
		return currentWorkflow;
	}
	
	/**
	 * returns the ioLockHandler for this server
	 * @return the IOLockHandler
	 */
	public IOLockHandler getIoLockHandler() {
		return ioLockHandler;
	}
	
	
	
	
	// logging delegate methods
	
	
	/**
	 * print a message to stdout in timestamped form
	 * @param msg the actual message to print
	 */
	public void out(String msg) {
		Log.out(msg);
	}
	
	/**
	 * log a message in form of a LogEvent, this is a possibly timestamped, possibly human readable
	 * message sent to every LogListener on this server and to the default stdout
	 * @param msg the actual message to log
	 */
	public void log(String msg) {
		Log.log(msg);
	}
	
	/**
	 * log an error message to stderr in timestamped form
	 * @param msg the actual error
	 */
	public void err(String msg) {
		Log.err(msg);
	}
	
	/**
	 * prints an Exceptions stacktrace as an error to stderr
	 * @param e the exception to print
	 */
	public void err(Exception e) {
		Log.err(e);
	}
	
	/**
	 * sets up a logfile into which the GridServer will write all messages printed
	 * @param f the file to which to write to
	 * @throws IOException if the given file cannot be opened for writing
	 */
	public void setLogFile(File f) throws IOException {
		Log.setLogFile(f);
	}
	
	/**
	 * Notifications iterate while holding this Vector's lock. A listener that adds or removes
	 * WorkflowListeners from inside a callback on the same thread modifies the Vector during
	 * iteration.
	 */
	private Vector<WorkflowListener> workflowListeners = new Vector<WorkflowListener>();
	
	/**
	 * adds a WorkflowListener to this GridServer
	 * @param l listener to add
	 */
	public void addWorkflowListener(WorkflowListener l) {
		workflowListeners.add(l);
		// a WorkflowListener is also registered as an ExecutionListener
		executionHandler.addExecutionListener(l);
	}
	
	/**
	 * removes a WorkflowListener from this GridServer
	 * @param l listener to remove
	 */
	public void removeWorkflowListener(WorkflowListener l) {
		workflowListeners.remove(l);
		// a WorkflowListener is also registered as an ExecutionListener
		executionHandler.removeExecutionListener(l);
	}
	
	private void notifyListenersWorkflowStarted(Workflow wf) {
		// Locks the same monitor that Vector's add and remove use, so registrations from other
		// threads wait until the loop is done.
		synchronized (workflowListeners) {
			for (WorkflowListener l : workflowListeners) {
				l.workflowStarted(wf);
			}
		}
	}
	
	private void notifyListenersWorkflowFinished(Workflow wf) {
		synchronized (workflowListeners) {
			for (WorkflowListener l : workflowListeners) {
				l.workflowFinished(wf);
			}
		}
	}
	
	
	
}
