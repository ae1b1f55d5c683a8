/*
 * Wraps a response so its body can be produced; getResultJSON hands the request's operation on to
 * the response.
 */
package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

/**
 * What a handler returns for a request.
 */
public class APIResult {

	public EntityOrRelationshipResponse er;

	public APIResult(EntityOrRelationshipResponse er) {
		this.er = er;
	}

	public JSONObject getResultJSON(EntityOperation operation) {
		return er.getResultJSON(operation);
	}
}
