// Stands in for the reports-cloud client library's ServerException: an error answer of the reports
// server (code and message), thrown by ReportClient.
package com.adventnet.zoho.client.report;

public class ServerException extends Exception {

	private final int errorCode;

	public ServerException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
