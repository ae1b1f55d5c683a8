/*
 * Maps the EXECUTOR name stored with a queued job to the code that runs it; JobScheduler looks the
 * constant up with valueOf and calls execute with the job's parsed input.
 */
package com.calvodex.jobscheduler;

import com.calvodex.common.util.IntegrationKeyUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * What runs a queued job; a job row names its executor by the constant's name.
 */
public enum JobExecutorEnum
{
	/**
	 * Mails a notification; ENTITY_NAME of the input tells whose: "integration_key" mails go to
	 * IntegrationKeyUtil.
	 */
	MAIL_NOTIFICATION_JOB
	{
		public void execute(JobInput jobInput) throws Exception
		{
			// A missing ENTITY_NAME is not an error: optString returns a default, and the job ends
			// with the warning below.
			String entityName = jobInput.getInput().optString("ENTITY_NAME");
			if("integration_key".equals(entityName))
			{
				IntegrationKeyUtil.getInstance().sendIntegrationKeyEmailNotification(jobInput.getInput());
			}
			else
			{
				Logger.getLogger(JobExecutorEnum.class.getName()).log(Level.WARNING, "No mail notification for the entity {0}", entityName);
			}
		}
	};

	public abstract void execute(JobInput jobInput) throws Exception;
}
