/*
 * Opens the settings and status windows for a payload against a real server, with error boxes
 * collected into a list instead of shown. open must run first in each test; close disposes every
 * frame and shuts the server down afterwards. Components are found by type through a depth-first
 * search, and Run is pressed on the event thread.
 */
package net.peltevia.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.peltevia.client.ClientProcess;
import net.peltevia.common.Payload;
import net.peltevia.gui.status.ClientWidget;
import net.peltevia.gui.status.StatusFrame;
import net.peltevia.gui.status.TopologyPanel2;
import net.peltevia.gui.widgets.SettingsWidget;
import net.peltevia.server.DB;
import net.peltevia.server.GridServer;
import net.prilenor.adranking.ADRankingPayload;
import net.prilenor.test.TestPayload;
import testdata.NiftiVolumes;

/**
 * The server's windows as `server <payload class> <port>` shows them, without its broadcast.
 */
public class LaunchPadTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Synchronized because errorBox runs on the event thread while the test thread reads the list.
	 */
	private List<String> errors = Collections.synchronizedList(new ArrayList<String>());
	private GridServer server;
	private int port;
	private JFrame settings;
	private StatusFrame statusFrame;

	private JTabbedPane open(Payload payload) throws Exception {
		port = ClientProcess.freePort();
		server = new GridServer(port, new File[0]);
		// Clears stored options so that output_path starts empty.
		DB.deleteAllOptions();
		statusFrame = new StatusFrame(server) {
			public void errorBox(String message) {
				errors.add(message);
			}
		};
		statusFrame.setVisible(true);
		settings = LaunchPad.showSettings(payload, server, statusFrame);
		return find(settings, JTabbedPane.class);
	}

	@After
	public void close() {
		for (Frame f : Frame.getFrames())
			f.dispose();
		server.shutdown();
	}

	@Test
	public void testPayloadShowsItsDemoTabsAndRunsWithoutWorkflow() throws Exception {
		JTabbedPane tabs = open(new TestPayload());
		assertArrayEquals(new String[] { "Demo 1", "Demo 2" }, titles(tabs));
		assertEquals(5, ((SettingsTab) tabs.getComponentAt(0)).getSettingsWidgets().size());
		assertEquals(2, ((SettingsTab) tabs.getComponentAt(1)).getSettingsWidgets().size());
		clickRun();
		// Run on the test payload must raise no error box, though the server is never started.
		assertEquals(List.of(), errors);

		// the topology laid out while it has no width, as when the status display takes it all
		TopologyPanel2 topology = find(statusFrame, TopologyPanel2.class);
		// invokeAndWait rethrows anything the layout throws, so laying out at zero width must
		// simply not fail.
		SwingUtilities.invokeAndWait(() -> {
			topology.setSize(0, topology.getHeight());
			topology.doLayout();
		});
	}

	@Test(timeout = 180000)
	public void adRankingRunChecksStoresRunsAndShowsTheResults() throws Exception {
		JTabbedPane tabs = open(new ADRankingPayload());
		assertArrayEquals(new String[] { "Parameters", "Training Data", "Test Data", "Classifier" }, titles(tabs));
		clickRun();
		// Run without an output path is refused with one error, and nothing is stored under
		// output_path.
		assertEquals(List.of("Please specify working directory"), errors);
		assertEquals(0, DB.getStringValues("output_path").length);

		File[][] nifti = NiftiVolumes.write(tmp.newFolder("in"), 8, 0);
		HashMap<String, Serializable> values = new HashMap<String, Serializable>();
		values.put("output_path", tmp.newFolder("out").getPath());
		values.put("class1", "ad");
		values.put("class2", "hc");
		// Numbers go in as Double, the type spinner widgets hold.
		values.put("bin_size", 4096.0);
		values.put("trainfiles_class_1", nifti[0]);
		values.put("trainfiles_class_2", nifti[1]);
		values.put("num_folds", 2.0);
		// Sets each value on whichever tab has a widget with that key.
		for (int i = 0; i < tabs.getTabCount(); i++)
			for (Map.Entry<String, SettingsWidget> w : ((SettingsTab) tabs.getComponentAt(i)).getSettingsWidgets().entrySet())
				if (values.containsKey(w.getKey()))
					w.getValue().setWidgetValue(values.get(w.getKey()));
		server.start();
		Process client = ClientProcess.start(port, tmp.newFile());
		try {
			clickRun();
			JFrame results = null;
			// Polls every 200 ms for a visible Results window; the test timeout bounds the wait.
			while (results == null) {
				Thread.sleep(200);
				for (Frame f : Frame.getFrames())
					if (f.isVisible() && f.getTitle().equals("Results"))
						results = (JFrame) f;
			}
			assertEquals(6, find(results, JTabbedPane.class).getTabCount());
			// Still only the earlier error, so the full run added none.
			assertEquals(1, errors.size());
			// the client, idle again, shows no runnable
			ClientWidget widget = find(statusFrame, ClientWidget.class);
			// Gives the widget up to 50 * 100 ms to hide its runnable label once the client is
			// idle.
			for (int i = 0; i < 50 && widget.runnableLabel.isVisible(); i++)
				Thread.sleep(100);
			assertFalse(widget.runnableLabel.getText(), widget.runnableLabel.isVisible());
		} finally {
			client.destroy();
		}
	}

	private void clickRun() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// Clicks every button labelled Run; invokeAndWait means the click handlers have
			// returned before the caller checks errors.
			for (AbstractButton b : findAll(settings, AbstractButton.class))
				if ("Run".equals(b.getText()))
					b.doClick();
		});
	}

	private static String[] titles(JTabbedPane tabs) {
		String[] t = new String[tabs.getTabCount()];
		for (int i = 0; i < t.length; i++)
			t[i] = tabs.getTitleAt(i);
		return t;
	}

	private static <T> T find(Container c, Class<T> type) {
		List<T> all = findAll(c, type);
		// Fails with the type's name when nothing matches, else returns the first match in
		// depth-first order.
		assertNotNull(type.getName(), all.isEmpty() ? null : all.get(0));
		return all.get(0);
	}

	private static <T> List<T> findAll(Component c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// The component itself comes before its children, so a parent is found before anything
		// inside it.
		if (type.isInstance(c))
			found.add(type.cast(c));
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				found.addAll(findAll(child, type));
		return found;
	}
}
