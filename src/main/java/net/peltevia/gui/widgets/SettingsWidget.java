/*
 * Base class for setting controls: subclasses expose their value as a Serializable and send user
 * edits through valueChanged, which asks every listener and reports whether all of them accepted.
 * Several subclasses use a false result to undo the edit. Minimum and maximum sizes are pinned to
 * the preferred size.
 */
package net.peltevia.gui.widgets;

import java.awt.Dimension;
import java.io.Serializable;
import java.util.Vector;

import javax.swing.JPanel;

public abstract class SettingsWidget extends JPanel {
	private Vector<SettingsWidgetChangeListener> listeners = new Vector<SettingsWidgetChangeListener>();
	public abstract Serializable getWidgetValue();
	public abstract void setWidgetValue(Serializable newValue);

	@Override
	public abstract void setEnabled(boolean b);

	protected boolean valueChanged(Serializable newValue) {
		boolean ok = true;
		// Every listener is asked even after one rejects, so all of them see the value; with no
		// listeners the result is true.
		for(SettingsWidgetChangeListener l : listeners) {
			if (!l.valueChanged(newValue)) ok = false;
		}
		return ok;
	}
	/**
	 * Re-announces the current value to the listeners and ignores their answer.
	 */
	public void valueSilentlyChanged() {
		valueChanged(getWidgetValue());
	}

	@Override
	public Dimension getMaximumSize() {
		return getPreferredSize();
	}

	@Override
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}
	public void addWidgetChangeListener(SettingsWidgetChangeListener l) {
		listeners.add(l);
	}
	public void removeListener(SettingsWidgetChangeListener l) {
		listeners.remove(l);
	}
}
