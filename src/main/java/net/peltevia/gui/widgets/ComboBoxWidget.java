/*
 * Shows a labeled drop-down of display keys, while the setting's value is the entry at the same
 * index in a parallel values array, or the key string itself when no values are given. A selection
 * change passes that value to the listeners, but their answer is not used, so a rejected choice
 * stays selected.
 */
package net.peltevia.gui.widgets;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ComboBoxWidget extends SettingsWidget {
	
	private JComboBox component;
	private Serializable[] values;
	
	// values can be null, in this case String from keys are used
	public ComboBoxWidget(String label, String keys[], Serializable values[]) {
		component = new JComboBox(keys);
		// Keys and values pair by index, so the lengths must match; e.g. keys {"Low","High"} with
		// values {1,2} makes choosing "High" report 2.
		if (values!=null && values.length!=keys.length) {
			throw new RuntimeException("ComboBoxWidget: values and keys array must have same size.");
		}
		if (values!=null)
			this.values = values;
		else this.values = keys;

		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		p.add(new JLabel(label));
		p.add(Box.createHorizontalStrut(10));
		p.add(component);
		add(p);		
		
		component.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				valueChanged(values[component.getSelectedIndex()]);
			}
		});
	}

	@Override
	public Serializable getWidgetValue() {
		// Maps the visible selection back to its paired value by index.
		return values[component.getSelectedIndex()];
	}

	@Override
	public void setEnabled(boolean enabled) {
		component.setEnabled(enabled);		
	}

	@Override
	public void setWidgetValue(Serializable newValue) {
		// Linear search using equals over the values; when nothing matches, the current selection
		// is left as it is.
		for(int i=0;i<values.length;i++) {
			if (values[i].equals(newValue)) {
				component.setSelectedIndex(i);
				return;
			}
		}
	}
	/**
	 * Selects by display key instead of by value; for this non-editable box a key that is not in
	 * the list does not change the selection.
	 */
	public void setWidgetKey(String key) {
		component.setSelectedItem(key);
	}
}
