/*
 * Grants access to a request from attributes on its rule: the value of the request parameter the
 * rule names selects a comma-separated role list, and the user passes on holding any role in it.
 */
package com.calvodex.servicedesk.filter;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Authorizes URLs whose rule has dynamic-roles=true, where the roles depend on the request: the
 * rule's role-param names a request parameter, and roles.&lt;value&gt; lists the roles (any one
 * of them) for each value. A value without roles listed is refused.
 */
public class CustomRolesImpl {

	public boolean authorize(HttpServletRequest request, HttpServletResponse response, ActionRule rule) throws Exception {
		String param = rule.getCustomAttribute("role-param");
		String value = param != null ? request.getParameter(param) : null;
		String roles = value != null ? rule.getCustomAttribute("roles." + value) : null;
		if (roles == null) {
			return false;
		}
		// Roles are split on commas exactly as written, with no trimming. For example, with
		// role-param "mode", a request with mode=edit and roles.edit "A,B" lets a user holding A
		// or B through.
		for (String role : roles.split(",")) {
			if (ServiceDeskUtil.getInstance().isUserContainsRole(role)) {
				return true;
			}
		}
		return false;
	}
}
