/*
 * Presents a labeled numeric spinner whose value is the model's number, starting as the given
 * Double. Each change is offered to the listeners, and a rejected change puts back the last
 * accepted value. When every bound is a whole number, the spinner shows no fraction part.
 */
package net.peltevia.gui.widgets;

import java.awt.Dimension;
import java.io.Serializable;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SpinnerWidget extends SettingsWidget {
	private JSpinner component;
	
	public SpinnerWidget(String label,double initialValue,double minValue, double maxValue, double step) {
		component = new JSpinner() {
			// Keeps the spinner at least 50 pixels wide.
			public Dimension getPreferredSize() {
				Dimension ps = super.getPreferredSize();
				if (ps.width<50) ps.width = 50;
				return ps;
			}
		};
		SpinnerNumberModel model=new SpinnerNumberModel();
		model.setValue(initialValue);
		model.setMaximum(maxValue);
		model.setMinimum(minValue);
		model.setStepSize(step);
		component.setModel(model);
		// integral values only: show them without a fraction part
		if ( ((int)initialValue)==initialValue && ((int)minValue)==minValue && ((int)maxValue)==maxValue && ((int)step)==step ) {
			component.setEditor(new JSpinner.NumberEditor(component,"#########0"));
		}

		component.addChangeListener(new ChangeListener() {
			// Holds the last accepted value, starting with the initial one, so a rejection has
			// something to restore.
			Object value = component.getValue();
			
			@Override
			public void stateChanged(ChangeEvent arg0) {
				if(valueChanged((Serializable) component.getValue())) {
					value = component.getValue();
				} else {
					// Restoring fires stateChanged once more, so the listeners are asked about the
					// earlier value again.
					component.setValue(value);
				}				
			}
		});
		
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		
		p.add(new JLabel(label));
		p.add(Box.createHorizontalStrut(10));
		p.add(component);
		add(p);
	}

	@Override
	public Serializable getWidgetValue() {
		return (Serializable) component.getValue();
	}

	@Override
	public void setEnabled(boolean enabled) {
		component.setEnabled(enabled);
	}

	@Override
	public void setWidgetValue(Serializable newValue) {
		// Accepts only a Double, so an Integer throws ClassCastException; the change listener then
		// offers the new value, and the listeners can reject it.
		component.setValue((Double) newValue);
	}

}
