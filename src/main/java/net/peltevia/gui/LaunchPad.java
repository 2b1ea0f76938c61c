/*
 * Starts a grid process from the command-line arguments: a server whose payload class is created
 * by reflection, a client connecting to a given host and port, or a client that seeks the server.
 * For a server it creates the GridServer and its StatusFrame, starts the broadcast and opens the
 * payload's settings window. That window's Run button gathers every widget value, has the payload
 * validate and process them, runs the payload's workflow on a new thread and, once it ends, shows
 * the results summary.
 */
package net.peltevia.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import net.peltevia.client.GridClient;
import net.peltevia.common.Payload;
import net.peltevia.common.Workflow;
import net.peltevia.gui.status.StatusFrame;
import net.peltevia.gui.widgets.SettingsWidget;
import net.peltevia.server.GridServer;

/**
 * Starts the grid: a server with a payload and its settings window, or a client.
 */
public class LaunchPad {

	public static void main(String[] args) {
		try {
			if (args.length >= 3 && args[0].equals("server")) {
				// Every argument after the port names a jar; with five arguments the jars are
				// args[3] and args[4], and with three the array is empty.
				File[] jars = new File[args.length - 3];
				for (int i = 0; i < jars.length; i++)
					jars[i] = new File(args[i + 3]);
				// Only failures to find or construct the payload class are caught below; they
				// print a message and then the usage text.
				startServer((Payload) Class.forName(args[1]).getDeclaredConstructor().newInstance(), Integer.parseInt(args[2]), jars);
				return;
			} else if (args.length == 3 && args[0].equals("client")) {
				new GridClient(args[1], Integer.parseInt(args[2]));
				return;
			} else if (args.length == 2 && args[0].equals("client")) {
				// The given port is raised by one before seeking, so "client 5000" seeks on 5001.
				GridClient.seek(Integer.parseInt(args[1]) + 1);
				return;
			}
		} catch (ReflectiveOperationException e) {
			System.out.println("Cannot create payload " + args[1] + ": " + e);
		}
		System.out.println("usage: server <payload class> <port> [jar ...]");
		System.out.println("       client <host> <port>");
		System.out.println("       client <port>   (finds the server by its broadcast on port+1)");
	}

	private static void startServer(Payload payload, int port, File[] jars) {
		GridServer server = new GridServer(port, jars);
		StatusFrame statusFrame = new StatusFrame(server);
		statusFrame.setVisible(true);
		server.startBroadcast();
		showSettings(payload, server, statusFrame);
	}

	/**
	 * Shows the payload's settings tabs with a Run button, which checks the settings, stores them
	 * and runs the payload's workflow on the server.
	 */
	static JFrame showSettings(final Payload payload, final GridServer server, final StatusFrame statusFrame) {
		final SettingsTab[] tabs = payload.getSettingsGUI();
		JTabbedPane tabbedPane = new JTabbedPane();
		for (SettingsTab tab : tabs)
			tabbedPane.addTab(tab.getTitle(), tab);
		JButton runButton = new JButton("Run");
		runButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				HashMap<String, Serializable> settings = new HashMap<String, Serializable>();
				// Values from all tabs go into one map, so a key used on two tabs keeps the later
				// tab's value.
				for (SettingsTab tab : tabs)
					for (Map.Entry<String, SettingsWidget> w : tab.getSettingsWidgets().entrySet())
						settings.put(w.getKey(), w.getValue().getWidgetValue());
				String message = payload.validateSettings(settings);
				if (message != null) {
					statusFrame.errorBox(message);
					return;
				}
				payload.processSettings(settings, statusFrame);
				final Workflow wf = payload.getWorkflow(statusFrame, server);
				if (wf == null)
					return;
				// executeAndWait blocks until the workflow ends, so it runs off the event thread,
				// and the summary is built back on that thread through invokeLater.
				new Thread() {
					public void run() {
						server.executeAndWait(wf);
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								Component summary = payload.getResultsSummary();
								if (summary != null)
									show("Results", summary);
							}
						});
					}
				}.start();
			}
		});
		JFrame settingsFrame = show(payload.getClass().getSimpleName() + " settings", tabbedPane);
		// The frame was packed before the button was added, so it is packed again to fit it.
		settingsFrame.add(runButton, BorderLayout.SOUTH);
		settingsFrame.pack();
		return settingsFrame;
	}

	private static JFrame show(String title, Component content) {
		JFrame frame = new JFrame(title);
		frame.add(content, BorderLayout.CENTER);
		frame.pack();
		frame.setVisible(true);
		return frame;
	}
}
