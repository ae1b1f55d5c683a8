/*
 * A checked exception that carries an integer step code and its cause. The message joins both, for
 * example "SSL import error 81003: " followed by the cause's message.
 */
package com.calvodex.servicedesk.ssl.framework.server.exception;

/**
 * Failure of a step of the SSL certificate import, carrying the numeric code of the step that
 * failed (for example 81002 when the keystore could not be built).
 */
public class SyMException extends Exception {

	private final int errorCode;

	public SyMException(int errorCode, Throwable cause) {
		// With a null cause the message is only "SSL import error" and the code.
		super("SSL import error " + errorCode + (cause != null ? ": " + cause.getMessage() : ""), cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return this.errorCode;
	}
}
