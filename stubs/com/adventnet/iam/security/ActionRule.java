// Stands in for the maker's security framework (com.adventnet.iam.security): the rule of one URL
// from WEB-INF/security-rules.conf. A line is a path regex (matching the whole request path
// without the context path) followed by key=value settings:
//   auth=none            no sign-in needed (otherwise HTTP Basic sign-in is required)
//   roles=A,B            the user needs one of these roles (checked by the provider's authorize)
//   upload=ext,ext|*     file rule for multipart uploads where the provider gives none
//   upload-max-kb=N      its size limit
//   throttle=1m:30:5m    at most 30 requests a minute per key, then blocked 5 minutes
//   any other key=value  a custom attribute read by the provider (e.g. dynamic-roles=true)
package com.adventnet.iam.security;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Pattern;

public class ActionRule {

	private final Pattern path;
	private boolean authRequired = true;
	private String[] roles;
	private final Map<String, String> customAttributes = new HashMap<String, String>();
	private UploadFileRule uploadRule;
	private ThrottlesRule throttles;

	private ActionRule(Pattern path) {
		this.path = path;
	}

	public String[] getRoles() {
		return roles;
	}

	public String getCustomAttribute(String name) {
		return customAttributes.get(name);
	}

	boolean matches(String requestPath) {
		return path.matcher(requestPath).matches();
	}

	boolean isAuthRequired() {
		return authRequired;
	}

	UploadFileRule getUploadRule() {
		return uploadRule;
	}

	ThrottlesRule getThrottles() {
		return throttles;
	}

	static ActionRule parse(String line) {
		String[] tokens = line.trim().split("\\s+");
		ActionRule rule = new ActionRule(Pattern.compile(tokens[0]));
		String uploadTypes = null;
		long uploadMaxKB = 0;
		for (int i = 1; i < tokens.length; i++) {
			int eq = tokens[i].indexOf('=');
			if (eq <= 0) {
				throw new IllegalArgumentException("Expected key=value in rule: " + line);
			}
			String key = tokens[i].substring(0, eq);
			String value = tokens[i].substring(eq + 1);
			if ("auth".equals(key)) {
				rule.authRequired = !"none".equals(value);
			} else if ("roles".equals(key)) {
				rule.roles = value.split(",");
			} else if ("upload".equals(key)) {
				uploadTypes = value;
			} else if ("upload-max-kb".equals(key)) {
				uploadMaxKB = Long.parseLong(value);
			} else if ("throttle".equals(key)) {
				String[] t = value.split(":");
				rule.throttles = new ThrottlesRule(ThrottlesRule.Windows.ROLLING, ThrottlesRule.Scopes.APPSERVER,
						"url.path+url.dynamic_key", "url", false);
				rule.throttles.addThrottle(new RollingWindowThrottleRule(t[0], Integer.parseInt(t[1]), t[2]));
			} else {
				rule.customAttributes.put(key, value);
			}
		}
		if (uploadTypes != null) {
			rule.uploadRule = new UploadFileRule("*".equals(uploadTypes) ? null
					: new HashSet<String>(Arrays.asList(uploadTypes.toLowerCase().split(","))), uploadMaxKB);
		}
		return rule;
	}
}
