package net.peltevia.gui;

import java.awt.Dimension;
import java.util.LinkedHashMap;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;

import net.peltevia.gui.widgets.SettingsWidget;

/**
 * One titled page of a payload's settings: texts, lines and widgets, each widget under its key.
 */
public class SettingsTab extends JPanel {

	private String title;
	private LinkedHashMap<String, SettingsWidget> widgets = new LinkedHashMap<String, SettingsWidget>();

	public SettingsTab(String title) {
		this.title = title;
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Adds a text whose lines wrap at word boundaries.
	 */
	public void addLongLabel(String text) {
		JTextArea label = new JTextArea(text, 0, 50);
		label.setLineWrap(true);
		label.setWrapStyleWord(true);
		label.setEditable(false);
		label.setOpaque(false);
		label.setFont(getFont());
		label.setAlignmentX(LEFT_ALIGNMENT);
		// sized once at its column width, so that its preferred height counts the wrapped lines
		label.setSize(label.getPreferredSize().width, Short.MAX_VALUE);
		label.setMaximumSize(label.getPreferredSize());
		add(label);
	}

	public void addHorizontalLine() {
		JSeparator line = new JSeparator();
		line.setMaximumSize(new Dimension(Integer.MAX_VALUE, 1));
		line.setAlignmentX(LEFT_ALIGNMENT);
		add(line);
	}

	public void addSettingsWidget(SettingsWidget widget, String key) {
		widget.setAlignmentX(LEFT_ALIGNMENT);
		widgets.put(key, widget);
		add(widget);
	}

	/**
	 * @return the widgets of this tab under their keys, in the order they were added
	 */
	public LinkedHashMap<String, SettingsWidget> getSettingsWidgets() {
		return widgets;
	}
}
