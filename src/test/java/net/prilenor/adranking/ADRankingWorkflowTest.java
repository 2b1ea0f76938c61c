/*
 * Runs the whole AD ranking workflow on a GridServer with two client processes, using 8 generated
 * volumes per class in two folds. A WorkflowListener records when each runnable starts and ends,
 * and a LogTextPane captures the clients' reports of remaining instances. After executeAndWait
 * returns, the test checks the order of the runnables, the result tabs, the cluster and ARFF files
 * written per split, and the status counts.
 */
package net.prilenor.adranking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTabbedPane;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.peltevia.client.ClientProcess;
import net.peltevia.common.GridRunnable;
import net.peltevia.common.Workflow;
import net.peltevia.gui.status.LogTextPane;
import net.peltevia.server.DB;
import net.peltevia.server.GridServer;
import net.peltevia.server.Log;
import net.peltevia.server.WorkflowListener;
import net.tcp.server.InterfaceToClient;
import testdata.NiftiVolumes;

public class ADRankingWorkflowTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** "start" or "end" with the runnable, in the order the server reports them */
	private List<Object[]> events = Collections.synchronizedList(new ArrayList<Object[]>());

	/** what the clients report of the rows left for information gain */
	private List<String> remaining = Collections.synchronizedList(new ArrayList<String>());

	/** with an upper-case label, and subject 1 beside subjects 10 to 15 */
	@Test(timeout = 120000)
	public void runsEveryStepOnceAfterWhatItNeedsOnTwoClients() throws Exception {
		int port = ClientProcess.freePort();
		GridServer server = new GridServer(port, new File[0]);
		DB.deleteAllOptions();
		server.start();
		// The finally block shuts the server down and destroys both client processes even when an
		// assertion fails.
		Process[] clients = { ClientProcess.start(port, tmp.newFile()), ClientProcess.start(port, tmp.newFile()) };
		try {
			File out = tmp.newFolder("out");
			ADRankingPayload payload = new ADRankingPayload();
			HashMap<String, Serializable> settings = ADRankingPayloadTest.settings(out, NiftiVolumes.write(tmp.newFolder("in"), 8, 0), 2.0);
			// An upper-case first label next to the lower-case "hc" shows that each label is
			// written as given, so the rows below end in ",AD" and ",hc".
			settings.put("class1", "AD");
			payload.processSettings(settings, null);
			// The pane is kept only for its clientOut override, which stores each client line
			// about remaining instances.
			new LogTextPane(server) {
				public void clientOut(Log.LogEvent e) {
					if (e.getMessage().startsWith("instances remaining"))
						remaining.add(e.getMessage());
				}
			};
			Workflow wf = payload.getWorkflow(null, server);
			// The recorder is registered before executeAndWait, so no start or end event is
			// missed.
			server.addWorkflowListener(new Recorder());
			server.executeAndWait(wf);

			// NIfTI -> ARFF, make runs, then per split: two IG runnables, train & test, skyline
			assertEquals(2 + 2 * 4, events.size() / 2);
			// NIFTI 2 ARFF and Make Runs each end before anything else starts.
			assertStep(0, "start", "NIFTI 2 ARFF");
			assertStep(1, "end", "NIFTI 2 ARFF");
			assertStep(2, "start", "Make Runs");
			assertStep(3, "end", "Make Runs");
			for (Object[] e : events) {
				String name = e[1].toString();
				// count compares runnables by identity, so each runnable object started once and
				// ended once.
				assertEquals(name, 1, count(e[0], e[1]));
				// The character at index 4 of a Train&Test name picks its split, and both IG
				// runnables of that split must have ended before it starts.
				if (e[0].equals("start") && name.contains("Train&Test"))
					assertEquals(name, 2, ended("Run #" + name.charAt(4) + " IG", e));
			}
			// A null until never matches an event, so ended counts over the whole list, giving one
			// skyline per split.
			assertEquals(2, ended("Run skyline", null));

			assertEquals(6, ((JTabbedPane) payload.getResultsSummary()).getTabCount());
			for (String split : new String[] { "0", "1" }) {
				List<String> clustered = List.of(new File(out, split + "/clustered").list());
				assertTrue(clustered.toString(), clustered.stream().anyMatch(f -> f.startsWith("coordinates_cluster")));
				assertTrue(clustered.toString(), clustered.stream().anyMatch(f -> f.startsWith("talairachCoordinates_cluster")));
				// every subject once, in the training or the test set, with its own label
				List<String> rows = new ArrayList<String>(Files.readAllLines(new File(out, split + "/clusterarffs/Train.arff").toPath()));
				rows.addAll(Files.readAllLines(new File(out, split + "/clusterarffs/Test.arff").toPath()));
				// Subjects are numbered 0 to 15, so subject 1 shares a prefix with 10 to 15;
				// exactly 8 rows per label means no row went to another subject.
				assertEquals(8, rows.stream().filter(r -> r.endsWith(",AD")).count());
				assertEquals(8, rows.stream().filter(r -> r.endsWith(",hc")).count());
			}
			// There are four reports, one per IG runnable across both splits, each with 8
			// instances left.
			assertEquals(Collections.nCopies(4, "instances remaining: 8"), remaining);
			List<String> counts = new ArrayList<String>();
			collectLabels(((ADRankingWorkflow) wf).getStatusDisplay(), counts);
			// Finished: 10 matches the ten runnables counted above.
			assertTrue(counts.toString(), counts.containsAll(List.of("Running: 0", "Pending: 0", "Finished: 10")));
		} finally {
			server.shutdown();
			for (Process c : clients)
				c.destroy();
		}
	}

	private void assertStep(int index, String kind, String name) {
		assertEquals(kind, events.get(index)[0]);
		assertEquals(name, events.get(index)[1].toString());
	}

	/**
	 * Matches on the runnable object itself, not on another runnable with the same name.
	 */
	private int count(Object kind, Object runnable) {
		int n = 0;
		for (Object[] e : events)
			if (e[0].equals(kind) && e[1] == runnable)
				n++;
		return n;
	}

	/** how many runnables named like prefix ended before the event until, or at all */
	private int ended(String prefix, Object[] until) {
		int n = 0;
		for (Object[] e : events) {
			if (e == until)
				break;
			if (e[0].equals("end") && e[1].toString().startsWith(prefix))
				n++;
		}
		return n;
	}

	/**
	 * Walks the component tree depth-first and collects the text of every JLabel it finds.
	 */
	private static void collectLabels(Component c, List<String> texts) {
		if (c instanceof JLabel)
			texts.add(((JLabel) c).getText());
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				collectLabels(child, texts);
	}

	/**
	 * Records the callbacks in the order they arrive; a crash is kept as its own kind of entry.
	 */
	private class Recorder implements WorkflowListener {
		public void runnableExecuted(GridRunnable r, InterfaceToClient client) {
			events.add(new Object[] { "start", r });
		}

		public void runnableFinished(GridRunnable r, InterfaceToClient client) {
			events.add(new Object[] { "end", r });
		}

		public void runnableCrashed(GridRunnable r, InterfaceToClient client) {
			events.add(new Object[] { "crash", r });
		}

		public void willCheckForRunnablesNow() {
		}

		public void workflowStarted(Workflow wf) {
		}

		public void workflowFinished(Workflow wf) {
		}
	}
}
