// Stands in for the maker's security framework (com.adventnet.iam.security): a named group of
// throttles and the key (parts joined by '+': url.path, url.dynamic_key) its requests are counted by.
package com.adventnet.iam.security;

import java.util.ArrayList;
import java.util.List;

public class ThrottlesRule {

	public enum Windows { ROLLING }

	public enum Scopes { APPSERVER }

	private final String key;
	private final String name;
	private final boolean watchOnly;
	private final List<ThrottleRule> throttles = new ArrayList<ThrottleRule>();

	/** Counts are kept in this application server (APPSERVER). With watchOnly, a request over the limit is only logged. */
	public ThrottlesRule(Windows window, Scopes scope, String key, String name, boolean watchOnly) {
		this.key = key;
		this.name = name;
		this.watchOnly = watchOnly;
	}

	public void addThrottle(ThrottleRule throttle) {
		throttles.add(throttle);
	}

	String getKey() {
		return key;
	}

	String getName() {
		return name;
	}

	boolean isWatchOnly() {
		return watchOnly;
	}

	List<ThrottleRule> getThrottles() {
		return throttles;
	}
}
