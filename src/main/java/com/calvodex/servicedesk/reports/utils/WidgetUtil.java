/*
 * Creates and renames dashboard widgets built from saved reports, through one shared instance.
 * Both operations read their input from request parameters and tie each widget to the signed-in
 * user, so users can rename only the widgets they added.
 */
package com.calvodex.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Report charts the user keeps as dashboard widgets (Report_Widgets).
 */
public class WidgetUtil {
	private static WidgetUtil widgetUtil = null;
	private final Logger logger = Logger.getLogger(WidgetUtil.class.getName());

	private WidgetUtil() {
	}

	public static synchronized WidgetUtil getInstance() {
		if (widgetUtil == null) {
			widgetUtil = new WidgetUtil();
		}
		return widgetUtil;
	}

	/**
	 * Adds the chart of the saved report (report_id) as a widget named widget_name (the report's
	 * title when absent) of the signed-in user; returns the widget id.
	 */
	public Long addReportChartAsWidget(HttpServletRequest req) throws Exception {
		// A missing or non-numeric report_id throws NumberFormatException before any lookup.
		Long reportId = Long.valueOf(req.getParameter("report_id"));
		Row report = DataAccessUtil.getInstance().get("CustomReport_Details", new Criteria(Column.getColumn("CustomReport_Details", "REPORTID"), reportId, QueryConstants.EQUAL)).getFirstRow("CustomReport_Details");
		if (report == null) {
			throw new Exception("Report " + reportId + " does not exist");
		}
		String name = req.getParameter("widget_name");
		DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("Report_Widgets");
		row.set("REPORTID", reportId);
		row.set("USERID", ServiceDeskUtil.getInstance().getLoggedInUserID(req));
		// A blank or whitespace-only name falls back to the report's title; for example, "  "
		// becomes the title and " Sales " becomes "Sales".
		row.set("WIDGET_NAME", name == null || name.trim().isEmpty() ? report.get("TITLE") : name.trim());
		row.set("CREATEDTIME", System.currentTimeMillis());
		dObj.addRow(row);
		DataAccessUtil.getInstance().add(dObj);
		// WIDGET_ID is read after the add, the step that gives the row its id.
		logger.log(Level.INFO, "Report :: Widget {0} added for report {1}", new Object[] { row.get("WIDGET_ID"), reportId });
		return (Long) row.get("WIDGET_ID");
	}

	/** Renames the user's widget widget_id to widget_name; another user's widget is refused. */
	public void updateWidgetSettings(HttpServletRequest req) throws Exception {
		Long widgetId = Long.valueOf(req.getParameter("widget_id"));
		String name = req.getParameter("widget_name");
		DataObject dObj = DataAccessUtil.getInstance().get("Report_Widgets", new Criteria(Column.getColumn("Report_Widgets", "WIDGET_ID"), widgetId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("Report_Widgets", "USERID"), ServiceDeskUtil.getInstance().getLoggedInUserID(req), QueryConstants.EQUAL)));
		Row row = dObj.getFirstRow("Report_Widgets");
		if (row == null) {
			throw new Exception("Widget " + widgetId + " does not exist");
		}
		// This check comes after the lookup, so a missing widget is reported before an empty name.
		if (name == null || name.trim().isEmpty()) {
			throw new Exception("Widget name is empty");
		}
		row.set("WIDGET_NAME", name.trim());
		// updateRow marks the changed row in the data object, and update then writes it to the
		// database.
		dObj.updateRow(row);
		DataAccessUtil.getInstance().update(dObj);
	}
}
