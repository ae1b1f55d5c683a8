/*
 * Holds the summary wizard's posted choices. Every field but the sub-report list is stored and
 * returned as given. The list is parsed from text into ids on the way in, so the getter always
 * sees Long values.
 */
package com.adventnet.servicedesk.reports.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The fields of the summary report wizard, filled from the request. The chosen sub-reports come as the parameter displaySubReportList (one value per sub-report id).
 */
public class SummaryReportHandlerForm extends ActionForm {
	private Long moduleID;
	private String reportType;
	private String reportTitle;
	private String reportName;
	private Long dateFilterColumn;
	private Integer dateFilterType;
	private String preDateFilterType;
	private String preFromDate;
	private String preToDate;
	private Long[] displaySubReportList;

	public Long getModuleID() {
		return moduleID;
	}

	public void setModuleID(Long moduleID) {
		this.moduleID = moduleID;
	}

	public String getReportType() {
		return reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	public String getReportTitle() {
		return reportTitle;
	}

	public void setReportTitle(String reportTitle) {
		this.reportTitle = reportTitle;
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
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

	public Long[] getDisplaySubReportList() {
		return displaySubReportList;
	}

	/**
	 * Takes the raw parameter values and keeps them as ids: each value is trimmed and then parsed,
	 * so {" 12", "7 "} becomes {12, 7}. A value that is not a number throws NumberFormatException,
	 * and a null array throws NullPointerException at ids.length; an empty array gives an empty
	 * list.
	 */
	public void setDisplaySubReportList(String[] ids) {
		// Builds a new array on each call, so a second call replaces the earlier list instead of
		// adding to it.
		displaySubReportList = new Long[ids.length];
		for (int i = 0; i < ids.length; i++) {
			displaySubReportList[i] = Long.valueOf(ids[i].trim());
		}
	}
}
