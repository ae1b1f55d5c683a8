/*
 * Carries one error code fixed at construction, with an optional cause. getErrorMessage maps that
 * code to a resource key, and every code other than the three constants falls back to the
 * tool-invocation key.
 */
package com.calvodex.zrmeinteg.common;

/**
 * A failure of the integration the user can act on. The error message is the resource key of the
 * text shown for the error code.
 */
public class IntegrationException extends Exception {

	/** The analytics server refused the configured credentials. */
	public static final int INVALID_CREDENTIALS = 6001;
	/** The integration is not configured for the help desk. */
	public static final int NOT_CONFIGURED = 6010;
	/** The certificate of the analytics server is not trusted or does not match its host name. */
	public static final int SSL_HANDSHAKE_FAILED = 6013;

	private final int errorCode;

	public IntegrationException(int errorCode) {
		// The exception's own message only names the code, e.g. "Integration error 6013"; the text
		// the user sees comes from getErrorMessage.
		super("Integration error " + errorCode);
		this.errorCode = errorCode;
	}

	public IntegrationException(int errorCode, Throwable cause) {
		super("Integration error " + errorCode, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		switch (errorCode) {
		case INVALID_CREDENTIALS:
			return "sdp.admin.zreports.invalid.credentials";
		case NOT_CONFIGURED:
			return "sdp.admin.zreports.not.configured";
		case SSL_HANDSHAKE_FAILED:
			return "sdp.admin.zreports.hostnamevalidation";
		// Any other code, e.g. 6005, gets the generic tool-invocation key.
		default:
			return "sdp.admin.zreports.error.tool.invocation";
		}
	}
}
