// Stands in for the maker's security framework (com.adventnet.iam.security): one limit of a
// ThrottlesRule.
package com.adventnet.iam.security;

public abstract class ThrottleRule {

	/** Counts one request for the key; false when the key is over the limit or still blocked. */
	abstract boolean hit(String key, long now);
}
