/*
 * Wraps a labeled JCheckBox as a setting whose value is a Boolean. A click reports the new state
 * to the listeners, and if any listener rejects it the box is flipped back.
 */
package net.peltevia.gui.widgets;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;

import javax.swing.JCheckBox;

public class CheckBoxWidget extends SettingsWidget {
	private JCheckBox component;
	
	public CheckBoxWidget(String label) {
		this(label,false);
	}
	public CheckBoxWidget(String label, boolean initialValue) {
		this.component = new JCheckBox(label);
		component.setSelected(initialValue);
		add(component);
		component.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					// Swing has already toggled the box when this runs, so isSelected is the new
					// state; e.g. unchecked, click, true is offered, a listener returns false, and
					// the next line restores false.
					boolean ok = valueChanged(component.isSelected());
					if (!ok) {
						component.setSelected(!component.isSelected());
					}
				}});
	}
	@Override
	public Serializable getWidgetValue() {
		return component.isSelected();
	}
	@Override
	public void setEnabled(boolean enabled) {
		component.setEnabled(enabled);
	}
	@Override
	public void setWidgetValue(Serializable newValue) {
		// A null value means unchecked; anything other than a Boolean throws ClassCastException at
		// the cast.
		if (newValue == null) {
			component.setSelected(false);
			return;
		}
		boolean selected = (Boolean) newValue;
		component.setSelected(selected);
	}
}
