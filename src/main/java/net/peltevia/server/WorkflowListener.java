package net.peltevia.server;

import net.peltevia.common.Workflow;

/**
 * An ExecutionListener that is also told when a workflow starts and ends.
 */
public interface WorkflowListener extends ExecutionListener {
	public void workflowStarted(Workflow wf);

	public void workflowFinished(Workflow wf);
}
