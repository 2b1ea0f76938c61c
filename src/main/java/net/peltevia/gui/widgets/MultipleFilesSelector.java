/*
 * Lets the user build a list of files, shown under a label with an add button and an optional
 * remove button; the setting's value is a File array holding the list in display order. The add
 * button opens a multi-select chooser and offers each chosen file to the listeners on its own,
 * adding only the accepted ones in absolute form. Removing entries and setWidgetValue change the
 * list without asking the listeners.
 */
package net.peltevia.gui.widgets;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.Serializable;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class MultipleFilesSelector extends SettingsWidget {
	JList component = new JList();
	/**
	 * The model holds only File objects; getWidgetValue casts every entry back to File.
	 */
	DefaultListModel list = new DefaultListModel();
	private JButton deleteFilesButton;
	private JButton addFilesButton;

	public MultipleFilesSelector(String label, boolean hasDeleteButton) {
		component.setModel(list);
		component.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		final JPanel thisPanel = this;
		
		addFilesButton = new JButton("Add files");
		addFilesButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser fc = new JFileChooser();
				fc.setMultiSelectionEnabled(true);
				int returnVal = fc.showOpenDialog(thisPanel);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					File[] ff = fc.getSelectedFiles();
					for(File f : ff) {
						// Each file is checked separately, so if three are chosen and one is
						// rejected the other two are still added; listeners see the file as
						// chosen, while addFile stores its absolute form.
						boolean ok=valueChanged(f);
						if (ok) addFile(f);
					}
				}
			}
		});
		deleteFilesButton = new JButton("Remove selected");
		deleteFilesButton.setVisible(hasDeleteButton);
		// Deletions are not reported through valueChanged, so listeners are not asked about them.
		deleteFilesButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				int[] indices = component.getSelectedIndices();
				
				//we delete from last to first, otherwise the indices
				//would change immediately after removing first file
				for (int i=indices.length-1; i>=0; i--) {
					// E.g. with indices {1, 3} selected, index 3 goes first, so index 1 still
					// names the same entry.
					list.remove(indices[i]);
				}
			}
		});
		
		JScrollPane componentSP = new JScrollPane(component);
		// Preferred and maximum sizes are equal, so the vertical BoxLayout keeps the list at 400
		// by 100 instead of stretching it.
		componentSP.setPreferredSize(new Dimension(400,100));
		componentSP.setMaximumSize(new Dimension(400,100));
		
		JPanel p = new JPanel();
		// Alignment 0 left-aligns the button row with the label and list in the vertical box.
		JPanel q = new JPanel(); q.setAlignmentX(0);
		p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));		
		q.setLayout(new BoxLayout(q, BoxLayout.LINE_AXIS));
		
		JLabel l = new JLabel(label);		
		l.setAlignmentX(0);
		p.add(new JLabel(label));
		p.add(Box.createHorizontalStrut(10));
		componentSP.setAlignmentX(0);
		p.add(componentSP);
		q.add(addFilesButton);
		q.add(deleteFilesButton);
		p.add(q);
		add(p);
	}

	@Override
	public Serializable getWidgetValue() {
		// Builds a new array on each call; an empty list gives a zero-length array.
		File[] r = new File[list.size()];
		for(int i=0;i<list.size();i++) {
			r[i]=(File)list.get(i);
		}
		return r;
	}

	@Override
	public void setEnabled(boolean enabled) {
		component.setEnabled(enabled);
		addFilesButton.setEnabled(enabled);
		deleteFilesButton.setEnabled(enabled);
	}

	@Override
	public void setWidgetValue(Serializable newValue) {
		// Replaces the whole list; the value must be a File array, and entries are stored as
		// given, without the absolute-path step that addFile applies.
		list.removeAllElements();
		File[] files = (File[]) newValue;
		
		for (File f : files) {
			list.addElement(f);
		}
	}

	public void setWidgetAddFileButtonLabel(String addButtonLabel) {
		addFilesButton.setText(addButtonLabel);
	}
	public void addFile(File f) {
		list.addElement(f.getAbsoluteFile());
	}

}
