/*
 * Checked exception carrying a numeric error code beside its message, so callers can tell an
 * unreadable sheet apart from a file that is not a workbook.
 */
package com.calvodex.servicedesk.imports;

/**
 * A spreadsheet the wizard cannot read: 5001 when the sheet to import is missing or has no header
 * row, 5002 when the file is no workbook.
 */
public class ExcelException extends Exception {

	private final int errorCode;

	public ExcelException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
