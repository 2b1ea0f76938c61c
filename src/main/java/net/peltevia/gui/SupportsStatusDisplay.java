package net.peltevia.gui;

import java.awt.Component;

/**
 * A workflow that offers a view of its progress, which the StatusFrame shows while it runs.
 */
public interface SupportsStatusDisplay {
	public Component getStatusDisplay();
}
