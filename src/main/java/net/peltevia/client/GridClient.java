/*
 * Connects a worker to the grid server and attaches the client-side handlers to that one
 * connection. Construction registers each handler as a listener, calls the doBeforeConnect hook,
 * points Logger at this client and starts it. Once connected, a separate thread loads the server's
 * jars and then begins requesting runnables. The remaining methods delegate to the IO lock
 * handler, Logger and DBHandler.
 */
package net.peltevia.client;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;

import net.tcp.client.ClientConnectionListener;
import net.tcp.client.ClientMessageEvent;
import net.tcp.client.ClientMessageListener;
import net.tcp.client.InterfaceToServer;
import net.tcp.client.TCPClient;

public class GridClient extends TCPClient {

	private ExecutionHandler executionHandler = new ExecutionHandler(this);
	private JarHandler jarHandler = new JarHandler(this);
	private IOLockHandler ioLockHandler = new IOLockHandler(this);
	private DBHandler dbHandler = new DBHandler(this);

	public static GridClient seek(int seekPort) {
		String ip = null;
		try (MulticastSocket s = new MulticastSocket(seekPort)) {
			InetAddress group = InetAddress.getByName("224.0.0.251");
			s.joinGroup(group);
			byte[] buf = new byte[1024]; // make a buffer for the incoming packet to be put into
			DatagramPacket pack = new DatagramPacket(buf, buf.length);
			s.receive(pack);
			ip = pack.getAddress().getHostAddress();
			System.out.println("Server is " + ip + ":" + (seekPort-1));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new GridClient(ip, seekPort-1);
	}

	public GridClient(String host, int port) {
		super(host, port);

		addListener(executionHandler);
		addListener(jarHandler);
		addListener(ioLockHandler);
		addListener(dbHandler);

		this.addListener(new ClientConnectionListener() {
			@Override
			public void connected(InterfaceToServer client) {
				// requestJars polls until EOJARS arrives, so the work runs on its own thread, and
				// runnables are only requested after jars are loaded.
				new Thread() {
					public void run() {
						jarHandler.requestJars();
						executionHandler.startRequestingRunnables();
					}
				}.start();
			}

			@Override
			public void disconnected(InterfaceToServer client) {

			}

		});

		this.addListener(new ClientMessageListener() {

			@Override
			public void messageReceived(ClientMessageEvent e) {
				System.out.println("C-IN: " + e.getMessage());
			}

		});

		// Runs inside this constructor, so a subclass override sees its own fields not yet
		// initialised.
		doBeforeConnect();

		try {
			Logger.setClient(this);
			start();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected void doBeforeConnect() {

	}

	public void runWithIOLock(Runnable runnable) {
		ioLockHandler.runWithIOLock(runnable);
	}

	public String requestIOLock() {
		return ioLockHandler.requestIOLock();
	}

	public void revokeIOLock(String ioLock) {
		ioLockHandler.revokeIOLock(ioLock);
	}


	public void err(Exception e) {
		Logger.err(e);
	}

	public void err(String string) {
		Logger.err(string);
	}

	public void log(String string) {
		Logger.log(string);
	}

	public void out(String s) {
		Logger.out(s);
	}

	public DBHandler getDBHandler() {
		return dbHandler;
	}
	
}
