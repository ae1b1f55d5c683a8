/*
 * Inserts one JobQueue row per job, stamping it with the portal and user of the calling thread,
 * then wakes the scheduler so a job due now need not wait for the next poll.
 */
package com.calvodex.jobscheduler;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;

/**
 * The queue of jobs (table JobQueue) that JobScheduler runs. A job runs for the portal and user
 * of the thread that queued it.
 */
public class JobQueue
{
	private JobQueue()
	{
	}

	/**
	 * Queues a job to run once, at executeTime (milliseconds; null for now), by the executor.
	 */
	public static Long addOneTimeJobToQueue(JobInput jobInput, Long executeTime, JobExecutorEnum executor) throws Exception
	{
		DataObject jobDO = ResourcesUtil.getInstance().constructDataObject();
		Row jobRow = new Row("JobQueue");
		jobRow.set("EXECUTOR", executor.name());
		jobRow.set("JOBINPUT", jobInput.toString());
		// A null time becomes the current time, so the job is due on the scheduler's next pass.
		jobRow.set("EXECUTETIME", executeTime != null ? executeTime : System.currentTimeMillis());
		// These thread values are what JobScheduler sets back on its own thread before it runs the
		// job.
		jobRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
		jobRow.set("USERID", MDHThreadLocal.getUserId());
		jobDO.addRow(jobRow);
		ResourcesUtil.getInstance().add(jobDO);
		JobScheduler.wakeUp();
		return jobRow.getLong("JOBID");
	}
}
