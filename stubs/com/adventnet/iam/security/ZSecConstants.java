// Stands in for the maker's security framework (com.adventnet.iam.security): constants shared by
// the security filter and its provider.
package com.adventnet.iam.security;

public class ZSecConstants {

	/** Type passed to isTrusted when a state-changing request carries an Origin header. */
	public static final int ORIGIN_CHECK = 1;
}
