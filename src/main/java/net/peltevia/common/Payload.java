package net.peltevia.common;

import java.awt.Component;
import java.io.Serializable;
import java.util.HashMap;

import net.peltevia.gui.MessageBoxer;
import net.peltevia.gui.SettingsTab;
import net.peltevia.server.GridServer;

/**
 * A job for the grid: its settings, how they are checked and stored, its workflow and its results.
 */
public interface Payload {
	public SettingsTab[] getSettingsGUI();

	/**
	 * @return null if the settings are fine, else the message to show
	 */
	public String validateSettings(HashMap<String, Serializable> settings);

	public void processSettings(HashMap<String, Serializable> settings, MessageBoxer msgBox);

	/**
	 * @return the workflow to run, or null for none
	 */
	public Workflow getWorkflow(MessageBoxer msgBox, GridServer server);

	/**
	 * @return a view of the results once the workflow has ended, or null for none
	 */
	public Component getResultsSummary();
}
