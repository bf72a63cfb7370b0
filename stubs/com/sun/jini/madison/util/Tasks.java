// Stand-in for the surrogate host's API: the kinds of task that the host runs.
package com.sun.jini.madison.util;

import java.util.List;

import com.sun.jini.thread.TaskManager;

public class Tasks {

	// A task that runs independently of every other task.
	public abstract static class IndependentTask implements TaskManager.Task {

		public boolean runAfter(List tasks, int size) {
			return false;
		}
	}
}
