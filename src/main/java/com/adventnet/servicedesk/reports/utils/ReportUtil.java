/*
 * Serves the report pages through one lazily created singleton. Per-user designer state lives in
 * an in-memory map whose keys begin with "<userId>_", so clearing a user removes all of it by
 * prefix. Access checks, settings, and module, column and sub-report metadata read the persistence
 * tables, with names localized through the user's resource bundle. Entered dates become
 * milliseconds in the user's time zone. The export path loads a compiled report, keeps one filled
 * print per user on disk, and exports it by file type. Mailed or downloaded files can be wrapped
 * in an AES zip under a password looked up per user.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.common.DateTime;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.export.HtmlExporter;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;
import net.sf.jasperreports.engine.type.BandTypeEnum;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.engine.util.JRSaver;
import net.sf.jasperreports.export.Exporter;
import net.sf.jasperreports.export.SimpleCsvReportConfiguration;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleHtmlExporterOutput;
import net.sf.jasperreports.export.SimpleHtmlReportConfiguration;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimplePdfReportConfiguration;
import net.sf.jasperreports.export.SimpleReportExportConfiguration;
import net.sf.jasperreports.export.SimpleWriterExporterOutput;
import net.sf.jasperreports.export.SimpleXlsReportConfiguration;
import net.sf.jasperreports.export.SimpleXlsxReportConfiguration;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The shared helpers of the report pages: who may see what, the per-user report properties (the
 * designer's state, kept in memory under keys that start with the user id), the module, column and
 * criteria metadata, date filters, JasperReports loading, exporting and the saved JasperPrint,
 * file protection, and mail of a report.
 */
public class ReportUtil {
	private static ReportUtil reportUtil = null;
	private static final Logger logger = Logger.getLogger(ReportUtil.class.getName());

	/** Predefined date filters by id; getFromToDate takes the name lower-cased with underscores. */
	private static final String[] DATE_FILTER_TYPES = { null, "Today", "This Week", "Last Week", "This Month", "Last Month", "This Quarter", "Last Quarter", "This Year", "Last Year", "Yesterday" };
	/**
	 * Index 0 is null so that a type's id is its position. This makes "Tabular Reports" id 1 and
	 * "Request Metrics Report" id 6.
	 */
	private static final String[] REPORT_TYPES = { null, "Tabular Reports", "Matrix Reports", "Summary Reports", "QTabular Reports", "CIHistory Reports", "Request Metrics Report" };

	/**
	 * Shared by every user, and lost on restart. ConcurrentHashMap accepts neither null keys nor
	 * null values, which is why the setter below turns a null value into a removal.
	 */
	private final Map<String, Object> userProperties = new ConcurrentHashMap<String, Object>();

	private ReportUtil() {
	}

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized ReportUtil getInstance() {
		if (reportUtil == null) {
			reportUtil = new ReportUtil();
		}
		return reportUtil;
	}

	/**
	 * Same instance as getInstance.
	 */
	public static ReportUtil getObject() {
		return getInstance();
	}

	public CoreReportDesigner getDesignerObject(Long userId, HttpServletRequest req) {
		// The request is not consulted, and each call hands back a fresh designer from
		// DesignerObject.
		return DesignerObject.getDesignerObject(userId);
	}

	// ------------------------------------------------------------------ per-user properties

	/** Stores value under key; a null value removes the key. */
	public void setUserReportProperties(String key, Object value) {
		// Putting null into a ConcurrentHashMap throws, so a null value removes the key instead. A
		// null key throws either way.
		if (value == null) {
			userProperties.remove(key);
		} else {
			userProperties.put(key, value);
		}
	}

	public Object getUserReportProperties(String key) {
		return userProperties.get(key);
	}

	public void removeUserProperty(String key) {
		userProperties.remove(key);
	}

	/** Removes every property of the user (the keys starting with "<userId>_"). */
	public void clearUserProperties(Long userId) {
		// The trailing underscore keeps users apart: clearing user 1 removes "1_userRole" but not
		// "12_userRole".
		String prefix = userId + "_";
		// removeIf on the key-set view removes the matching entries from the map itself.
		userProperties.keySet().removeIf(key -> key.startsWith(prefix));
	}

	/**
	 * Records what the user may do on the report pages, under "<userId>_userRole" (a map of
	 * canView, canCreate, canModify, canDelete, customSettings, customFilters, canSchedule).
	 */
	public void setUserRole(Long userId, Boolean canView, Boolean canCreate, Boolean canModify, Boolean canDelete, Boolean customSettings, Boolean customFilters, boolean canSchedule) {
		// Boxed flags passed as null are stored as null in the HashMap; only canSchedule is always
		// true or false.
		HashMap<String, Boolean> role = new HashMap<String, Boolean>();
		role.put("canView", canView);
		role.put("canCreate", canCreate);
		role.put("canModify", canModify);
		role.put("canDelete", canDelete);
		role.put("customSettings", customSettings);
		role.put("customFilters", customFilters);
		role.put("canSchedule", canSchedule);
		setUserReportProperties(userId + "_userRole", role);
	}

