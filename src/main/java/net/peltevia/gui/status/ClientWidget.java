/*
 * Shows one client as a stack of labels (title, IO-lock count, current runnable) filled from the
 * server by updateData, which also sets the state of a companion ClientDot. The dot is a separate
 * component that the parent container adds and removes together with the widget, so the parent's
 * layout can place it. Hovering over the widget or its dot selects that client's tab in the log
 * pane.
 */
package net.peltevia.gui.status;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.peltevia.common.ClientsideRunnable;
import net.peltevia.server.GridServer;
import net.tcp.server.TCPServer;

public class ClientWidget extends JPanel {

	public ClientDot dot;
	
	public JLabel title = new JLabel();
	public JLabel ioLocksLabel = new JLabel();
	public JLabel runnableLabel = new JLabel();
	public GridServer server;
	public TCPServer.ClientThread client;

	public ClientWidget(Container parent, TCPServer.ClientThread client,
			GridServer server, LogPane logPane) {
		this(parent);
		this.client = client;
		this.server = server;
		setOpaque(false);
		// Runs after this(parent), so the dot already exists, and it replaces the placeholder
		// title.
		updateData();
		
		MouseListener mouseListener = new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				logPane.select(client);
			}
		};
		addMouseListener(mouseListener);
		dot.addMouseListener(mouseListener);
	}

	public void updateData() {
		String hostname = client.getInetAddress().getCanonicalHostName();
		// Removes that suffix from the resolved host name wherever it occurs.
		hostname = hostname.replace(".pool.example", "");
		title.setText("#" + client.getClientId() + " " + hostname + " ("
				+ client.getInetAddress().getHostAddress() + ")");

		// Holding any IO lock wins over waiting for one, which wins over having a runnable; a
		// client with 2 locks and a runnable shows as has-lock.
		int ioLocks = server.getIOLockCount(client);
		if (ioLocks > 0) {
			dot.state = ClientDot.STATE_HAS_LOCK;
		} else if (server.isWaitingForLock(client)) {
			dot.state = ClientDot.STATE_WAIT_LOCK;
		} else if (server.getRunnableForClient(client) != null) {
			dot.state = ClientDot.STATE_PROCESSING;
		} else {
			dot.state = ClientDot.STATE_IDLE;
		}
		if (ioLocks > 0) {
			ioLocksLabel.setVisible(true);
			ioLocksLabel.setText("IO-Locks: " + ioLocks);
		} else {
			ioLocksLabel.setVisible(false);
		}
		ClientsideRunnable r = server.getRunnableForClient(client);
		if (r != null) {
			runnableLabel.setVisible(true);
			runnableLabel.setText("Runnable #"
					+ server.getIndexForRunnable(r) + " '" + r + "'");
		} else {
			runnableLabel.setVisible(false);
		}
	}

	/**
	 * The parent must be the container the widget is later added to, because the listener that
	 * adds the dot is registered on it here, before that add happens.
	 */
	public ClientWidget(Container parent) {
		dot = new ClientDot();
		final Component thisComponent = this;
		// "synchronize" with dot
		parent.addContainerListener(new ContainerAdapter() {
			@Override
			public void componentAdded(ContainerEvent e) {
				if (e.getChild() == thisComponent) {
					e.getContainer().add(dot);
				}
			}

			@Override
			public void componentRemoved(ContainerEvent e) {
				if (e.getChild() == thisComponent) {
					e.getContainer().remove(dot);
					// Once the widget has been removed the listener unregisters itself, so adding
					// this widget again no longer brings the dot along.
					e.getContainer().removeContainerListener(this);
				}
			}

		});

		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		title.setText("test");
		title.setFont(new Font("SansSerif", Font.BOLD, 11));
		add(title);
		ioLocksLabel.setFont(new Font("SansSerif", Font.PLAIN, 11));
		add(ioLocksLabel);
		runnableLabel.setFont(new Font("SansSerif", Font.PLAIN, 11));
		add(runnableLabel);
	}
}
