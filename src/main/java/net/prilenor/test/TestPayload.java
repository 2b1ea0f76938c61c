/*
 * A demonstration Payload whose only real work is building two settings tabs that show seven
 * widgets of different kinds, each separated by labels and horizontal lines. The workflow, results
 * summary and validation methods all return null, and processSettings has an empty body.
 * getSettingsGUI builds fresh tab objects on every call and keeps no state between calls, so
 * nothing links the widgets it creates to the settings map that the other methods receive.
 */
package net.prilenor.test;

import java.awt.Component;
import java.io.Serializable;
import java.util.HashMap;

import net.peltevia.common.Payload;
import net.peltevia.common.Workflow;
import net.peltevia.gui.MessageBoxer;
import net.peltevia.gui.SettingsTab;
import net.peltevia.gui.widgets.CheckBoxWidget;
import net.peltevia.gui.widgets.ComboBoxWidget;
import net.peltevia.gui.widgets.MultipleFilesSelector;
import net.peltevia.gui.widgets.RadioButtonWidget;
import net.peltevia.gui.widgets.SingleFileSelector;
import net.peltevia.gui.widgets.SpinnerWidget;
import net.peltevia.gui.widgets.TextFieldWidget;
import net.peltevia.server.GridServer;

/**
 * test payload
 * 
 */
public class TestPayload implements Payload {

	public TestPayload() {}

	public Workflow getWorkflow(MessageBoxer msgBox, GridServer server) {
		return null;
	}

	public Component getResultsSummary() {
		return null;
	}

	public SettingsTab[] getSettingsGUI() {
		// Builds the first tab with text field, spinner, radio button and check box widgets, and
		// the second with the two file selectors. Each widget is registered under its own key, "1"
		// to "7".
		SettingsTab[] tabs = new SettingsTab[2];
		tabs[0] = new SettingsTab("Demo 1");
		tabs[1] = new SettingsTab("Demo 2");
		tabs[0].addLongLabel("This is a label added with SettingsTab.addLongLabel(String text). Other than ordinary JLabels, this label supports word wrap. The horizontal separator below this label was added with SettingsTab.addHorizontalLine().");
		tabs[0].addHorizontalLine();
		tabs[0].addLongLabel("A TextFieldWidget:");
		tabs[0].addSettingsWidget(new TextFieldWidget("Label Text","Default Content"),"1");
		tabs[0].addHorizontalLine();
		tabs[0].addLongLabel("A SpinnerWidget:");
		tabs[0].addSettingsWidget(new SpinnerWidget("Label Text",17.0, 0.0, 100.0,1.0),"2");
		tabs[0].addHorizontalLine();
		tabs[0].addLongLabel("A RadioButtonWidget:");
		tabs[0].addSettingsWidget(new RadioButtonWidget("Label Text",true),"3");
		tabs[0].addHorizontalLine();
		tabs[0].addLongLabel("A CheckBoxWidget:");
		tabs[0].addSettingsWidget(new CheckBoxWidget("Label Text"),"4");
		tabs[0].addHorizontalLine();
		tabs[1].addLongLabel("A SingleFileSelector:");
		tabs[1].addSettingsWidget(new SingleFileSelector("Label Text",true),"5");
		tabs[1].addHorizontalLine();
		tabs[1].addLongLabel("A MultipleFilesSelector:");
		tabs[1].addSettingsWidget(new MultipleFilesSelector("Label Text",true),"6");
		tabs[1].addHorizontalLine();
		// The combo box is added to the first tab, not the second, even though this step comes
		// after the second tab's widgets. Its choices are a single entry, and null is passed as
		// the third argument.
		tabs[0].addLongLabel("A ComboBoxWidget:");
		tabs[0].addSettingsWidget(new ComboBoxWidget("Label Text",new String[] { "An Element" }, null),"7");
		return tabs;
	}

	public void processSettings(HashMap<String, Serializable> settings, MessageBoxer msgBox) {
	}

	public String validateSettings(HashMap<String, Serializable> settings) {
		return null;
	}

}