	/**
	 * The request's parameters (first value each), with report_type (the file_type parameter, else
	 * HTML) and reportId (the report_id parameter) filled in. An empty set for no request.
	 */
	public Properties getProperties(HttpServletRequest req) {
		Properties prop = new Properties();
		// Even with no request, the set is not empty: it holds report_type HTML.
		if (req == null) {
			prop.setProperty("report_type", "HTML");
			return prop;
		}
		Enumeration names = req.getParameterNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			// For a parameter sent more than once, getParameter gives only its first value.
			String value = req.getParameter(name);
			if (value != null) {
				prop.setProperty(name, value);
			}
		}
		String fileType = req.getParameter("file_type");
		// Written after the copy loop, so it replaces any parameter that was itself named
		// report_type.
		prop.setProperty("report_type", fileType != null ? fileType : "HTML");
		String reportId = req.getParameter("report_id");
		// Only an all-digit id is copied as reportId: "42" is kept, while "42a" or "" is not. The
		// raw report_id parameter is still in the set from the loop.
		if (reportId != null && reportId.matches("\\d+")) {
			prop.setProperty("reportId", reportId);
		}
		return prop;
	}

	// ------------------------------------------------------------------ access

	/**
	 * Null when the signed-in user may go on: the user has the ViewReports permission, the module
	 * (when given) is a report module and the report (when given) is the user's own or public.
	 * Otherwise the refusal forward of throwReportException.
	 */
	public ActionForward checkAuthorisation(ActionMapping map, Long reportId, Long moduleId, String module) throws Exception {
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		Long userId = sdUtil.getUserId();
		// The checks run in this order, and the first that fails decides the logged message. All
		// of them lead to the same AuthError forward.
		if (!sdUtil.isUserContainsRole("ViewReports")) {
			return throwReportException(map, "Reports (" + module + ") are accessed without the ViewReports permission");
		}
		// Module ids are checked against the cached Report_Modules rows, so an unknown id is
		// refused.
		if (moduleId != null && getModuleRow(moduleId) == null) {
			return throwReportException(map, "Report module " + moduleId + " does not exist");
		}
		// An id with no CustomReport_Details row is refused as well, because isReportAccessible is
		// false without a row.
		if (reportId != null && !isReportAccessible(reportId, userId)) {
			return throwReportException(map, "Report " + reportId + " is not accessible to user " + userId);
		}
		return null;
	}

	private boolean isReportAccessible(Long reportId, Long userId) throws Exception {
		Row row = getReportRow(reportId);
		// Boolean.TRUE.equals treats a null ISPUBLIC as not public. A private report passes only
		// when OWNERID equals the signed-in user.
		return row != null && (Boolean.TRUE.equals(row.get("ISPUBLIC")) || userId.equals(row.get("OWNERID")));
	}

	Row getReportRow(Long reportId) throws Exception {
		// Package-private lookup shared by access checks, type and folder lookups. Callers treat
		// null as "no such report".
		return DBUtilities.getInstance().getTheFirstRow("CustomReport_Details", new Criteria(Column.getColumn("CustomReport_Details", "REPORTID"), reportId, QueryConstants.EQUAL));
	}

	/** Logs the refusal and returns the AuthError forward (the no-privilege page). */
	public ActionForward throwReportException(ActionMapping map, String message) {
		logger.log(Level.WARNING, "Report :: Access refused: {0}", message);
		// The caller must return this forward for the refusal page to be shown. A null return from
		// checkAuthorisation means go on.
		return map.findForward("AuthError");
	}

	/** Writes the exception's message as the plain-text body of the response. */
	public void showErrorMessage(HttpServletResponse res, Exception e) {
		try {
			// The content type is set before getWriter is taken so that it applies to the writer.
			res.setContentType("text/plain");
			PrintWriter pout = res.getWriter();
			// An exception without a message shows its toString, so a bare NullPointerException
			// still writes its class name.
			pout.print(e.getMessage() != null ? e.getMessage() : e.toString());
			// Closing the writer commits the response, so nothing can be written to it afterwards.
			pout.close();
		} catch (Exception ex) {
			// Write failures are only logged at INFO and never reach the caller.
			logger.log(Level.INFO, "Report :: Error message could not be written", ex);
		}
	}

	/**
	 * True when the schedule (instance) belongs to the user, or the user is an administrator.
	 */
	public boolean isInstanceAllowed(Long instanceId, Long userId) throws Exception {
		Row row = DBUtilities.getInstance().getTheFirstRow("Report_Schedule", new Criteria(Column.getColumn("Report_Schedule", "SCHEDULE_ID"), instanceId, QueryConstants.EQUAL));
		// A schedule id with no row gives false even for an SDAdmin, because the null check comes
		// first.
		return row != null && (userId.equals(row.get("USERID")) || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId));
	}

	// ------------------------------------------------------------------ settings

	/**
	 * The report settings (GlobalConfig category REPORT_SETTINGS); whole numbers come as Integer.
	 */
	public Hashtable getReportSettingVariables() throws Exception {
		Hashtable settings = new Hashtable();
		Iterator it = ServiceDeskUtil.getInstance().getGlobalConfigCache().getRows("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "REPORT_SETTINGS", QueryConstants.EQUAL));
		while (it.hasNext()) {
			Row row = (Row) it.next();
			// Hashtable refuses null values, so a missing PARAMVALUE is stored as "".
			String value = row.get("PARAMVALUE") == null ? "" : row.get("PARAMVALUE").toString();
			// One to nine digits always fit in an int, so "30" and "0030" both become Integer 30.
			// "-5", "1.5" and a ten-digit value stay strings.
			settings.put(row.get("PARAMETER"), value.matches("\\d{1,9}") ? (Object) Integer.valueOf(value) : value);
		}
		return settings;
	}

	private String getReportSetting(String name, String defaultValue) throws Exception {
		return GlobalConfigUtil.getInstance().getGlobalConfigValue(name, "REPORT_SETTINGS", defaultValue);
	}

	/** "true" when exported and mailed reports go out as password-protected zip files. */
	public String isFileProtectionRequired() throws Exception {
		// Only "true" in any letter case gives "true": "TRUE" gives "true" and "yes" gives
		// "false". The result is text, not a boolean.
		return String.valueOf("true".equalsIgnoreCase(getReportSetting("FILE_PROTECTION", "false")));
	}

	/** Class name of the ReportRequestScheduler to use, or "NA" for the default one. */
	public String getRequestSchedulerClass() throws Exception {
		return getReportSetting("SCHEDULER_CLASS", "NA");
	}

	public int maxColumnsBarChart() throws Exception {
		// A setting that is not a whole number throws NumberFormatException to the caller instead
		// of falling back to 10.
		return Integer.parseInt(getReportSetting("maxColumnsBarChart", "10"));
	}

	public String getOrganizationAddress() throws Exception {
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("ADDRESS", "ORGANIZATION", "");
	}

	public String getUserName(Long userId) throws Exception {
		return ServiceDeskUtil.getInstance().getUserName(userId);
	}

	public String getCurrentTimeStamp() {
		// Timestamp.toString gives yyyy-mm-dd hh:mm:ss.fffffffff in the JVM's default time zone,
		// not the user's.
		return new Timestamp(System.currentTimeMillis()).toString();
	}

	/** The log text cut to the 4000 characters a system log description holds. */
	public String getTrimmedLogMessage(StringBuffer log) {
		// A 5000-character log keeps its first 4000 characters; shorter logs are returned whole.
		return log.length() > 4000 ? log.substring(0, 4000) : log.toString();
	}

	// ------------------------------------------------------------------ chart types

	/** Pie-like charts of one series: pie (1), donut (14), funnel (15), pyramid (16), web (17). */
	public boolean isSingleSeriesChart(long chartType) {
		// The five chart tests below cover disjoint ids, so a type id matches at most one of them.
		// For example, 15 is single-series here and 13 is not.
		return chartType == 1 || (chartType >= 14 && chartType <= 17);
	}

	/** Bar (4), stacked bar (6) and scatter (18) charts. */
	public boolean isBarChartFamily(long chartType) {
		return chartType == 4 || chartType == 6 || chartType == 18;
	}

	/** Line charts of several series: 10, 13, sunburst (19) and packed bubble (20). */
	public boolean isMultiSeriesChart(long chartType) {
		return chartType == 10 || chartType == 13 || chartType == 19 || chartType == 20;
	}

	public boolean isTimeSeriesChart(long chartType) {
		return chartType == 11;
	}

	public boolean isAreaChart(long chartType) {
		return chartType == 12;
	}

	// ------------------------------------------------------------------ modules and columns

	/** The report modules (Report_Modules), their names being resource keys. */
	public DataObject getModuleNames() throws Exception {
		// On a miss, the whole Report_Modules table is read and added to the REPORT_META cache, so
		// later calls can be served from it.
		DataObject dObj = (DataObject) CacheUtil.getFromCache("REPORT_META", "Report_Modules", true);
		if (dObj == null) {
			dObj = DataAccessUtil.getInstance().get("Report_Modules", (Criteria) null);
			CacheUtil.addToCache("REPORT_META", "Report_Modules", dObj, Collections.singletonList("Report_Modules"));
			dObj = (DataObject) dObj.clone();
		}
		return dObj;
	}

	Row getModuleRow(Long moduleId) throws Exception {
		// Null for an unknown module, which is what checkAuthorisation relies on.
		return getModuleNames().getRow("Report_Modules", new Criteria(Column.getColumn("Report_Modules", "MODULE_ID"), moduleId, QueryConstants.EQUAL));
	}

	/** The module whose records are the CI history. */
	public Long getCIHistoryModuleID() throws Exception {
		// Takes the first module flagged ISCIHISTORY, and gives null when none is flagged.
		Row row = getModuleNames().getRow("Report_Modules", new Criteria(Column.getColumn("Report_Modules", "ISCIHISTORY"), Boolean.TRUE, QueryConstants.EQUAL));
		return row == null ? null : (Long) row.get("MODULE_ID");
	}

	private static String localize(SDResourceBundle bnd, String key) {
		// Any lookup failure, such as a missing key, falls back to the key itself, so untranslated
		// names still show.
		try {
			return bnd.getString(key);
		} catch (Exception e) {
			return key;
		}
	}

	/**
	 * The module's columns (ReportColumnDetails), display names in the locale's language. The
	 * purpose (display_columns, filter) names the page asking; every column serves both.
	 */
	public DataObject getAvailableModuleDisplayColumns(Long moduleId, Locale locale, String purpose) throws Exception {
		// The purpose only appears in the log; every purpose gets the same rows.
		logger.log(Level.FINE, "Report :: Columns of module {0} for {1}", new Object[] { moduleId, purpose });
		// Read fresh on each call, so the names changed below affect only the returned DataObject.
		DataObject dObj = DataAccessUtil.getInstance().get("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "MODULE_ID"), moduleId, QueryConstants.EQUAL));
		SDResourceBundle bnd = new SDResourceBundle(locale);
		Iterator it = dObj.getRows("ReportColumnDetails");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			// DISPLAY_NAME is overwritten in place with the localized text.
			row.set("DISPLAY_NAME", localize(bnd, (String) row.get("DISPLAY_NAME")));
		}
		return dObj;
	}

	public DataObject getAvailableModuleDisplayColumns(Long moduleId, Locale locale) throws Exception {
		return getAvailableModuleDisplayColumns(moduleId, locale, null);
	}

	/** The criteria limited to the columns of the module. */
	public Criteria getReportColumnScopingCriteria(Long moduleId, Criteria criteria) {
		Criteria scope = new Criteria(Column.getColumn("ReportColumnDetails", "MODULE_ID"), moduleId, QueryConstants.EQUAL);
		// A null criteria gives the module condition alone; otherwise both must hold.
		return criteria == null ? scope : criteria.and(scope);
	}

	/** The columns of the given ids, display names in the locale's language. */
	public DataObject getColumnDetails(Object[] columnIds, Locale locale) throws Exception {
		// One IN query for all ids. Ids with no row are simply absent from the result.
		DataObject dObj = DataAccessUtil.getInstance().get("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), columnIds, QueryConstants.IN));
		SDResourceBundle bnd = new SDResourceBundle(locale);
		Iterator it = dObj.getRows("ReportColumnDetails");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			row.set("DISPLAY_NAME", localize(bnd, (String) row.get("DISPLAY_NAME")));
		}
		return dObj;
	}

	/**
	 * Display names by column id of those of the given columns of the module whose value type is
	 * one of types (such as java.util.Date).
	 */
	public HashMap getColumnDetails(Long moduleId, ArrayList columnIds, String[] types, Locale locale) throws Exception {
		DataObject dataTypes = ReportDataUtil.getInstance().getReportDataTypes();
		List<String> typeNames = Arrays.asList(types);
		HashMap cols = new LinkedHashMap();
		Iterator it = getAvailableModuleDisplayColumns(moduleId, locale).getRows("ReportColumnDetails");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			// The column's DATA_TYPE is looked up in RDTDefinition to get a TYPE_NAME to compare
			// against types.
			Row type = dataTypes.getRow("RDTDefinition", new Criteria(Column.getColumn("RDTDefinition", "TYPE_ID"), row.get("DATA_TYPE"), QueryConstants.EQUAL));
			// A column is kept only if it was asked for, its type is known and its TYPE_NAME is in
			// types. Ids outside the module drop out. The LinkedHashMap keeps the order the
			// module's rows come in, not the order of columnIds.
			if (columnIds.contains(row.get("COLUMN_ID")) && type != null && typeNames.contains(type.get("TYPE_NAME"))) {
				cols.put(row.get("COLUMN_ID"), row.get("DISPLAY_NAME"));
			}
		}
		return cols;
	}

	/** Ids of the module's main report columns (onlyMain), or of all its columns. */
	public ArrayList getMainReportColumnIds(Long moduleId, boolean onlyMain) throws Exception {
		Criteria cri = new Criteria(Column.getColumn("ReportColumnDetails", "MODULE_ID"), moduleId, QueryConstants.EQUAL);
		if (onlyMain) {
			// onlyMain adds an ISMAIN = true condition to the module filter.
			cri = cri.and(new Criteria(Column.getColumn("ReportColumnDetails", "ISMAIN"), Boolean.TRUE, QueryConstants.EQUAL));
		}
		ArrayList ids = new ArrayList();
		Iterator it = DataAccessUtil.getInstance().get("ReportColumnDetails", cri).getRows("ReportColumnDetails");
		while (it.hasNext()) {
			ids.add(((Row) it.next()).get("COLUMN_ID"));
		}
		return ids;
	}

	/** The sub-reports of a summary report module, names in the signed-in user's language by id. */
	public HashMap getSummarySubReports(Long moduleId) throws Exception {
		HashMap subReports = new LinkedHashMap();
		// Names follow the signed-in user's bundle, not a locale passed in.
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		Iterator it = DataAccessUtil.getInstance().get("Report_SubReports", new Criteria(Column.getColumn("Report_SubReports", "MODULE_ID"), moduleId, QueryConstants.EQUAL)).getRows("Report_SubReports");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			subReports.put(row.get("SUBREPORT_ID"), localize(bnd, (String) row.get("SUBREPORT_NAME")));
		}
		return subReports;
	}

	/** The columns the given sub-reports group by, in the order of the ids. */
	public ArrayList getSubReportColumnIds(Long[] subReportIds) throws Exception {
		ArrayList ids = new ArrayList();
		// One query fetches all rows; the loop below then restores the caller's order.
		DataObject dObj = DataAccessUtil.getInstance().get("Report_SubReports", new Criteria(Column.getColumn("Report_SubReports", "SUBREPORT_ID"), subReportIds, QueryConstants.IN));
		// Order follows subReportIds. Unknown ids are skipped and repeated ids repeat, so [7, 2,
		// 7] gives the columns of 7, 2 and 7.
		for (Long id : subReportIds) {
			Row row = dObj.getRow("Report_SubReports", new Criteria(Column.getColumn("Report_SubReports", "SUBREPORT_ID"), id, QueryConstants.EQUAL));
			if (row != null) {
				ids.add(row.get("COLUMN_ID"));
			}
		}
		return ids;
	}

	/** The distinct values of a column of the module, for the pick list of the filter page. */
	public ArrayList getColumnData(Long moduleId, Long columnId, Locale locale) throws Exception {
		// The column must belong to the module, otherwise an empty list is returned without
		// touching the database.
		Row col = DBUtilities.getInstance().getTheFirstRow("ReportColumnDetails", getReportColumnScopingCriteria(moduleId, new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), columnId, QueryConstants.EQUAL)));
		ArrayList values = new ArrayList();
		if (col == null) {
			return values;
		}
		// Table and column names come from the metadata row; the statement binds no parameters.
		// Nulls are left out, and ORDER BY 1 sorts by the single selected column.
		String sql = "SELECT DISTINCT " + col.get("COLUMN_NAME") + " FROM " + col.get("TABLE_NAME") + " WHERE " + col.get("COLUMN_NAME") + " IS NOT NULL ORDER BY 1";
		// try-with-resources closes the result set, statement and connection in reverse order,
		// even when the query throws.
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				// getString turns every value into text, whatever the column's type.
				values.add(rs.getString(1));
			}
		}
		return values;
	}

	/**
	 * Display names by column id of the CI history columns (dateOnly: its date columns alone) of
	 * the given module, or of the CI history module for null.
	 */
	public HashMap getCIHistoryFilterColumns(boolean dateOnly, Long moduleId, Locale locale) throws Exception {
		// With no module given, the CI history module is used; that lookup itself can be null.
		Long ciModule = moduleId != null ? moduleId : getCIHistoryModuleID();
		HashMap cols = new LinkedHashMap();
		Iterator it = getAvailableModuleDisplayColumns(ciModule, locale).getRows("ReportColumnDetails");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			// With dateOnly, only rows whose DATA_TYPE equals the Long 6 are kept. Long.equals
			// means an Integer 6 would not match.
			if (!dateOnly || Long.valueOf(6L).equals(row.get("DATA_TYPE"))) {
				cols.put(row.get("COLUMN_ID"), row.get("DISPLAY_NAME"));
			}
		}
		return cols;
	}

	/** Title of the CI history report in the signed-in user's language. */
	public String getCIQueryReportTitle() throws Exception {
		// Shows the key itself when the bundle has no text for it.
		return localize(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()), "sdp.reports.cihistory.title");
	}

	/** Id of a report type such as "Tabular Reports"; for no type, the id of the saved report's type. */
	public Long getReportTypeId(String reportType, Long reportId) throws Exception {
		// A type passed in wins. Only when it is null is the saved report's REPORT_TYPE used.
		if (reportType == null && reportId != null) {
			Row row = getReportRow(reportId);
			reportType = row == null ? null : (String) row.get("REPORT_TYPE");
		}
		int index = Arrays.asList(REPORT_TYPES).indexOf(reportType);
		// indexOf is 0 for null (the empty first slot) and -1 for an unknown name, and both give
		// null. "Matrix Reports" gives 2.
		return index > 0 ? Long.valueOf(index) : null;
	}

	/** The folder (id as text) of a saved report; "null" for one without. */
	public String getFolderID(String reportId) throws Exception {
		// Long.valueOf throws NumberFormatException for non-numeric ids.
		Row row = getReportRow(Long.valueOf(reportId));
		// String.valueOf on a null Object yields "null", both for a report without a folder and
		// for an id with no report.
		return String.valueOf(row == null ? null : row.get("FOLDER_ID"));
	}

	// ------------------------------------------------------------------ dates

	public String getDateFilterTypeName(int filterId) {
		// Valid ids are 1 to 10, so 0 and 11 throw. For example, 4 gives "This Month".
		if (filterId <= 0 || filterId >= DATE_FILTER_TYPES.length) {
			throw new IllegalArgumentException("Unknown date filter " + filterId);
		}
		return DATE_FILTER_TYPES[filterId];
	}

	/** From and to time (Long milliseconds) of a predefined filter such as this_month. */
	public ArrayList getFromToDate(String filterType) {
		Hashtable ht = DateTime.determine_From_To_Times(filterType);
		ArrayList range = new ArrayList();
		// The list is always [from, to], in that order. A key missing from the table adds null in
		// its place.
		range.add(ht.get("date1"));
		range.add(ht.get("date2"));
		return range;
	}

	/**
	 * A date of the date filter (yyyy-MM-dd, in the signed-in user's time zone) as milliseconds
	 * text, at the start of that day; "" for none. A value in milliseconds already is kept.
	 */
	public String getDateLongValue(String date) throws Exception {
		return getDateLongValue(date, null);
	}

	/** As getDateLongValue(date), at the last millisecond of the day for "DayEnd". */
	public String getDateLongValue(String date, String dayPart) throws Exception {
		// Null, empty and blank input all give "", which callers read as "no date".
		if (date == null || date.trim().isEmpty()) {
			return "";
		}
		date = date.trim();
		// Nine or more digits are taken as milliseconds already, so "123456789" comes back
		// unchanged. Shorter all-digit text goes to the date parser instead.
		if (date.matches("\\d{9,}")) {
			return date;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		// Parsing in the user's zone makes the result the start of that day for the user, not for
		// the server.
		format.setTimeZone(getUserTimeZone(ServiceDeskUtil.getInstance().getUserId()));
		// The Calendar uses the same zone, so the day arithmetic below follows that zone's day
		// length, including 23- and 25-hour days.
		Calendar cal = Calendar.getInstance(format.getTimeZone());
		cal.setTime(format.parse(date));
		if ("DayEnd".equals(dayPart)) {
			// Moving forward a whole day and back one millisecond lands on 23:59:59.999 of the
			// entered day.
			cal.add(Calendar.DAY_OF_MONTH, 1);
			cal.add(Calendar.MILLISECOND, -1);
		}
		return String.valueOf(cal.getTimeInMillis());
	}

	public TimeZone getUserTimeZone(Long userId) throws Exception {
		// No user id, no AaaUser row or an empty TIMEZONE all fall back to the JVM default zone.
		Row user = userId == null ? null : DBUtilities.getInstance().getTheFirstRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL));
		String zone = user == null ? null : user.getString("TIMEZONE");
		// TimeZone.getTimeZone returns GMT for an id it does not recognize, rather than throwing.
		return zone == null || zone.isEmpty() ? TimeZone.getDefault() : TimeZone.getTimeZone(zone);
	}

	// ------------------------------------------------------------------ JasperReports

	/** The compiled report stored at the path. */
	public JasperReport getJasperReport(String jasperFile) throws Exception {
		// Reads a serialized object from the file path. The cast fails if the file holds something
		// other than a compiled report.
		return (JasperReport) JRLoader.loadObject(new File(jasperFile));
	}

	/**
	 * An exporter of the print to out as PDF, XLS, XLSX, CSV or HTML (also INLINEHTML).
	 */
	public Exporter getReportExporter(String fileType, OutputStream out, JasperPrint print) throws Exception {
		Exporter exporter;
		// Types are matched case-insensitively, so "pdf" works. A null type exports HTML, and an
		// unknown one throws with the text as given.
		String type = fileType == null ? "HTML" : fileType.toUpperCase(Locale.ROOT);
		switch (type) {
			case "PDF":
				JRPdfExporter pdf = new JRPdfExporter();
				pdf.setExporterOutput(new SimpleOutputStreamExporterOutput(out));
				exporter = pdf;
				break;
			case "XLS":
				JRXlsExporter xls = new JRXlsExporter();
				xls.setExporterOutput(new SimpleOutputStreamExporterOutput(out));
				exporter = xls;
				break;
			case "XLSX":
				JRXlsxExporter xlsx = new JRXlsxExporter();
				xlsx.setExporterOutput(new SimpleOutputStreamExporterOutput(out));
				exporter = xlsx;
				break;
			case "CSV":
				JRCsvExporter csv = new JRCsvExporter();
				// CSV and HTML go through a UTF-8 writer over the stream; the binary formats write
				// to the stream directly.
				csv.setExporterOutput(new SimpleWriterExporterOutput(out, "UTF-8"));
				exporter = csv;
				break;
			case "HTML":
			case "INLINEHTML":
				HtmlExporter html = new HtmlExporter();
				html.setExporterOutput(new SimpleHtmlExporterOutput(out, "UTF-8"));
				exporter = html;
				break;
			default:
				throw new IllegalArgumentException("Reports can not be exported as " + fileType);
		}
		// The input is set here, but the caller still has to add any configuration and call
		// exportReport.
		exporter.setExporterInput(new SimpleExporterInput(print));
		return exporter;
	}

	/** HTML export of one page (0 based). */
	public SimpleHtmlReportConfiguration getHtmlPageReportConfiguration(int pageIndex) {
		SimpleHtmlReportConfiguration config = new SimpleHtmlReportConfiguration();
		// Page indexes start at 0, so the report's second page is index 1.
		config.setPageIndex(pageIndex);
		return config;
	}

	/** Export settings of the file type that leave the report's title band out. */
	public SimpleReportExportConfiguration getHeaderRemovedExportConfiguration(String fileType) {
		SimpleReportExportConfiguration config;
		// A null fileType throws here. HTML, INLINEHTML and any unknown type get the HTML
		// configuration.
		switch (fileType.toUpperCase(Locale.ROOT)) {
			case "PDF":
				config = new SimplePdfReportConfiguration();
				break;
			case "XLS":
				config = new SimpleXlsReportConfiguration();
				break;
			case "XLSX":
				config = new SimpleXlsxReportConfiguration();
				break;
			case "CSV":
				config = new SimpleCsvReportConfiguration();
				break;
			default:
				config = new SimpleHtmlReportConfiguration();
		}
		// Elements with no origin are kept; only those that come from the title band are dropped
		// from the export.
		config.setExporterFilter(element -> element.getOrigin() == null || element.getOrigin().getBandTypeValue() != BandTypeEnum.TITLE);
		return config;
	}

	private File getJasperPrintFile(Long userId) {
		File dir = new File(SDDataManager.getInstance().getRootDir() + "reports" + File.separator + userId);
		// The user's folder is created on every call, so reads and writes never meet a missing
		// directory.
		dir.mkdirs();
		// There is one fixed file per user, so each saved print replaces the previous one.
		return new File(dir, "report.jrprint");
	}

	/** Keeps the user's last filled report (the pages shown next and exported). */
	public void writeJasperPrintIntoFile(JasperPrint print, Long userId) throws Exception {
		JRSaver.saveObject(print, getJasperPrintFile(userId));
	}

	/** The user's last filled report; null when there is none. */
	public JasperPrint restoreJasperPrintObjectFromFile(Long userId) throws Exception {
		File file = getJasperPrintFile(userId);
		// A user who never saved a print gets null instead of an error.
		return file.exists() ? (JasperPrint) JRLoader.loadObject(file) : null;
	}

	/**
	 * The chart of a report (the JSON DataConstructor builds) as a PNG image of 800 x 400 for the
	 * report's graph parameter. Pie, donut, funnel and pyramid charts are drawn as a pie (a ring
	 * with an inner radius); line, web and scatter charts as lines; area charts as areas; the others
	 * as bars (stacked when so set, horizontal when the axes are rotated), one series each.
	 */
	public byte[] exportChart(JSONObject chartData) throws Exception {
		// The JSON must hold seriesdata.chartdata, metadata.columns with at least two entries, and
		// chart.plot.plotoptions. Anything missing throws JSONException.
		JSONObject seriesData = chartData.getJSONObject("seriesdata");
		JSONArray series = seriesData.getJSONArray("chartdata");
		// The type of seriesdata wins; otherwise the first series' type is used, which requires at
		// least one series.
		String type = seriesData.has("type") ? seriesData.getString("type") : series.getJSONObject(0).getString("type");
		JSONArray columns = chartData.getJSONObject("metadata").getJSONArray("columns");
		String xLabel = columns.getJSONObject(0).optString("columnname", "");
		String yLabel = columns.getJSONObject(1).optString("columnname", "");
		JSONObject plotOptions = chartData.getJSONObject("chart").getJSONObject("plot").getJSONObject("plotoptions");
		JFreeChart chart;
		// Only the names pie, funnel and pyramid draw a pie here; every other type name goes to
		// the category charts.
		if ("pie".equals(type) || "funnel".equals(type) || "pyramid".equals(type)) {
			DefaultPieDataset pie = new DefaultPieDataset();
			JSONArray points = series.getJSONObject(0).getJSONArray("data");
			for (int i = 0; i < points.length(); i++) {
				// Each point is [label, value]. Setting a label that is already present replaces
				// its value in the pie dataset.
				pie.setValue(points.getJSONArray(i).get(0).toString(), points.getJSONArray(i).getDouble(1));
			}
			// This needs a pie object in plotoptions. Having innerRadius there draws a ring
			// instead of a full pie.
			chart = plotOptions.getJSONObject("pie").has("innerRadius") ? ChartFactory.createRingChart(null, pie, true, false, false) : ChartFactory.createPieChart(null, pie, true, false, false);
		} else {
			// the x axis in the chart's category order (else as the labels come), each series' values in it
			JSONArray order = chartData.getJSONObject("chart").getJSONObject("axes").getJSONObject("xaxis").optJSONArray("categories");
			List<String> labels = new ArrayList<String>();
			for (int i = 0; order != null && i < order.length(); i++) {
				labels.add(order.get(i).toString());
			}
			Map<String, Map<String, Double>> values = new LinkedHashMap<String, Map<String, Double>>();
			for (int s = 0; s < series.length(); s++) {
				// Series are keyed by seriesname, or by the y label without one. Two series of the
				// same name merge, and a later value for the same label overwrites the earlier
				// one.
				Map<String, Double> points = values.computeIfAbsent(series.getJSONObject(s).optString("seriesname", yLabel), k -> new LinkedHashMap<String, Double>());
				JSONArray data = series.getJSONObject(s).getJSONArray("data");
				for (int i = 0; i < data.length(); i++) {
					String label = data.getJSONArray(i).get(0).toString();
					points.put(label, data.getJSONArray(i).getDouble(1));
					// Labels missing from the categories list are appended in the order they are
					// first met.
					if (!labels.contains(label)) {
						labels.add(label);
					}
				}
			}
			DefaultCategoryDataset dataset = new DefaultCategoryDataset();
			// Filling by label first fixes the x-axis order. A series with no value for a label
			// simply has no point there.
			for (String label : labels) {
				for (Map.Entry<String, Map<String, Double>> points : values.entrySet()) {
					if (points.getValue().containsKey(label)) {
						dataset.addValue(points.getValue().get(label), points.getKey(), label);
					}
				}
			}
			// A rotated axes flag lays the chart on its side; the flag defaults to false when
			// absent.
			PlotOrientation orientation = chartData.getJSONObject("chart").getJSONObject("axes").optBoolean("rotated") ? PlotOrientation.HORIZONTAL : PlotOrientation.VERTICAL;
			// The legend is shown only when there is more than one series to tell apart.
			boolean legend = series.length() > 1;
			if ("line".equals(type) || "web".equals(type) || "scatter".equals(type)) {
				chart = ChartFactory.createLineChart(null, xLabel, yLabel, dataset, orientation, legend, false, false);
			} else if ("area".equals(type)) {
				chart = ChartFactory.createAreaChart(null, xLabel, yLabel, dataset, orientation, legend, false, false);
			} else if (plotOptions.getJSONObject("bar").has("stacked") || series.length() > 1) {
				chart = ChartFactory.createStackedBarChart(null, xLabel, yLabel, dataset, orientation, legend, false, false);
			} else {
				chart = ChartFactory.createBarChart(null, xLabel, yLabel, dataset, orientation, false, false, false);
			}
		}
		chart.setBackgroundPaint(java.awt.Color.WHITE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The PNG is always 800 by 400 pixels, whatever the number of points.
		ChartUtilities.writeChartAsPNG(out, chart, 800, 400);
		return out.toByteArray();
	}

	// ------------------------------------------------------------------ protection and mail

	/**
	 * The password a report file for the user is protected with: the user's login password; for a
	 * recipient without a login (null), the FILE_PROTECTION_PASSWORD report setting. Null when
	 * there is none.
	 */
	public String getPasswordForUserId(Long userId) throws Exception {
		// With no user id, the FILE_PROTECTION_PASSWORD setting is used; an empty setting counts
		// as no password.
		if (userId == null) {
			String password = getReportSetting("FILE_PROTECTION_PASSWORD", null);
			return password == null || password.isEmpty() ? null : password;
		}
		Row login = ServiceDeskUtil.getInstance().hasLogin(userId);
		// Null when the user has no login row; otherwise PASSWORD as it is stored there.
		return login == null ? null : (String) login.get("PASSWORD");
	}

	/** The report file in an AES-encrypted zip (entry report.<file type>) opened by password. */
	public ByteArrayOutputStream zipTheStream(ByteArrayOutputStream report, String password, String fileType) throws Exception {
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		ZipParameters params = new ZipParameters();
		params.setEncryptFiles(true);
		params.setEncryptionMethod(EncryptionMethod.AES);
		params.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
		// The entry name uses the lower-cased type, so "PDF" gives report.pdf and a null type
		// gives report.null.
		params.setFileNameInZip("report." + String.valueOf(fileType).toLowerCase(Locale.ROOT));
		// password must not be null, since toCharArray is called on it. Closing the zip stream
		// finishes the archive before the bytes are returned.
		try (ZipOutputStream zos = new ZipOutputStream(zipped, password.toCharArray())) {
			zos.putNextEntry(params);
			// writeTo copies the whole report buffer into the encrypted entry.
			report.writeTo(zos);
			zos.closeEntry();
		}
		return zipped;
	}

	/**
	 * Mails the reports: each attachment is named by its title with the extension.
	 */
	public void sendMailNotification(String to, String subject, String message, String contentType, ArrayList<String> names, ArrayList<ByteArrayOutputStream> reports, String extension) throws Exception {
		LinkedHashMap<String, byte[]> attachments = new LinkedHashMap<String, byte[]>();
		for (int i = 0; i < reports.size(); i++) {
			// Reports without a matching or non-null name are called "report".
			String name = names.size() > i && names.get(i) != null ? names.get(i) : "report";
			// Characters that are not allowed in file names become underscores, so "Q1:
			// Open/Closed" with pdf gives "Q1_ Open_Closed.pdf". Attachments whose names end up
			// equal share one map key, so only the last of them is kept.
			attachments.put(name.replaceAll("[\\\\/:*?\"<>|]", "_") + "." + extension, reports.get(i).toByteArray());
		}
		// Attachments are handed over in report order, which the LinkedHashMap preserves.
		NotificationFactory.getInstance().sendMailWithAttachments(to, subject, message, contentType, attachments);
	}
}
