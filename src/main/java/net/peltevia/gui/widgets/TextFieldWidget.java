/*
 * Presents a labeled text field 300 pixels wide whose setting value is its text. Each insertion or
 * removal passes the whole text to the listeners, whose answer is not used, so rejected text stays
 * in the field.
 */
package net.peltevia.gui.widgets;

import java.awt.Dimension;
import java.io.Serializable;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class TextFieldWidget extends SettingsWidget{
	private JTextField component;


	public TextFieldWidget(String label) {
		this(label, "");
	}
	
	public TextFieldWidget(String label, String content) {
		// The label passed here is replaced by the content two lines down; the document listener
		// is added only afterwards, so the initial content is not reported.
		component = new JTextField(label);
		component.setPreferredSize(new Dimension(300,component.getPreferredSize().height));
		component.setText(content);
		
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		
		p.add(new JLabel(label));
		p.add(Box.createHorizontalStrut(10));
		p.add(component);

		add(p);	
		
		// A setText call, including one from setWidgetValue, reaches the listeners as a removal
		// followed by an insertion, so they may see an empty string first.
		component.getDocument().addDocumentListener(new DocumentListener() {			
			@Override
			public void removeUpdate(DocumentEvent arg0) {
				valueChanged(component.getText());
			}
			@Override
			public void insertUpdate(DocumentEvent arg0) {
				valueChanged(component.getText());		
			}
			@Override
			public void changedUpdate(DocumentEvent arg0) {
				valueChanged(component.getText());			
			}
		});
		
	}
	
	public Serializable getWidgetValue() {
		return component.getText();
	}

	@Override
	public void setEnabled(boolean enabled) {
		component.setEnabled(enabled);
	}

	@Override
	public void setWidgetValue(Serializable newValue) {
		// A value that is not a String throws ClassCastException.
		component.setText((String) newValue);
	}
}
