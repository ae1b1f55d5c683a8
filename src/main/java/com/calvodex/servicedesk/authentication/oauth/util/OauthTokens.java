/*
 * Immutable value holding one token set. expiryTime is an absolute epoch time in milliseconds, not
 * a duration, as OauthServlet computes it.
 */
package com.calvodex.servicedesk.authentication.oauth.util;

/**
 * The tokens an OAuth authorization gave: the access token, the refresh token and when the access
 * token expires (milliseconds).
 */
public class OauthTokens {

	private final String accessToken;
	/**
	 * May be null when the token response carried no refresh token.
	 */
	private final String refreshToken;
	private final long expiryTime;

	public OauthTokens(String accessToken, String refreshToken, long expiryTime) {
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
		this.expiryTime = expiryTime;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public long getExpiryTime() {
		return expiryTime;
	}
}
