/*
 * Each action implements execute, receiving the entity's data and changes in an ExecutorData and
 * returning its result as JSON.
 */
package com.calvodex.servicedesk.actionplugin.executor;

import org.json.JSONObject;

/**
 * Base of the actions that run for a business rule, custom trigger or menu (scripts and the like).
 */
public abstract class DefaultActionInterface {

	public abstract JSONObject execute(ExecutorData executorData) throws Exception;
}
