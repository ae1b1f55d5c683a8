/*
 * Builds on an ExecutorData, passing on its data, diff and property objects themselves. The script
 * action's settings are read out of the property map once, in the constructor, so later changes to
 * the map do not reach these fields.
 */
package com.calvodex.servicedesk.actionplugin.executor;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Executor data of an external script action. Made from plain executor data, its fields come from the
 * additional properties of the same names (menu name and id from MENUNAME and MENUID).
 */
public class ExternalActionExecutorData extends ExecutorData {

	public String scriptName;
	public String module;
	public Boolean useScriptTimeout = true;
	public String completeJSONFilePath;
	public String loginName;
	public String actionName;
	public String handShakeKey;
	public String menuName;
	public Long menuID;
	public JSONObject entityJSON;

	public ExternalActionExecutorData(ExecutorData executorData) {
		super(executorData.getDataJSON(), executorData.getDiffJSON(), executorData.getAdditionalProps());
		setHtmlDataJson(executorData.getHtmlDataJson());
		HashMap props = getAdditionalProps();
		// A property that is not a String throws ClassCastException here.
		scriptName = (String) props.get("scriptName");
		module = (String) props.get("module");
		loginName = (String) props.get("loginName");
		actionName = (String) props.get("actionName");
		handShakeKey = (String) props.get("handShakeKey");
		menuName = (String) props.get("MENUNAME");
		if (props.get("MENUID") != null) {
			// MENUID may arrive as a number or as text, since toString followed by Long.valueOf
			// accepts either. Text that is not a whole number throws NumberFormatException.
			menuID = Long.valueOf(props.get("MENUID").toString());
		}
		// entityJSON is the same object as the data JSON, not a copy.
		entityJSON = getDataJSON();
	}
}
