package net.peltevia.gui;

/**
 * Shows error messages to the user.
 */
public interface MessageBoxer {
	public void errorBox(String message);
}
