// Stand-in for the TCP messaging library that GridClient builds on: written for this project from
// its callers, doing real TCP with Java object streams.
package net.tcp.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Connects to a TCPServer and hands every object it receives to its listeners, on a thread of its
 * own. Classes of received objects are resolved through that thread's context class loader, so a
 * jar that a listener adds there serves the objects that arrive after it.
 */
public class TCPClient implements InterfaceToServer {

	private String host;
	private int port;
	private Socket socket;
	private ObjectOutputStream out;
	private List<ClientMessageListener> messageListeners = new CopyOnWriteArrayList<ClientMessageListener>();
	private List<ClientConnectionListener> connectionListeners = new CopyOnWriteArrayList<ClientConnectionListener>();

	public TCPClient(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public void addListener(ClientMessageListener l) {
		messageListeners.add(l);
	}

	public void addListener(ClientConnectionListener l) {
		connectionListeners.add(l);
	}

	public void start() throws UnknownHostException, IOException {
		socket = new Socket(host, port);
		out = new ObjectOutputStream(socket.getOutputStream());
		out.flush();
		final InputStream in = socket.getInputStream();
		for (ClientConnectionListener l : connectionListeners)
			l.connected(this);
		new Thread("TCPClient receive") {
			public void run() {
				try {
					ObjectInputStream ois = new ObjectInputStream(in) {
						protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
							try {
								return Class.forName(desc.getName(), false, Thread.currentThread().getContextClassLoader());
							} catch (ClassNotFoundException e) {
								return super.resolveClass(desc);
							}
						}
					};
					while (true) {
						ClientMessageEvent e = new ClientMessageEvent((Serializable) ois.readObject());
						for (ClientMessageListener l : messageListeners)
							l.messageReceived(e);
					}
				} catch (IOException | ClassNotFoundException e) {
					// the connection has ended
				}
				quit();
			}
		}.start();
	}

	public synchronized void send(Serializable message) {
		try {
			out.writeObject(message);
			out.flush();
			out.reset();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void quit() {
		synchronized (this) {
			if (socket == null || socket.isClosed())
				return;
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
		for (ClientConnectionListener l : connectionListeners)
			l.disconnected(this);
	}
}
