/*
 * Wraps ServiceDeskUtil.populateSystemLog in one lazily created shared instance, so that a failure
 * to log is swallowed instead of reaching the caller.
 */
package com.adventnet.servicedesk.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Entries of the system log written where a failure to log must not stop the caller.
 */
public class ErrorLogUtil
{
	private static Logger logger = Logger.getLogger(ErrorLogUtil.class.getName());
	private static ErrorLogUtil instance = null;

	private ErrorLogUtil()
	{
	}

	public static synchronized ErrorLogUtil getInstance()
	{
		if(instance == null)
		{
			instance = new ErrorLogUtil();
		}
		return instance;
	}

	/**
	 * Records the entry through ServiceDeskUtil.populateSystemLog; a failure is only logged.
	 */
	public void populateCommonSystemLog(String module, String entity, String message, String description, int logType, int operation)
	{
		try
		{
			ServiceDeskUtil.getInstance().populateSystemLog(module, entity, message, description, logType, operation);
		}
		catch(Exception e)
		{
			// Only Exception is caught, so an Error still propagates; the message and its cause
			// are logged at SEVERE.
			logger.log(Level.SEVERE, "Could not write the system log entry: " + message, e);
		}
	}
}
