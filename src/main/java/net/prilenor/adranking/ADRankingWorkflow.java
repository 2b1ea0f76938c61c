/*
 * Adds a Swing status panel to a dependency-aware workflow, showing one label per added runnable
 * in a PENDING, RUNNING or FINISHED section. Server listener callbacks move each label between
 * sections, recolor it and refresh the counters. The label map is shared between addRunnable,
 * getNextRunnable and the callbacks, so a runnable must pass through addRunnable before the server
 * reports on it. The runtime is measured between the start and finish events and shown in the
 * panel.
 */
package net.prilenor.adranking;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.peltevia.common.DependencyAwareWorkflow;
import net.peltevia.common.GridRunnable;
import net.peltevia.common.Workflow;
import net.peltevia.gui.SupportsStatusDisplay;
import net.peltevia.server.GridServer;
import net.peltevia.server.Log;
import net.peltevia.server.WorkflowListener;
import net.tcp.server.InterfaceToClient;

public class ADRankingWorkflow extends DependencyAwareWorkflow implements SupportsStatusDisplay {

	private JPanel status;
	private JPanel running;
	private JPanel pending;
	private JPanel finished;
	private JLabel numRunningLabel;
	private JLabel numPendingLabel;
	private JLabel numFinishedLabel;
	private JScrollPane statusScroll;
	/**
	 * One label per runnable, created in addRunnable and looked up by every listener callback.
	 */
	private HashMap<GridRunnable, JLabel> labels;
	private Vector<GridRunnable> unfinished = new Vector<>();
	private JLabel timeLabel;
	/**
	 * Wall-clock milliseconds, set by workflowStarted and workflowFinished.
	 */
	private long timeWFStart;
	private long timeWFEnd;
	
	public ADRankingWorkflow(GridServer server) {
		super();
		this.labels = new HashMap<>();
		this.status = new JPanel();
		this.running = new JPanel();
		this.pending = new JPanel();
		this.finished = new JPanel();
		
		// The callbacks below receive the runnable itself and look up its label in labels.
		server.addWorkflowListener(new WorkflowListener() {

			@Override
			public void willCheckForRunnablesNow() {
			}

			@Override
			public void runnableFinished(GridRunnable r, InterfaceToClient client) {
				// Moves the label from RUNNING to FINISHED and turns it gray.
				labels.get(r).setForeground(Color.gray);
				running.remove(labels.get(r));
				finished.add(labels.get(r));
				updateLabels();
			}


			@Override
			public void runnableExecuted(GridRunnable r, InterfaceToClient client) {
				// Moves the label from PENDING to RUNNING and turns it green.
				labels.get(r).setForeground(Color.green);
				pending.remove(labels.get(r));
				running.add(labels.get(r));
				updateLabels();
			}

			@Override
			public void runnableCrashed(GridRunnable r, InterfaceToClient c) {
				// Only recolors the label: it stays in its current section and the counters are
				// unchanged.
				labels.get(r).setForeground(Color.red);
			}

			@Override
			public void workflowStarted(Workflow wf) {
				timeWFStart = System.currentTimeMillis();
			}

			@Override
			public void workflowFinished(Workflow wf) {
				timeWFEnd = System.currentTimeMillis();
				
				// Whole seconds, with milliseconds truncated. For example, 5,000,000 ms gives 5000
				// s and 1.3888… h, which rounds to 1.39.
				int secs = (int) ((timeWFEnd - timeWFStart) / 1000L);
				double hours = secs / 3600.0;
				// round to 2nd decimal 
				hours = Math.round(hours * 100.00) / 100.00;
				timeLabel.setText("Time: " + hours + "h (" + secs + "s)");
				Log.log("Workflow Runtime: " + hours + "h (" + secs + "s)");
			}
			
		});
		
		// getStatusDisplay returns this scroll pane, not the inner status panel.
		this.statusScroll = new JScrollPane(status);
		this.status.setMinimumSize(new Dimension(200,1));
		
		this.status.setLayout(new BoxLayout(status, BoxLayout.PAGE_AXIS));
		this.numRunningLabel = new JLabel();
		this.numPendingLabel = new JLabel();
		this.numFinishedLabel = new JLabel();
		this.timeLabel = new JLabel();
		
		// Anonymous subclass whose initializer sets a bold font on the heading label.
		this.status.add(new JLabel("STATUS") {{
			setFont(new Font("SansSerif", Font.BOLD, 12));
		}});
		this.status.add(numRunningLabel);
		this.status.add(numPendingLabel);
		this.status.add(numFinishedLabel);
		this.status.add(timeLabel);
		
		this.running.setLayout(new BoxLayout(this.running, BoxLayout.PAGE_AXIS));
		this.running.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));
		this.running.add(new JLabel("RUNNING") {{
			setFont(new Font("SansSerif", Font.BOLD, 12));
		}});
		this.status.add(running);
		
		this.pending.setLayout(new BoxLayout(this.pending, BoxLayout.PAGE_AXIS));
		this.pending.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));
		this.pending.add(new JLabel("PENDING") {{
			setFont(new Font("SansSerif", Font.BOLD, 12));
		}});
		this.status.add(pending);
		
		this.finished.setLayout(new BoxLayout(this.finished, BoxLayout.PAGE_AXIS));
		this.finished.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));
		this.finished.add(new JLabel("FINISHED") {{
			setFont(new Font("SansSerif", Font.BOLD, 12));
		}});
		this.status.add(finished);
		
		this.status.add(new JLabel("                                            "));
	}
	
	@Override
	public Component getStatusDisplay() {
		return statusScroll;
	}

	@Override
	public void addRunnable(GridRunnable r) {
		
		// The label is created and placed in PENDING before super.addRunnable, so it already
		// exists when the workflow can hand the runnable out.
		labels.put(r, new JLabel(r.toString()));
		unfinished.add(r);
		labels.get(r).setMinimumSize(new Dimension(200,1));
		pending.add(labels.get(r));
		updateLabels();
		super.addRunnable(r);
	}

	private void updateLabels() {
		// Subtracts 1 because each section's first component is its heading label; a PENDING panel
		// with a heading and three runnables shows "Pending: 2" only if one label was removed,
		// otherwise "Pending: 3".
		numPendingLabel.setText("Pending: " + (pending.getComponentCount() -1));
		numRunningLabel.setText("Running: " + (running.getComponentCount() -1));
		numFinishedLabel.setText("Finished: " + (finished.getComponentCount() -1));
	}

	@Override
	public synchronized GridRunnable getNextRunnable() {
		GridRunnable r = super.getNextRunnable();
		if (r != null) {
			labels.get(r).setForeground(Color.lightGray);
		}
		return r;
	}
}
