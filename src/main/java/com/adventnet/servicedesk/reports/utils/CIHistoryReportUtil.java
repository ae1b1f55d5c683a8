/*
 * Sets up and runs one user's CI history report through that user's CoreReportDesigner. The
 * setters write into the designer's state, and generateReport then forces the CI history report
 * type and fills the report. generateCompiledReport first loads the saved report named by the
 * request, which replaces any earlier settings. The report is either exported whole as an HTML
 * preview, or only its first page is filled and the page count is published through a static
 * field.
 */
package com.adventnet.servicedesk.reports.utils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.servicedesk.utils.SDResourceBundle;

/**
 * The CI history report of a user: its settings go into the user's report designer, which lists
 * the CI history records (of one CI, or of all) with the CI history module's columns.
 */
public class CIHistoryReportUtil {
	private static final String CI_HISTORY = "CIHistory Reports";
	/** Pages of the CI history report filled last. */
	private static int qNumberOfPages = 0;

	private final Long userId;
	private final CoreReportDesigner crd;

	public CIHistoryReportUtil(Long userId) {
		this.userId = userId;
		// All settings below go into this designer's state rather than into fields of this object.
		this.crd = DesignerObject.getDesignerObject(userId);
	}

	public static int getQNumberOfPages() {
		return qNumberOfPages;
	}

	/** The report type; none given keeps the designer's (a report being saved keeps its own). */
	public void setReportType(String reportType) {
		// A null type leaves the stored type alone; generateReport overwrites it with the CI
		// history type anyway.
		if (reportType != null) {
			crd.setReportType(reportType);
		}
	}

	/** The module; none given means the CI history module. */
	public void setModuleID(Long moduleId) throws Exception {
		crd.setModuleID(moduleId != null ? moduleId : ReportUtil.getInstance().getCIHistoryModuleID());
	}

	public void setReportName(String reportName) {
		crd.setReportName(reportName);
	}

	public String getReportName() {
		return crd.getReportName();
	}

	/** The title; none given means the CI history report's title in the request's language. */
	public void setReportTitle(String reportTitle, HttpServletRequest req) throws Exception {
		// A title made only of blanks counts as none.
		if (reportTitle == null || reportTitle.trim().isEmpty()) {
			try {
				reportTitle = new SDResourceBundle(req).getString("sdp.reports.cihistory.title");
			} catch (java.util.MissingResourceException e) {
				reportTitle = "CI History Report";
			}
		}
		crd.setReportTitle(reportTitle);
	}

	public void setReportDesc(String reportDesc) {
		crd.setReportDesc(reportDesc);
	}

	public void setFolderId(Long folderId) {
		crd.setFolderId(folderId);
	}

	public Long getFolderId() {
		return crd.getFolderId();
	}

	public void setReportVisibility(String visibility) {
		crd.setReportVisibility(visibility);
	}

	public void setDateFilterColumn(Long dateFilterColumn) {
		crd.setDateFilterColumn(dateFilterColumn);
	}

	public void setPreDateFilterType(String preDateFilterType) {
		crd.setPreDateFilterType(preDateFilterType);
	}

	public void setDateFilterType(Integer dateFilterType) {
		crd.setDateFilterType(dateFilterType);
	}

	/** The from date (yyyy-MM-dd, or milliseconds) of the filter. */
	public void setPreFromDate(String fromDate) throws Exception {
		crd.setPreFromDate(ReportUtil.getInstance().getDateLongValue(fromDate));
	}

	/** The to date of the filter, up to the end of that day. */
	public void setPreToDate(String toDate) throws Exception {
		crd.setPreToDate(ReportUtil.getInstance().getDateLongValue(toDate, "DayEnd"));
	}

	/** The CI whose history is reported; null or 0 for all CIs. */
	public void setHistoryReport(Long ciId) {
		// Negative ids also mean all CIs: -3 or 0 store null, while 42 stores 42.
		crd.setHistoryReport(ciId != null && ciId > 0 ? ciId : null);
	}

	public void setFreshReport(boolean fresh) {
		// Written directly into the user's report properties under <userId>_freshReport, the same
		// key form that the designer's default prefix produces.
		ReportUtil.getInstance().setUserReportProperties(userId + "_freshReport", fresh);
	}

	public void setCriteriaDetails(ArrayList criteriaDetails) {
		crd.setCriteriaDetails(criteriaDetails);
	}

	/**
	 * Fills the designer's report as a CI history report; with EXPORT_ALL_PAGES in prop, all of it as HTML (print preview),
	 * otherwise its first page.
	 */
	public ByteArrayOutputStream generateReport(HttpServletRequest req, Properties prop) throws Exception {
		// A module that was never set falls back to the CI history module.
		if (crd.getModuleID() == null) {
			setModuleID(null);
		}
		crd.setReportType(CI_HISTORY);
		ByteArrayOutputStream report;
		// Only the exact text true selects the preview; any other value, or none, gives the paged
		// first page.
		if ("true".equals(prop.getProperty("EXPORT_ALL_PAGES"))) {
			Properties preview = new Properties();
			preview.setProperty("report_type", "HTML");
			// Fills the report afresh as one unpaginated HTML page and leaves qNumberOfPages as it
			// was.
			report = crd.generateTabularReportPreview(preview);
		} else {
			// With the type forced above, fill lists records here instead of counting them, and
			// the print is kept for the later pages.
			report = crd.generateSummaryReport(req, prop);
			qNumberOfPages = crd.getNumberOfPages();
		}
		return report;
	}

	/** Loads the saved report of the report_id parameter and fills it. */
	public ByteArrayOutputStream generateCompiledReport(HttpServletRequest req, Properties prop, Locale locale) throws Exception {
		// A missing report_id parameter makes Long.valueOf throw NumberFormatException. The load
		// replaces every earlier setting, but generateReport still forces the CI history type.
		crd.editReport(Long.valueOf(req.getParameter("report_id")), locale);
		return generateReport(req, prop);
	}

	/** Loads the saved report of the report_id parameter into the designer for editing. */
	public void editReport(HttpServletRequest req, Long userId, Locale locale) throws Exception {
		crd.editReport(Long.valueOf(req.getParameter("report_id")), locale);
	}
}
