// Stand-in for the maker's task engine (what a run of a task gets). Written from the callers in src/main/java.
package com.adventnet.taskengine;

import com.adventnet.persistence.DataObject;

/**
 * What a run of a task is given: the object and the input rows its schedule was made with.
 */
public class TaskContext {
	private final Object userObject;
	private final DataObject taskInputDO;

	public TaskContext(Object userObject, DataObject taskInputDO) {
		this.userObject = userObject;
		this.taskInputDO = taskInputDO;
	}

	public Object getUserObject() {
		return userObject;
	}

	public DataObject getTaskInputDO() {
		return taskInputDO;
	}
}
