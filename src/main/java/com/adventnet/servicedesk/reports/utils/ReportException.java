/*
 * A checked exception that carries a message and a Long error code, which callers read back
 * through getErrorCode. The code may be null.
 */
package com.adventnet.servicedesk.reports.utils;

/**
 * A report that can not be produced, with the error code shown for it.
 */
public class ReportException extends Exception {
	private final Long errorCode;

	public ReportException(String message, Long errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public Long getErrorCode() {
		return errorCode;
	}
}
