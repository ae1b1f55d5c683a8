/*
 * Builds a new CoreReportDesigner for the given user id on every call. Nothing is cached here, so
 * two calls never return the same object.
 */
package com.adventnet.servicedesk.reports.utils;

/**
 * Gives the report designer of a user. The designer keeps what the user chose (module, columns,
 * criteria, date filter, last report) in the user's report properties of ReportUtil, so every
 * designer object of the same user sees the same report.
 */
public class DesignerObject {

	public static CoreReportDesigner getDesignerObject(Long userId) {
		return new CoreReportDesigner(userId);
	}
}
