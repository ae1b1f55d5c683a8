/*
 * Collects the per-entity messages of a v3 API response and renders them as one response_status
 * object. The first addFailure turns the overall status to failed with 4000, and nothing turns it
 * back to success. addSuccess only appends a message with 2000 and leaves the overall status as it
 * is.
 */
package com.calvodex.sdpod.v3api.message;

import com.calvodex.sdpod.v3api.SDPAPIException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The messages of one entity response. It is a success until a failure is added.
 */
public class EntityMessages {

	private final JSONArray messages = new JSONArray();
	private MessageType status = MessageType.SUCCESS;
	private int statusCode = 2000;

	public void addFailure(SDPAPIException e) {
		status = MessageType.FAILED;
		statusCode = 4000;
		messages.put(e.toJSON());
	}

	public void addSuccess(String message) {
		messages.put(new JSONObject().put("status_code", 2000).put("type", MessageType.SUCCESS.getName()).put("message", message));
	}

	public MessageType getStatus() {
		return status;
	}

	/**
	 * The response_status object: {"status_code", "status", "messages"}.
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject().put("status_code", statusCode).put("status", status.getName());
		// An empty message list leaves the "messages" key out entirely rather than writing an
		// empty array.
		if (!messages.isEmpty()) {
			json.put("messages", messages);
		}
		return json;
	}
}
