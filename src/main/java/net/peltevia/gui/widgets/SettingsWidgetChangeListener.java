package net.peltevia.gui.widgets;

import java.io.Serializable;

/**
 * Consulted on user changes. Several widgets undo a change when this returns false.
 */
public interface SettingsWidgetChangeListener {
	//return false, if value shouldn't be accepted, true otherwise
	public boolean valueChanged(Serializable newValue);

}
