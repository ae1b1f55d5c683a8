/*
 * Holds the CI history report page's fields as plain values with getters and setters, kept without
 * checks.
 */
package com.adventnet.servicedesk.reports.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The fields of the CI history report pages, filled from the request.
 */
public class CIHistoryReportHandlerForm extends ActionForm {
	private String reportType;
	/**
	 * Boxed types default to null, so an id that was never set reads as null, not 0.
	 */
	private Long moduleID;
	private String reportName;
	private String reportTitle;
	private Long historyReport;
	private Long dateFilterColumn;
	/**
	 * The current date filter is an Integer, while preDateFilterType is a String; the two are not
	 * converted into each other here.
	 */
	private Integer dateFilterType;
	private String preDateFilterType;
	/**
	 * The dates are kept as the strings given; nothing here parses them or checks their format.
	 */
	private String preFromDate;
	private String preToDate;

	public String getReportType() {
		return reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	public Long getModuleID() {
		return moduleID;
	}

	public void setModuleID(Long moduleID) {
		this.moduleID = moduleID;
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public String getReportTitle() {
		return reportTitle;
	}

	public void setReportTitle(String reportTitle) {
		this.reportTitle = reportTitle;
	}

	public Long getHistoryReport() {
		return historyReport;
	}

	public void setHistoryReport(Long historyReport) {
		this.historyReport = historyReport;
	}

	public Long getDateFilterColumn() {
		return dateFilterColumn;
	}

	public void setDateFilterColumn(Long dateFilterColumn) {
		this.dateFilterColumn = dateFilterColumn;
	}

	public Integer getDateFilterType() {
		return dateFilterType;
	}

	public void setDateFilterType(Integer dateFilterType) {
		this.dateFilterType = dateFilterType;
	}

	public String getPreDateFilterType() {
		return preDateFilterType;
	}

	public void setPreDateFilterType(String preDateFilterType) {
		this.preDateFilterType = preDateFilterType;
	}

	public String getPreFromDate() {
		return preFromDate;
	}

	public void setPreFromDate(String preFromDate) {
		this.preFromDate = preFromDate;
	}

	public String getPreToDate() {
		return preToDate;
	}

	public void setPreToDate(String preToDate) {
		this.preToDate = preToDate;
	}
}
