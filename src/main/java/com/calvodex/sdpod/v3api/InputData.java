/*
 * Wraps a request's input JSON together with its entity and context. The context comes from the
 * constructor argument, else from the input's "for" key. The record bean is built from the input
 * on the first call and then kept, unless setCurrentBeanObject replaces it. The other getters read
 * list_info and include from the JSON and return null when the input is null.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The input_data of a request. For ADD and UPDATE the record is under the entity's name; list
 * requests carry list_info; "for" gives the context, "include" the extra parts asked for.
 */
public class InputData {

	private final JSONObject inputJSON;
	private final Entity entity;
	private String contextParam;
	private EntityBeanObject currentBean;

	public InputData(JSONObject inputJSON, Entity entity, String contextParam) {
		this.inputJSON = inputJSON;
		this.entity = entity;
		this.contextParam = contextParam;
		// An explicit contextParam takes precedence; "for" is read only when none was passed.
		if (this.contextParam == null && inputJSON != null && inputJSON.has("for")) {
			this.contextParam = inputJSON.optString("for", null);
		}
	}

	public JSONObject getInputJSON() {
		return inputJSON;
	}

	public String getContextParam() {
		return contextParam;
	}

	/**
	 * The record given for ADD or UPDATE, as a bean of the entity; null when the input has none.
	 */
	public EntityBeanObject getCurrentBeanObject() {
		// The bean is built once and cached, so later changes to inputJSON are not reflected; if
		// no object is found, the next call tries again.
		if (currentBean == null && inputJSON != null && entity != null) {
			JSONObject obj = inputJSON.optJSONObject(entity.getName());
			if (obj != null) {
				currentBean = entity.getBeanObject(obj);
			}
		}
		return currentBean;
	}

	public void setCurrentBeanObject(EntityBeanObject bean) {
		this.currentBean = bean;
	}

	public JSONObject getListInfoJSON() {
		return inputJSON != null ? inputJSON.optJSONObject("list_info") : null;
	}

	/**
	 * The "include" names, given as an array or a comma separated string; null when absent.
	 */
	public List<String> getInclude() {
		Object include = inputJSON != null ? inputJSON.opt("include") : null;
		if (include == null) {
			return null;
		}
		List<String> names = new ArrayList<>();
		if (include instanceof JSONArray) {
			for (Object name : (JSONArray) include) {
				names.add(name.toString());
			}
		} else {
			// Example: "a, b" gives [a, b] after trimming, whereas array elements are taken as
			// they are, without trimming.
			for (String name : include.toString().split(",")) {
				names.add(name.trim());
			}
		}
		return names;
	}
}
