// Stand-in for the TCP messaging library that GridServer builds on: written for this project from
// its callers, doing real TCP with Java object streams, one connection per client.
package net.tcp.server;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listens on a port, accepts clients on its own thread and hands what they send to its listeners.
 */
public class TCPServer {

	protected int port;
	private ServerSocket serverSocket;
	private int nextClientId = 1;
	private List<ClientThread> clients = new CopyOnWriteArrayList<ClientThread>();
	private List<ServerMessageListener> messageListeners = new CopyOnWriteArrayList<ServerMessageListener>();
	private List<ServerConnectionListener> connectionListeners = new CopyOnWriteArrayList<ServerConnectionListener>();

	public TCPServer(int port) {
		this.port = port;
	}

	/**
	 * Registers l for messages, connections, or both, as far as it implements each listener type.
	 */
	public void addListener(EventListener l) {
		if (l instanceof ServerMessageListener)
			messageListeners.add((ServerMessageListener) l);
		if (l instanceof ServerConnectionListener)
			connectionListeners.add((ServerConnectionListener) l);
	}

	public void start() throws SocketException, IOException {
		serverSocket = new ServerSocket(port);
		final ServerSocket listening = serverSocket;
		Thread acceptor = new Thread("TCPServer accept") {
			public void run() {
				while (!listening.isClosed()) {
					try {
						Socket socket = listening.accept();
						ClientThread client = new ClientThread(socket, nextClientId++);
						clients.add(client);
						for (ServerConnectionListener l : connectionListeners)
							l.clientConnected(client);
						client.start();
					} catch (IOException e) {
						// the listening socket was closed by quit()
					}
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public void quit() throws IOException {
		if (serverSocket != null)
			serverSocket.close();
		for (ClientThread c : clients)
			c.close();
	}

	public void sendToAll(Serializable message) throws IOException {
		for (ClientThread c : clients)
			c.send(message);
	}

	public Collection<ClientThread> getClients() {
		return new ArrayList<ClientThread>(clients);
	}

	/**
	 * One connected client: reads its objects on this thread and passes them to the listeners.
	 */
	public class ClientThread extends Thread implements InterfaceToClient {
		private Socket socket;
		private int clientId;
		private ObjectOutputStream out;

		ClientThread(Socket socket, int clientId) throws IOException {
			super("TCPServer client " + clientId);
			this.socket = socket;
			this.clientId = clientId;
			out = new ObjectOutputStream(socket.getOutputStream());
			out.flush();
		}

		public void run() {
			try {
				ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
				while (true) {
					ServerMessageEvent e = new ServerMessageEvent((Serializable) in.readObject(), this);
					for (ServerMessageListener l : messageListeners) {
						l.messageReceived(e);
						if (e.isConsumed())
							break;
					}
				}
			} catch (IOException | ClassNotFoundException e) {
				// the connection has ended
			} finally {
				close();
				if (clients.remove(this)) {
					for (ServerConnectionListener l : connectionListeners)
						l.clientDisconnected(this);
				}
			}
		}

		public int getClientId() {
			return clientId;
		}

		public synchronized void send(Serializable message) throws IOException {
			out.writeObject(message);
			out.flush();
			out.reset();
		}

		public InetAddress getInetAddress() {
			return socket.getInetAddress();
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}
}
