/*
 * Wraps the JSON input of a job; toString gives the JSON text that JobQueue stores and
 * JobScheduler parses back into a JSONObject.
 */
package com.calvodex.jobscheduler;

import org.json.JSONObject;

/**
 * The input of a queued job, stored with it as JSON text.
 */
public class JobInput
{
	private final JSONObject input;

	public JobInput(JSONObject input)
	{
		this.input = input;
	}

	public JSONObject getInput()
	{
		return input;
	}

	public String toString()
	{
		return input.toString();
	}
}
