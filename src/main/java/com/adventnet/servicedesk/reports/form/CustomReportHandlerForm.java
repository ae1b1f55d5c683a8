/*
 * Holds the custom report page's report and chart fields as plain values; every setter stores what
 * it is given, without checks.
 */
package com.adventnet.servicedesk.reports.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The fields of the custom (tabular and matrix) report pages and of their chart settings, filled from the request.
 */
public class CustomReportHandlerForm extends ActionForm {
	/**
	 * Boxed, so an unset module reads as null rather than 0.
	 */
	private Long moduleID;
	private String reportType;
	private String reportTitle;
	private String matrixReportType;
	/**
	 * The chart type and the chart fields below are independent: each chart group keeps its values
	 * whatever chartType is set, and nothing here clears the others.
	 */
	private String chartType;
	/**
	 * Pie chart settings; the display format is the only Long among them, and it is null when
	 * unset.
	 */
	private String pieChartGroupColumn;
	private String pieChartDataColumnSummary;
	private Long pieChartDisplayFormat;
	/**
	 * Bar chart settings: two grouping columns and the barChartBy choice, all kept as strings.
	 */
	private String barXGroup1;
	private String barXGroup2;
	private String barChartBy;
	/**
	 * Line chart settings: the date column, the grouping column and its date format, as given
	 * strings.
	 */
	private String lineXDate;
	private String lineXGroup;
	private String lineXDateFormat;
	/**
	 * Time chart settings; unlike the line and area groups, this one has a separate count column.
	 */
	private String timeXDate;
	private String timeXGroup;
	private String timeYCountColumn;
	private String timeXDateFormat;
	/**
	 * Area chart settings, laid out like the line chart's date, group and date format.
	 */
	private String areaXDate;
	private String areaXGroup;
	private String areaXDateFormat;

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

	public String getMatrixReportType() {
		return matrixReportType;
	}

	public void setMatrixReportType(String matrixReportType) {
		this.matrixReportType = matrixReportType;
	}

	public String getChartType() {
		return chartType;
	}

	public void setChartType(String chartType) {
		this.chartType = chartType;
	}

	public String getPieChartGroupColumn() {
		return pieChartGroupColumn;
	}

	public void setPieChartGroupColumn(String pieChartGroupColumn) {
		this.pieChartGroupColumn = pieChartGroupColumn;
	}

	public String getPieChartDataColumnSummary() {
		return pieChartDataColumnSummary;
	}

	public void setPieChartDataColumnSummary(String pieChartDataColumnSummary) {
		this.pieChartDataColumnSummary = pieChartDataColumnSummary;
	}

	public Long getPieChartDisplayFormat() {
		return pieChartDisplayFormat;
	}

	public void setPieChartDisplayFormat(Long pieChartDisplayFormat) {
		this.pieChartDisplayFormat = pieChartDisplayFormat;
	}

	public String getBarXGroup1() {
		return barXGroup1;
	}

	public void setBarXGroup1(String barXGroup1) {
		this.barXGroup1 = barXGroup1;
	}

	public String getBarXGroup2() {
		return barXGroup2;
	}

	public void setBarXGroup2(String barXGroup2) {
		this.barXGroup2 = barXGroup2;
	}

	public String getBarChartBy() {
		return barChartBy;
	}

	public void setBarChartBy(String barChartBy) {
		this.barChartBy = barChartBy;
	}

	public String getLineXDate() {
		return lineXDate;
	}

	public void setLineXDate(String lineXDate) {
		this.lineXDate = lineXDate;
	}

	public String getLineXGroup() {
		return lineXGroup;
	}

	public void setLineXGroup(String lineXGroup) {
		this.lineXGroup = lineXGroup;
	}

	public String getLineXDateFormat() {
		return lineXDateFormat;
	}

	public void setLineXDateFormat(String lineXDateFormat) {
		this.lineXDateFormat = lineXDateFormat;
	}

	public String getTimeXDate() {
		return timeXDate;
	}

	public void setTimeXDate(String timeXDate) {
		this.timeXDate = timeXDate;
	}

	public String getTimeXGroup() {
		return timeXGroup;
	}

	public void setTimeXGroup(String timeXGroup) {
		this.timeXGroup = timeXGroup;
	}

	public String getTimeYCountColumn() {
		return timeYCountColumn;
	}

	public void setTimeYCountColumn(String timeYCountColumn) {
		this.timeYCountColumn = timeYCountColumn;
	}

	public String getTimeXDateFormat() {
		return timeXDateFormat;
	}

	public void setTimeXDateFormat(String timeXDateFormat) {
		this.timeXDateFormat = timeXDateFormat;
	}

	public String getAreaXDate() {
		return areaXDate;
	}

	public void setAreaXDate(String areaXDate) {
		this.areaXDate = areaXDate;
	}

	public String getAreaXGroup() {
		return areaXGroup;
	}

	public void setAreaXGroup(String areaXGroup) {
		this.areaXGroup = areaXGroup;
	}

	public String getAreaXDateFormat() {
		return areaXDateFormat;
	}

	public void setAreaXDateFormat(String areaXDateFormat) {
		// Stored as given; nothing in the form checks that the format is a valid date pattern.
		this.areaXDateFormat = areaXDateFormat;
	}
}
