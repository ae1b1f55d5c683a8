/*
 * Thin singleton that forwards the pages' questions about the signed-in user, localized texts and
 * credentials to the framework handler it resolves once in its constructor. It also writes error
 * entries to the service desk's system log.
 */
package com.calvodex.zrmeinteg.framework;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * What the integration's pages ask of the service desk: the user, the texts of a request and the
 * system log of errors.
 */
public class Utilities {

	private static Utilities utilities = null;
	private ZRMEFrameWorkHandler zrHandler = null;

	private Utilities() throws Exception {
		zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
	}

	public static synchronized Utilities getInstance() throws Exception {
		if (utilities == null) {
			utilities = new Utilities();
		}
		return utilities;
	}

	/**
	 * The current user; -1 when no user is signed in.
	 */
	public long getUserId() throws Exception {
		Long userId = zrHandler.getUserId();
		// The handler may return null; mapping that to -1 lets callers get a primitive and test
		// for a missing user.
		return userId == null ? -1 : userId;
	}

	public boolean reloadCredentials(HttpServletRequest request) throws Exception {
		// Pass-through: the handler decides from the request whether a user is signed in.
		return zrHandler.reloadCredentials(request);
	}

	public String getRequestSDBundle(HttpServletRequest request, String key) throws Exception {
		return zrHandler.getRequestSDBundle(request, key);
	}

	public String getRequestSDBundle(HttpServletRequest request, String key, Object[] msgReplacements) throws Exception {
		return zrHandler.getRequestSDBundle(request, key, msgReplacements);
	}

	public String getUSResourceBuldleString(String key) throws Exception {
		return zrHandler.getUSResourceBuldleString(key);
	}

	/**
	 * An error entry (log type 2) of the system log.
	 */
	public void populateSystemError(String module, String entity, String message) throws Exception {
		ServiceDeskUtil.getInstance().populateSystemLog(module, entity, message, null, 2, 4);
	}
}
