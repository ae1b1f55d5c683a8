// Stand-in for the maker's task engine (a task the scheduler runs). Written from the callers in src/main/java.
package com.adventnet.taskengine;

/**
 * Work the Scheduler runs on its schedule: a new object of the task class (public no-argument
 * constructor) for each run.
 */
public interface Task {

	void executeTask(TaskContext taskContext);

	/** Asked of a task that is running while its schedule is removed. */
	void stopTask();
}
