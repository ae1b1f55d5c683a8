// Stand-in for the maker's task engine (the scheduler). Written from the callers in src/main and stubs.
package com.adventnet.taskengine;

import com.adventnet.persistence.DataObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs tasks on their schedule in this JVM: each schedule has a name, a Task class, the first run
 * time and a period (0 runs it once). Every run makes a new object of the task class and calls
 * executeTask with the schedule's user object and input rows.
 */
public class Scheduler {
	private static final Logger LOGGER = Logger.getLogger(Scheduler.class.getName());
	private static Scheduler scheduler = null;

	private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, r -> {
		Thread thread = new Thread(r, "TaskEngine");
		thread.setDaemon(true);
		return thread;
	});
	private final Map<String, ScheduledFuture<?>> schedules = new ConcurrentHashMap<String, ScheduledFuture<?>>();
	private final Map<String, Task> running = new ConcurrentHashMap<String, Task>();
	private final Map<String, Long> lastRuns = new ConcurrentHashMap<String, Long>();

	private Scheduler() {
	}

	public static synchronized Scheduler getInstance() {
		if (scheduler == null) {
			scheduler = new Scheduler();
		}
		return scheduler;
	}

	/**
	 * Schedules (or schedules again, replacing the earlier one) the task named taskName: first at
	 * firstRunTime (milliseconds; a past time runs at once), then every periodMillis when that is
	 * above 0.
	 */
	public void scheduleTask(String taskName, String taskClass, Object userObject, DataObject taskInputDO, long firstRunTime, long periodMillis) {
		removeTask(taskName);
		long delay = Math.max(0L, firstRunTime - System.currentTimeMillis());
		Runnable run = () -> runTask(taskName, taskClass, userObject, taskInputDO);
		ScheduledFuture<?> future = periodMillis > 0 ? executor.scheduleAtFixedRate(run, delay, periodMillis, TimeUnit.MILLISECONDS)
				: executor.schedule(run, delay, TimeUnit.MILLISECONDS);
		schedules.put(taskName, future);
		LOGGER.log(Level.INFO, "Task {0} scheduled in {1} ms, period {2} ms", new Object[] { taskName, delay, periodMillis });
	}

	/**
	 * Removes the schedule of taskName; a run in progress is asked to stop.
	 */
	public void removeTask(String taskName) {
		ScheduledFuture<?> future = schedules.remove(taskName);
		if (future != null) {
			future.cancel(false);
		}
		Task task = running.get(taskName);
		if (task != null) {
			task.stopTask();
		}
	}

	/**
	 * When taskName runs next (milliseconds), or null when it has no pending run.
	 */
	public Long getNextRunTime(String taskName) {
		ScheduledFuture<?> future = schedules.get(taskName);
		return future == null || future.isDone() ? null : System.currentTimeMillis() + future.getDelay(TimeUnit.MILLISECONDS);
	}

	/**
	 * When taskName last started a run (milliseconds), or null when it has not run in this JVM.
	 */
	public Long getLastRunTime(String taskName) {
		return lastRuns.get(taskName);
	}

	private void runTask(String taskName, String taskClass, Object userObject, DataObject taskInputDO) {
		lastRuns.put(taskName, System.currentTimeMillis());
		try {
			Task task = (Task) Class.forName(taskClass).getDeclaredConstructor().newInstance();
			running.put(taskName, task);
			try {
				task.executeTask(new TaskContext(userObject, taskInputDO));
			} finally {
				running.remove(taskName);
			}
		} catch (Throwable e) {
			// A failed run is logged; the schedule keeps its next runs.
			LOGGER.log(Level.SEVERE, "Task " + taskName + " failed", e);
		}
	}
}
