// Stand-in for the authentication framework's AuthUtil: the credential of the request being served.
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;

/**
 * Holds the signed-in user's credential for the current thread. The security filter sets it when
 * it has authenticated a request and clears it (null) when the request ends.
 */
public class AuthUtil {
	private static final ThreadLocal<Credential> CREDENTIAL = new ThreadLocal<Credential>();

	public static Credential getUserCredential() {
		return CREDENTIAL.get();
	}

	public static void setUserCredential(Credential credential) {
		if (credential == null) {
			CREDENTIAL.remove();
		} else {
			CREDENTIAL.set(credential);
		}
	}
}
