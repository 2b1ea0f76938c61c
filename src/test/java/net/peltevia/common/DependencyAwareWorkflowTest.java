/*
 * Checks that the workflow hands out ready runnables in the order added, holds back one whose
 * dependency isn't done, and reports pending runnables until the last is handed out.
 */
package net.peltevia.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DependencyAwareWorkflowTest {

	private static class Step extends ServersideRunnable {
		Step(String name) {
			super(name);
		}

		public void run() {
		}
	}

	@Test
	public void handsOutEachRunnableOnceInOrderOnlyAfterWhatItDependsOn() {
		DependencyAwareWorkflow wf = new DependencyAwareWorkflow();
		Step first = new Step("first"), second = new Step("second"), third = new Step("third");
		wf.addRunnable(first);
		wf.addDependency(second, first);
		wf.addRunnable(second);
		wf.addRunnable(third);

		assertSame(first, wf.getNextRunnable());
		assertSame(third, wf.getNextRunnable());
		// second waits on first, which is handed out but not done, so nothing is ready even though
		// hasRunnables stays true.
		assertNull(wf.getNextRunnable());
		assertTrue(wf.hasRunnables());

		first.markDone();
		assertSame(second, wf.getNextRunnable());
		assertNull(wf.getNextRunnable());
		assertFalse(wf.hasRunnables());
	}
}
