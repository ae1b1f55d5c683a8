// Stands in for the maker's security framework (com.adventnet.iam.security): the hooks the
// security filter calls; an application subclasses it and names the subclass in the filter's
// init-param "security-provider". These defaults add nothing to the URL rules.
package com.adventnet.iam.security;

import java.net.URI;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DefaultSecurityProvider {

	/** Called for a signed-in user; throws IAMSecurityException to refuse. */
	public void authorize(HttpServletRequest request, HttpServletResponse response, ActionRule rule) {
	}

	/** The rule for one uploaded file, or null to use the URL rule's upload setting. */
	public UploadFileRule getDynamicFileRule(HttpServletRequest request, ActionRule actionRule, UploadedFileItem fileItem) {
		return null;
	}

	/** A last change to the file rule before the file is checked. */
	public UploadFileRule getUpdatedFileRule(HttpServletRequest request, UploadFileRule uploadRule) {
		return uploadRule;
	}

	/** The url.dynamic_key part of a throttle key: by default the client address. */
	public String getDynamicThrottlesKey(HttpServletRequest request, ActionRule rule, ThrottlesRule throttles, String throttlesName) {
		return ((SecurityRequestWrapper) request).getRemoteUserIPAddr();
	}

	/** Throttles added to the URL rule's own, or null. */
	public List<ThrottlesRule> getDynamicThrottlesRuleList(HttpServletRequest request, ActionRule rule) {
		return null;
	}

	/** True turns off every throttle for this request. */
	public boolean isDOSControlDisabled(HttpServletRequest request, ActionRule rule) {
		return false;
	}

	/** An origin is trusted when its scheme, host and port are the request's own. */
	public boolean isTrusted(HttpServletRequest request, String origin, int type) {
		try {
			URI uri = new URI(origin);
			int port = uri.getPort() != -1 ? uri.getPort() : ("https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80);
			return request.getScheme().equalsIgnoreCase(uri.getScheme())
					&& request.getServerName().equalsIgnoreCase(uri.getHost())
					&& request.getServerPort() == port;
		} catch (Exception e) {
			return false;
		}
	}
}
