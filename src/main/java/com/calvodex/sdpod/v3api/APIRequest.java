/*
 * Carries one v3 API call in public fields that the pipeline fills in and reads, plus a private
 * map for values one step hands to a later step of the same request. A fresh RequestPolicy starts
 * with every switch false.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * One v3 API call, from the servlet or in process: the entity and record it is on, how it got
 * there, its input, the user, the policy flags and, once run, its result.
 */
public class APIRequest {

	public Entity entity;
	public Long entityId;
	public EntityOperation operation;
	public String convenienceOperationName;
	public String convenienceOperationParam;
	public InputData inputData;
	public Long userId;
	public boolean isInternalReq;
	public RequestPolicy requestPolicy = new RequestPolicy();
	public AuthInfo authInfo;
	public NavigationInfo navigationInfo;
	public String reqPath;
	public APIResult result;
	public EntityOrRelationshipResponse er;
	/**
	 * Unlike APIContext's thread map, these values live with this request object, so a nested
	 * request does not see them.
	 */
	private final Map<String, Object> transientValues = new HashMap<>();

	/**
	 * Switches that change how the pipeline treats the request.
	 */
	public static class RequestPolicy {
		public boolean isImport;
		public boolean fromReport;
		public boolean skipAuthorization;
		public boolean skipHistory;
		public boolean skipScoping;
		public boolean throwOnFailure;
	}

	public Object getTransientValue(String key) {
		return transientValues.get(key);
	}

	public void setTransientValue(String key, Object value) {
		transientValues.put(key, value);
	}
}
