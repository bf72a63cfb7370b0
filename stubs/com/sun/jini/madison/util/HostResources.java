// Stand-in for the surrogate host's API: the host's threads, shared by all that it runs.
package com.sun.jini.madison.util;

import com.sun.jini.thread.TaskManager;
import com.sun.jini.thread.WakeupManager;

public class HostResources {

	private static final HostResources instance = new HostResources();
	// A load factor of 1 gives each waiting task a thread of its own, up to 10.
	private final TaskManager taskManager = new TaskManager(10, 15000, 1.0f);
	private final WakeupManager wakeupManager = new WakeupManager();

	public static HostResources getInstance() {
		return instance;
	}

	public void addTask(TaskManager.Task task) {
		taskManager.add(task);
	}

	public void removeTask(TaskManager.Task task) {
		taskManager.remove(task);
	}

	// Runs task at time (in ms) on the host's scheduler thread.
	public WakeupManager.Ticket scheduleTask(long time, Runnable task) {
		return wakeupManager.schedule(time, task);
	}

	public void cancelScheduledTask(WakeupManager.Ticket ticket) {
		wakeupManager.cancel(ticket);
	}
}
