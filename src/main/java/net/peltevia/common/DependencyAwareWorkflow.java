package net.peltevia.common;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

/**
 * Hands out each runnable once, in the order they were added, as soon as every runnable it
 * depends on is done. Runnables and dependencies may be added while the workflow runs.
 */
public class DependencyAwareWorkflow implements Workflow {

	private LinkedList<GridRunnable> pending = new LinkedList<GridRunnable>();
	private HashMap<GridRunnable, Vector<GridRunnable>> dependencies = new HashMap<GridRunnable, Vector<GridRunnable>>();

	public synchronized void addRunnable(GridRunnable r) {
		pending.add(r);
	}

	/**
	 * r may start only once dependsOn is done.
	 */
	public synchronized void addDependency(GridRunnable r, GridRunnable dependsOn) {
		if (!dependencies.containsKey(r)) {
			dependencies.put(r, new Vector<GridRunnable>());
		}
		dependencies.get(r).add(dependsOn);
	}

	public synchronized GridRunnable getNextRunnable() {
		Iterator<GridRunnable> it = pending.iterator();
		next: while (it.hasNext()) {
			GridRunnable r = it.next();
			if (dependencies.containsKey(r)) {
				for (GridRunnable d : dependencies.get(r)) {
					if (!d.isDone())
						continue next;
				}
			}
			it.remove();
			return r;
		}
		return null;
	}

	public synchronized boolean hasRunnables() {
		return !pending.isEmpty();
	}
}
