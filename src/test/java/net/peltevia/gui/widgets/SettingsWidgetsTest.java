/*
 * Drives the settings widgets directly, clicking their first child button or setting values, and
 * checks refused changes, linked radio buttons that toggle their dependents, and combo boxes that
 * map shown keys to values.
 */
package net.peltevia.gui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.AbstractButton;
import javax.swing.JPanel;

import org.junit.Test;

/**
 * A change listener can refuse what the user picks; the widgets then go back to their value.
 */
public class SettingsWidgetsTest {

	@Test
	public void refusedChangesAreUndone() {
		CheckBoxWidget check = new CheckBoxWidget("check");
		// The listener refuses every change, so the click is undone and the box stays unchecked.
		check.addWidgetChangeListener(v -> false);
		((AbstractButton) check.getComponent(0)).doClick();
		assertEquals(false, check.getWidgetValue());

		SpinnerWidget spinner = new SpinnerWidget("folds", 3, 1, 100, 1);
		spinner.addWidgetChangeListener(v -> (Double) v <= 10);
		spinner.setWidgetValue(7.0);
		// 7 passes the listener's limit of 10; 12 is refused and the spinner keeps 7.
		spinner.setWidgetValue(12.0);
		assertEquals(7.0, spinner.getWidgetValue());
	}

	@Test
	public void linkedRadioButtonsEnableOnlyTheSelectedOnesDependents() {
		RadioButtonWidget cross = new RadioButtonWidget("Crossvalidation", true);
		RadioButtonWidget simple = new RadioButtonWidget("Simple Validation", false);
		JPanel folds = new JPanel(), testFiles = new JPanel();
		cross.addDependentComponents(folds);
		simple.addDependentComponents(testFiles);
		cross.linkRadioButtonWidgets(simple);
		// Linking applies the current selection at once: Crossvalidation starts selected, so only
		// its dependent is enabled.
		assertTrue(folds.isEnabled());
		assertFalse(testFiles.isEnabled());

		((AbstractButton) simple.getComponent(0)).doClick();
		assertEquals(true, simple.getWidgetValue());
		assertEquals(false, cross.getWidgetValue());
		assertFalse(folds.isEnabled());
		assertTrue(testFiles.isEnabled());

		cross.addWidgetChangeListener(v -> false);
		((AbstractButton) cross.getComponent(0)).doClick();
		// The refused click leaves both buttons as they were, with simple still selected.
		assertEquals(false, cross.getWidgetValue());
		assertEquals(true, simple.getWidgetValue());
	}

	@Test
	public void comboBoxReportsTheValueOfTheShownKey() {
		ComboBoxWidget combo = new ComboBoxWidget("Filter Type:", new String[] { "Normalize", "Standardize", "No Filter" }, new Integer[] { 0, 1, 2 });
		// The value is the one at the key's position, here 2.
		combo.setWidgetKey("No Filter");
		assertEquals(2, combo.getWidgetValue());
		combo.setWidgetValue(1);
		assertEquals(1, combo.getWidgetValue());
		try {
			// Keys and values must have equal length; this mismatch must throw, and returning from
			// the catch passes.
			new ComboBoxWidget("bad", new String[] { "a" }, new Integer[] { 0, 1 });
		} catch (RuntimeException e) {
			return;
		}
		throw new AssertionError("keys and values of different length accepted");
	}
}
