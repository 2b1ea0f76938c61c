/*
 * Holds a setting value with no visible control: the panel is hidden, get and set just read and
 * write the stored value, and enabling does nothing.
 */
package net.peltevia.gui.widgets;

import java.io.Serializable;

public class HiddenWidget extends SettingsWidget {
	private Serializable value=null;
	
	public HiddenWidget() {
		setVisible(false);
	}
	public HiddenWidget(Serializable value) {
		this();
		this.value=value;
	}
	@Override
	public Serializable getWidgetValue() {
		return value;
	}

	@Override
	public void setEnabled(boolean enabled) {
	}

	@Override
	public void setWidgetValue(Serializable newValue) {
		this.value=newValue;
	}
}
