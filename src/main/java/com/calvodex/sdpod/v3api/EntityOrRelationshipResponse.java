/*
 * Collects the data objects, messages, list_info and allowed values of one response and renders
 * them as the JSON body. isList stays null until a constructor or the array setter fixes it; while
 * null, the data counts as a list only once it holds two or more objects. getFinalStatus fails the
 * whole response if any message set failed, and getResultJSON then leaves out the data parts.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The response of one request, written under its name: a record (or a convenience operation's
 * object), or a list of them with list_info, plus allowed_values and response_status.
 */
public class EntityOrRelationshipResponse {

	private final String name;
	/**
	 * Three states: true forces an array, false a single object, and null decides by the number of
	 * objects.
	 */
	private Boolean isList;
	private final List<JSONObject> data = new ArrayList<>();
	private final List<EntityMessages> messages = new ArrayList<>();
	private JSONObject listInfo;
	private JSONObject allowedValues;

	/**
	 * Each setData adds an object; the data is written as an array once there is more than one.
	 */
	public EntityOrRelationshipResponse(String name) {
		this.name = name;
		this.isList = null;
	}

	public EntityOrRelationshipResponse(String name, boolean isList) {
		this.name = name;
		this.isList = isList;
	}

	public String getName() {
		return name;
	}

	public void setData(JSONObject obj) {
		if (Boolean.FALSE.equals(isList)) {
			// With isList false each call replaces the object, so the last one set wins; otherwise
			// objects accumulate.
			data.clear();
		}
		data.add(obj);
	}

	/**
	 * Sets the data to these objects, written as an array.
	 */
	public void setData(JSONObject[] objects) {
		data.clear();
		data.addAll(java.util.Arrays.asList(objects));
		isList = true;
	}

	/**
	 * The record (a JSONObject) of a single response, or a JSONArray of a list; null when empty.
	 */
	public Object getData() {
		if (isListResponse()) {
			return new JSONArray(data);
		}
		return data.isEmpty() ? null : data.get(0);
	}

	private boolean isListResponse() {
		// Example: with isList null, one setData call gives a single object and two calls give an
		// array of two.
		return isList != null ? isList : data.size() > 1;
	}

	public void addMessages(EntityMessages entityMessages) {
		messages.add(entityMessages);
	}

	public void setListInfo(JSONObject listInfo) {
		this.listInfo = listInfo;
	}

	public void addAllowedValues(String key, Object value) {
		if (allowedValues == null) {
			allowedValues = new JSONObject();
		}
		allowedValues.put(key, value);
	}

	/**
	 * FAILED when any message set failed.
	 */
	public MessageType getFinalStatus() {
		for (EntityMessages em : messages) {
			if (em.getStatus() == MessageType.FAILED) {
				return MessageType.FAILED;
			}
		}
		return MessageType.SUCCESS;
	}

	/**
	 * The response body. A failed response, and a DELETE, carry no data; response_status holds
	 * the messages (a list of them when the request had several).
	 */
	public JSONObject getResultJSON(EntityOperation operation) {
		JSONObject result = new JSONObject();
		MessageType status = getFinalStatus();
		// list_info and allowed_values are also left out on failure or for DELETE, not only the
		// data.
		if (status == MessageType.SUCCESS && operation != EntityOperation.DELETE) {
			if (isListResponse()) {
				result.put(name, new JSONArray(data));
			} else if (!data.isEmpty()) {
				result.put(name, data.get(0));
			}
			if (listInfo != null) {
				result.put("list_info", listInfo);
			}
			if (allowedValues != null) {
				result.put("allowed_values", allowedValues);
			}
		}
		// A single message set is written as an object and several as an array; with none, an
		// empty EntityMessages fills response_status, so the field is always present.
		if (messages.size() == 1) {
			result.put("response_status", messages.get(0).toJSON());
		} else {
			JSONArray statuses = new JSONArray();
			for (EntityMessages em : messages) {
				statuses.put(em.toJSON());
			}
			result.put("response_status", statuses.isEmpty() ? new EntityMessages().toJSON() : statuses);
		}
		return result;
	}
}
