/*
 * Holds an action's inputs. A null data object, diff or property map is replaced by an empty one,
 * so actions can read them without null checks. htmlDataJson starts empty and is the only field
 * that can be replaced after construction.
 */
package com.calvodex.servicedesk.actionplugin.executor;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * What an action gets to work on: the entity's data, the changed fields and the action's own properties.
 */
public class ExecutorData {

	private JSONObject dataJSON;
	private JSONObject diffJSON;
	private JSONObject htmlDataJson = new JSONObject();
	/**
	 * Raw map: each reader fetches values by key and casts them itself, as
	 * ExternalActionExecutorData does.
	 */
	private HashMap additionalProps;

	public ExecutorData(JSONObject dataJSON, JSONObject diffJSON, HashMap additionalProps) {
		this.dataJSON = dataJSON != null ? dataJSON : new JSONObject();
		this.diffJSON = diffJSON != null ? diffJSON : new JSONObject();
		this.additionalProps = additionalProps != null ? additionalProps : new HashMap();
	}

	public JSONObject getDataJSON() {
		return dataJSON;
	}

	public JSONObject getDiffJSON() {
		return diffJSON;
	}

	public JSONObject getHtmlDataJson() {
		return htmlDataJson;
	}

	public void setHtmlDataJson(JSONObject htmlDataJson) {
		this.htmlDataJson = htmlDataJson;
	}

	public HashMap getAdditionalProps() {
		return additionalProps;
	}
}
