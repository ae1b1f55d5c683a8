/*
 * Answers whether the request's user holds a named role, leaving the role lookup to
 * ServiceDeskUtil.
 */
package com.adventnet.servicedesk.utils;

import javax.servlet.http.HttpServletRequest;

/**
 * Permission checks for the user of a request. A permission is a role the user holds, directly
 * or through the roles it implies.
 */
public class SDAuthorizationUtil {
	private static SDAuthorizationUtil instance = null;

	private SDAuthorizationUtil() {
	}

	public static synchronized SDAuthorizationUtil getInstance() {
		if (instance == null) {
			instance = new SDAuthorizationUtil();
		}
		return instance;
	}

	public Boolean isUserPermitted(HttpServletRequest request, String permission) throws Exception {
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		// The user id comes from the current thread, and a null id gives false without a lookup.
		return sdUtil.isUserContainsRole(permission, sdUtil.getLoggedInUserID(request));
	}
}
