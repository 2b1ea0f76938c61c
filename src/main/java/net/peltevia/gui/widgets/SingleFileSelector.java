/*
 * Shows a chosen path in a read-only text field beside a button that opens an open or a save file
 * dialog, depending on a constructor flag. The setting's value is a File built from that text, or
 * null while it is empty. A chosen file is offered to the listeners, and the text changes only if
 * all of them accept it. The selection mode is read each time the button is clicked, so
 * setFileSelectionMode affects the next dialog.
 */
package net.peltevia.gui.widgets;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.Serializable;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class SingleFileSelector extends SettingsWidget {
	protected JTextField component;
	protected JButton selectButton;
	/**
	 * True shows the open dialog, false the save dialog.
	 */
	protected boolean openOrSaveDialog;
	/**
	 * The default 0 matches JFileChooser.FILES_ONLY.
	 */
	private int fileSelectionMode;

	public SingleFileSelector(String label, boolean useOpenDialog) {
		this(label, null, useOpenDialog);
	}
	public SingleFileSelector(String label, String defaultPath, boolean useOpenDialog) {
		
		openOrSaveDialog = useOpenDialog;
	
		component = new JTextField();
		// Read-only, so the text changes only through the chooser, the default path or
		// setWidgetValue, and typing cannot bypass the listeners.
		component.setEditable(false);
		// fixed preferred width, so a long path does not widen the view
		component.setPreferredSize(new Dimension(200,component.getPreferredSize().height));
		if(defaultPath!=null){
			// The default path is shown without being offered to the listeners.
			component.setText(defaultPath);
		}

		final JPanel thisPanel = this;
		selectButton = new JButton("Choose...");
		selectButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser fc = new JFileChooser();
				fc.setFileSelectionMode(fileSelectionMode);
				int returnVal = -1;
				if (openOrSaveDialog) {
					returnVal = fc.showOpenDialog(thisPanel);	
				} else {
					returnVal = fc.showSaveDialog(thisPanel);
				}
				if (returnVal == JFileChooser.APPROVE_OPTION) {	                
					File f = fc.getSelectedFile();
					if(valueChanged(f)) {
						component.setText(f.getAbsolutePath());
					}
				}
			}
		});
		
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		
		p.add(new JLabel(label));
		p.add(Box.createHorizontalStrut(10));
		p.add(component);
		p.add(selectButton);
		add(p);
		
	} 
	
	@Override
	public Serializable getWidgetValue() {
		// Empty text yields null rather than a File for the empty path.
		if (component.getText().equals("")) return null;
		
		return new File(component.getText());
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Only the button is disabled, since the text field is already read-only.
		selectButton.setEnabled(enabled);
	}

	@Override
	public void setWidgetValue(Serializable newValue) {
		// Null is ignored and keeps the current path, so this method cannot clear the field; the
		// listeners are not asked either way.
		if (newValue == null) return;

		File f=(File)newValue;
		// The absolute form is shown, so a relative File is displayed resolved against the working
		// directory.
		component.setText(f.getAbsolutePath());
	}
	public void setWidgetButtonLabel(String label) {
		selectButton.setText(label);
	}

	/**
	 * Sets the file-selection mode. This can be one of JFileChooser.FILES_ONLY,JFileChooser.DIRECTORIES_ONLY, or JFileChooser.FILES_AND_DIRECTORIES. 
	 * The default is JFileChooser.FILES_ONLY.
	 * @param fileSelectionMode
	 */
	public void setFileSelectionMode(int fileSelectionMode)
	{
		this.fileSelectionMode = fileSelectionMode;
	}
}
