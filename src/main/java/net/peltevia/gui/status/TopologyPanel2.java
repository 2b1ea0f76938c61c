/*
 * Shows a server dot and one ClientWidget per connected client on a background panel, placed by
 * CircleLayout. With a server, a connection listener adds and removes client widgets as clients
 * come and go, and the constructor also adds the clients already connected. A background thread
 * calls updateData on every ClientWidget about ten times a second, then queues a relayout and
 * repaint on the Swing event thread. Without a server, thirty ClientWidget built from this panel
 * alone are added instead. The widgets map, locked on itself, ties each client thread to its
 * widget so that a disconnect can find the component to remove.
 */
package net.peltevia.gui.status;

import java.awt.Component;
import java.util.HashMap;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.peltevia.server.GridServer;
import net.tcp.server.InterfaceToClient;
import net.tcp.server.ServerConnectionListener;
import net.tcp.server.TCPServer;

public class TopologyPanel2 extends JPanel {
	/**
	 * Written only by addClient and removeClient, which both synchronize on this map so listener
	 * callbacks and the constructor's loop cannot interleave.
	 */
	private HashMap<TCPServer.ClientThread, ClientWidget> widgets = new HashMap<TCPServer.ClientThread, ClientWidget>();
	private LogPane logPane;
	public TopologyPanel2(GridServer server, LogPane logPane) {
		this.logPane = logPane;
		setLayout(new CircleLayout());
		// Queued rather than run here, so the first layout and repaint happen on the Swing event
		// thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
		        doLayout();
		        repaint();
			}
		});
		add(new BackgroundPanel());
		add(new ServerDot(server, logPane));
		// The listener is registered before the loop over getClients, so a client that connects in
		// between may be reported twice; addClient's check keeps one widget.
		if (server != null) {
			server.addListener(new ServerConnectionListener() {
				
				@Override
				public void clientDisconnected(InterfaceToClient client) {
					removeClient(client);
				}
				
				@Override
				public void clientConnected(InterfaceToClient client) {
					addClient(client, server);
				}
			});
	
			// periodically refreshes the client widgets and relayouts the panel
			Thread t = new Thread() {
				public void run() {
					// No exit condition: an interrupt only prints a stack trace and the loop
					// carries on.
					while(true) {
					for(Component c : getComponents()) {
						if (c instanceof ClientWidget)
							((ClientWidget)c).updateData();
					}
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
				        doLayout();
				        repaint();
						}
					});
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				}
			};
			t.start();
		} else { 
		for(int i=0;i<30;i++) {
			add(new ClientWidget(this));
		}}
		if (server != null) {
			for(InterfaceToClient client : server.getClients()) {
				addClient(client, server);
			}
		}
	}

	private void addClient(InterfaceToClient client, GridServer server) {
		synchronized (widgets) {
			// A client seen by both the listener and the constructor's loop gets one widget.
			if (widgets.containsKey(client))
				return;
			// Every client passed in must be a TCPServer.ClientThread; any other type throws
			// ClassCastException here before the map or panel changes.
			ClientWidget cw = new ClientWidget(this, (TCPServer.ClientThread)client, server, logPane);
			widgets.put((TCPServer.ClientThread)client, cw);
			add(cw);
			// validate, not only doLayout, so the newly added component is laid out before the
			// repaint.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
			        validate();
			        repaint();
				}
			});
		}
		
	}

	private void removeClient(InterfaceToClient client) {
		synchronized (widgets) {
			System.out.println("111 "+client);
			// Returns null when the client never got a widget.
			ClientWidget temp = widgets.remove(client);
			System.out.println(temp);
			remove(temp);

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
			        doLayout();
			        repaint();
				}
			});
		}
		
	}

}
