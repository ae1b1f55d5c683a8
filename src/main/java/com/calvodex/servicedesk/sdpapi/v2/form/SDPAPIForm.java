/*
 * Collects one JSON status object for each recorded operation, in the order of the calls.
 */
package com.calvodex.servicedesk.sdpapi.v2.form;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The response of a v2 API operation as it is built: the status of each operation performed.
 */
public class SDPAPIForm
{
	private final JSONArray operationStatus = new JSONArray();

	/**
	 * Records an operation's status code ("0" for success) with its message form.
	 */
	public void addOperationStatus(String statusCode, JSONObject msgForm)
	{
		// The message form is copied through its JSON text, so adding status_code leaves the
		// caller's object unchanged.
		operationStatus.put(new JSONObject(msgForm.toString()).put("status_code", statusCode));
	}
}
