/*
 * Prepares the matrix report column page: one shared instance puts the module's choosable columns
 * and date columns on the request, and the returned name picks the page that renders them.
 */
package com.calvodex.servicedesk.reports.config;

import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.ReportUtil;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Editing of a matrix report: the page where its row, column and summary columns are chosen.
 */
public class MatrixReportConfig {
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static MatrixReportConfig matrixReportConfig = null;

	private MatrixReportConfig() {
	}

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized MatrixReportConfig getInstance() {
		if (matrixReportConfig == null) {
			matrixReportConfig = new MatrixReportConfig();
		}
		return matrixReportConfig;
	}

	/**
	 * Sets the columns of the designer's module to choose from (display_columns) and its date
	 * columns (date_columns); returns the page to show, show_matrix_columns.
	 */
	public String editReport(HttpServletRequest req, Locale locale, CoreReportDesigner crd) throws Exception {
		req.setAttribute("display_columns", ReportUtil.getInstance().getAvailableModuleDisplayColumns(crd.getModuleID(), locale, "display_columns").getRows("ReportColumnDetails"));
		// The date columns come from ReportConfig, for the same module and locale as the display
		// columns.
		req.setAttribute("date_columns", ReportConfig.getInstance().getDateColumns(crd.getModuleID(), locale));
		return "show_matrix_columns";
	}
}
