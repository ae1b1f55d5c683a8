// Stand-in for the authentication framework's Credential: the user signed in on a request.
package com.adventnet.authentication;

public class Credential {
	private final Long userId;

	public Credential(Long userId) {
		this.userId = userId;
	}

	public Long getUserId() {
		return userId;
	}
}
