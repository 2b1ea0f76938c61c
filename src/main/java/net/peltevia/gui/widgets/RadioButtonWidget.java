/*
 * Wraps a labeled JRadioButton as a Boolean setting, with two additions: linked widgets are set to
 * the opposite state, and dependent components are enabled only while this one is selected. A
 * click asks the listeners first; if they accept, this widget and every linked widget are updated,
 * otherwise the click is undone. Setting the value in code does not fire the button's action
 * listener, so it updates dependents but not linked widgets.
 */
package net.peltevia.gui.widgets;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;
import java.util.Vector;

import javax.swing.JRadioButton;

public class RadioButtonWidget extends SettingsWidget{
	protected JRadioButton component;
	/**
	 * Links are recorded on both sides by linkRadioButtonWidgets, so each linked widget also flips
	 * this one.
	 */
	protected Vector<RadioButtonWidget> radioButtons = new Vector<RadioButtonWidget>();
	protected Vector<Component> dependentComponents = new Vector<Component>();
	
	
	public RadioButtonWidget(String label, boolean initialValue) {
		this.component = new JRadioButton(label);
		component.setSelected(initialValue);
		add(component);
		component.addActionListener(new ActionListener() {
			@Override
				public void actionPerformed(ActionEvent event) {
					// E.g. A selected and B not, linked: clicking B offers true, and on acceptance
					// B becomes true, enabling its dependents, while A is set to false.
					boolean ok = valueChanged(component.isSelected());
					System.out.println(2);
					if (ok){
						System.out.println(3);
						// Goes through setWidgetValue rather than the button alone, so the
						// dependent components follow the new state.
						setWidgetValue(component.isSelected());	
						for(RadioButtonWidget w: radioButtons){
							w.setWidgetValue(!component.isSelected());
						}
					}else{
						// On rejection the state Swing just applied is inverted back.
						setWidgetValue(!component.isSelected());
					}
				}
		});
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
		System.out.println(newValue);
		// The cast comes first, so a non-Boolean throws, while null returns without changing
		// anything.
		Boolean b = (Boolean)newValue;
		if(b == null) return;
		if (b){
			for(Component c: dependentComponents)c.setEnabled(true);
		}else{
			for(Component c: dependentComponents)c.setEnabled(false);
		}
		// Setting the selection in code does not fire actionPerformed, so the linked widgets are
		// not updated and the call does not recurse.
		component.setSelected(b);
	}
	public void linkRadioButtonWidgets(RadioButtonWidget other){
		
		// Calling this twice for the same pair adds duplicate entries, which only makes the linked
		// widget get set twice.
		this.addLinkedRadioButtonWidget(other);
		other.addLinkedRadioButtonWidget(this);
	}
	protected void addLinkedRadioButtonWidget(RadioButtonWidget other){
		radioButtons.add(other);
	}
	public void addDependentComponents(Component... cc){
		for(Component c: cc){
			this.dependentComponents.add(c);
			// Each added component immediately matches the current selection.
			c.setEnabled(component.isSelected());
		}
	}
}
