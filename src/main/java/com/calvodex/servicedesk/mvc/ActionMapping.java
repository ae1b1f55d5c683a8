/*
 * Holds one parsed *.do mapping, filled by ActionServlet.init while it reads the configuration
 * file. The fields are package-visible so the servlet can read them when dispatching.
 */
package com.calvodex.servicedesk.mvc;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * One *.do path of WEB-INF/action-mappings.conf: its action class, form class, the request
 * parameter that names the method to call, and its forwards (then the global ones).
 */
public class ActionMapping {

	private static Logger logger = Logger.getLogger(ActionMapping.class.getName());

	final String path;
	final String actionClass;
	final String formClass;
	final String parameter;
	/**
	 * Filled by ActionServlet.init with the forward lines that follow this mapping's line.
	 */
	final Map<String, ActionForward> forwards = new HashMap<String, ActionForward>();
	/**
	 * The same map object is handed to every mapping, so all mappings see one set of global
	 * forwards.
	 */
	private final Map<String, ActionForward> globalForwards;

	ActionMapping(String path, String actionClass, String formClass, String parameter, Map<String, ActionForward> globalForwards) {
		this.path = path;
		this.actionClass = actionClass;
		this.formClass = formClass;
		this.parameter = parameter;
		this.globalForwards = globalForwards;
	}

	/** The forward of this name, from this action's forwards, else the global ones; null if none. */
	public ActionForward findForward(String name) {
		ActionForward forward = forwards.get(name);
		if (forward == null) {
			forward = globalForwards.get(name);
		}
		if (forward == null) {
			// A miss is only logged; the caller gets null, which ActionServlet treats as leaving
			// the response as written.
			logger.warning("No forward " + name + " for " + path);
		}
		return forward;
	}
}
