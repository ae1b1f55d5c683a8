/*
 * Prepares the tabular report column page: one shared instance puts every choosable column and the
 * preselected main columns of the designer's module on the request, then names the page to render.
 */
package com.calvodex.servicedesk.reports.config;

import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.ReportUtil;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Editing of a tabular report: its columns page.
 */
public class TabularReportConfig {
	/**
	 * Set once, by the first getInstance call.
	 */
	private static TabularReportConfig tabularReportConfig = null;

	private TabularReportConfig() {
	}

	/**
	 * Synchronized so two first calls cannot each build an instance.
	 */
	public static synchronized TabularReportConfig getInstance() {
		if (tabularReportConfig == null) {
			tabularReportConfig = new TabularReportConfig();
		}
		return tabularReportConfig;
	}

	/**
	 * Sets the columns of the designer's module (display_columns) and the report's columns, the
	 * module's main ones (selected_columns); returns the page to show, show_display_columns.
	 */
	public String editReport(HttpServletRequest req, Locale locale, CoreReportDesigner crd) throws Exception {
		// One ReportUtil instance serves both lookups, and both are keyed by the designer's module
		// id.
		ReportUtil reportUtil = ReportUtil.getInstance();
		req.setAttribute("display_columns", reportUtil.getAvailableModuleDisplayColumns(crd.getModuleID(), locale, "display_columns").getRows("ReportColumnDetails"));
		req.setAttribute("selected_columns", reportUtil.getMainReportColumnIds(crd.getModuleID(), true));
		return "show_display_columns";
	}
}
