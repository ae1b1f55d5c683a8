/*
 * Looks up saved API reports and API report modules by id through DBUtilities, with one first-row
 * query per table. getReportInformation merges a report's CustomReport_Details row, the SETTINGS
 * of its APIReport_Details row and its module's entity into one map, from which APIReportConfig
 * rebuilds the report. getEntityName and getRecordUrl both read the module row that getModule
 * fetches.
 */
package com.calvodex.servicedesk.reports.apifw.data;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;

import java.util.HashMap;

/**
 * Reads the saved API reports (CustomReport_Details with APIReport_Details) and the API report
 * modules (APIReport_Modules).
 */
public class APIReportData {
	private static APIReportData apiReportData = null;

	private APIReportData() {
	}

	/**
	 * synchronized so that concurrent first calls share one instance.
	 */
	public static synchronized APIReportData getInstance() {
		if (apiReportData == null) {
			apiReportData = new APIReportData();
		}
		return apiReportData;
	}

	/**
	 * REPORT_TITLE, REPORT_TYPE, MODULE_ID, ENTITY_NAME, FOLDER_ID, OWNERID and SETTINGS (JSON
	 * text) of a saved API report; null when the id is no saved API report.
	 */
	public HashMap getReportInformation(Long reportId) throws Exception {
		Row api = DBUtilities.getInstance().getTheFirstRow("APIReport_Details", new Criteria(Column.getColumn("APIReport_Details", "REPORTID"), reportId, QueryConstants.EQUAL));
		// The custom report row is read only when an API details row exists, so a plain custom
		// report yields null.
		Row report = api == null ? null : DBUtilities.getInstance().getTheFirstRow("CustomReport_Details", new Criteria(Column.getColumn("CustomReport_Details", "REPORTID"), reportId, QueryConstants.EQUAL));
		if (report == null) {
			return null;
		}
		HashMap info = new HashMap();
		// TITLE is preferred; REPORTNAME is the fallback when TITLE is null.
		info.put("REPORT_TITLE", report.get("TITLE") != null ? report.get("TITLE") : report.get("REPORTNAME"));
		info.put("REPORT_TYPE", report.get("REPORT_TYPE"));
		info.put("MODULE_ID", report.get("MODULE_ID"));
		// Resolved through the module, so it is null when the module has no APIReport_Modules row.
		info.put("ENTITY_NAME", getEntityName((Long) report.get("MODULE_ID")));
		info.put("FOLDER_ID", report.get("FOLDER_ID"));
		info.put("OWNERID", report.get("OWNERID"));
		info.put("SETTINGS", api.get("SETTINGS"));
		return info;
	}

	private Row getModule(Long moduleId) throws Exception {
		// A null module id returns null without a query.
		return moduleId == null ? null : DBUtilities.getInstance().getTheFirstRow("APIReport_Modules", new Criteria(Column.getColumn("APIReport_Modules", "MODULE_ID"), moduleId, QueryConstants.EQUAL));
	}

	/** The v3 entity of an API report module; null for a module that is none. */
	public String getEntityName(Long moduleId) throws Exception {
		Row module = getModule(moduleId);
		return module == null ? null : (String) module.get("ENTITY_NAME");
	}

	/** The link of a record of the module (its id appended); null for none. */
	public String getRecordUrl(Long moduleId) throws Exception {
		Row module = getModule(moduleId);
		return module == null ? null : (String) module.get("RECORD_URL");
	}
}
