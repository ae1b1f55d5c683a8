/*
 * Runs queued jobs on one daemon thread: runLoop calls runDueJobs, then waits on LOCK for up to
 * POLL_INTERVAL or until wakeUp signals that a job was queued. runDueJobs reads every JobQueue row
 * due by now in JOBID order. It deletes each row, sets that job's portal and user on the thread,
 * runs the executor named in the row and then clears the thread state. The jobQueued flag is
 * shared under LOCK between wakeUp and runLoop, so a wakeUp that arrives while jobs are running is
 * not lost.
 */
package com.calvodex.jobscheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Runs the jobs of JobQueue that are due, one at a time, on a thread of its own: woken when a job
 * is queued, else every few seconds. A job is taken off the queue before it runs, so a failing
 * job runs once.
 */
public class JobScheduler
{
	private static Logger logger = Logger.getLogger(JobScheduler.class.getName());
	private static final long POLL_INTERVAL = 5000L;
	private static final Object LOCK = new Object();
	private static Thread worker = null;
	/**
	 * Guarded by LOCK; set by wakeUp and reset by runLoop after each wait.
	 */
	private static boolean jobQueued = false;

	private JobScheduler()
	{
	}

	/**
	 * Starts the scheduler's thread (the boot does); a second call does nothing.
	 */
	public static synchronized void start()
	{
		if(worker != null)
		{
			return;
		}
		worker = new Thread(JobScheduler::runLoop, "JobScheduler");
		worker.setDaemon(true);
		worker.start();
	}

	public static synchronized boolean isJobSchedulerRunning()
	{
		return worker != null && worker.isAlive();
	}

	static void wakeUp()
	{
		synchronized(LOCK)
		{
			jobQueued = true;
			LOCK.notifyAll();
		}
	}

	private static void runLoop()
	{
		while(true)
		{
			try
			{
				runDueJobs();
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE, "Could not read the job queue", e);
			}
			try
			{
				synchronized(LOCK)
				{
					// a job queued while the last ones ran is run now, not at the next poll
					if(!jobQueued)
					{
						// wait releases LOCK so wakeUp can set the flag and notify; it returns
						// after 5000 ms at most, which bounds how late a job with a future
						// EXECUTETIME is picked up.
						LOCK.wait(POLL_INTERVAL);
					}
					jobQueued = false;
				}
			}
			catch(InterruptedException e)
			{
				// An interrupt ends the loop and the thread; start will not create another thread,
				// because worker stays set.
				return;
			}
		}
	}

	private static void runDueJobs() throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("JobQueue"));
		query.addSelectColumn(Column.getColumn("JobQueue", "*"));
		// Due means EXECUTETIME less than now plus one, that is at or before now; a job set for
		// 1000 is picked up at time 1000 but not at 999.
		query.setCriteria(new Criteria(Column.getColumn("JobQueue", "EXECUTETIME"), System.currentTimeMillis() + 1, QueryConstants.LESS_THAN));
		query.addSortColumn(new SortColumn(Column.getColumn("JobQueue", "JOBID"), true));
		DataObject jobsDO = ResourcesUtil.getInstance().get(query);
		List<Row> jobs = new ArrayList<Row>();
		Iterator<Row> rows = jobsDO.getRows("JobQueue");
		while(rows.hasNext())
		{
			jobs.add(rows.next());
		}
		for(Row job : jobs)
		{
			// The row is deleted and the delete is written before the job runs, so a job that
			// throws is not picked up again.
			jobsDO.deleteRow(job);
			ResourcesUtil.getInstance().update(jobsDO);
			MDHThreadLocal.setHelpdeskId(job.getLong("HELPDESKID"));
			MDHThreadLocal.setUserId(job.getLong("USERID"));
			try
			{
				JobExecutorEnum.valueOf(job.getString("EXECUTOR")).execute(new JobInput(new JSONObject(job.getString("JOBINPUT"))));
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE, "Job " + job.getLong("JOBID") + " (" + job.getString("EXECUTOR") + ") failed", e);
			}
			finally
			{
				MDHThreadLocal.clear();
			}
		}
	}
}
