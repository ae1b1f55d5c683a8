/*
 * Turns one user's stored report choices into a filled JasperReports print and exported bytes.
 * Setters and getters only read and write the shared ReportUtil properties, and saveReport and
 * load move that state to and from the CustomReport tables. fill asks countRows or listRows for
 * row maps, which build parameterised SQL through fromWhere, condition and typed; fill then lays
 * out, compiles and fills the design. A paged fill is written to the user's print file, and
 * getPage, export and the matrix and SQL previews read that file back, so each of them needs an
 * earlier fill by generateSummaryReport.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRVirtualizer;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.fill.JRGzipVirtualizer;
import net.sf.jasperreports.export.Exporter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The report designer of one user. What the user chose (module, report type, sub-reports,
 * criteria, date filter, the saved report being edited) is kept in the user's report properties
 * of ReportUtil under "<userId>_<name>", so the wizard's steps, which each make a new designer,
 * build on one another. A report is built in code as a JasperDesign (SetupReportPage) from that
 * state, compiled to reports/<userId>/<reportId or temp>.jasper under the server home, filled
 * from the database and exported; the last filled report is kept for its next pages and exports.
 *
 * Summary reports count the module's records per value of each chosen sub-report's column;
 * other reports (CI history, tabular) list the records with the module's main columns.
 */
public class CoreReportDesigner {
	private static final Logger logger = Logger.getLogger(CoreReportDesigner.class.getName());
	private static final String SUMMARY = "Summary Reports";
	/**
	 * One day in milliseconds, 86,400,000; criteria 20 and 21 use it to reach the last millisecond
	 * of the entered day.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	private final Long userId;
	/**
	 * The front part of every state key; by default it is the user id and an underscore, so user
	 * 5's module is kept under 5_moduleID.
	 */
	private final String prefix;
	private final ReportUtil reportUtil = ReportUtil.getInstance();

	public CoreReportDesigner(Long userId) {
		this(userId, userId + "_");
	}

	/** A designer whose state is kept under another key prefix (a scheduled run's own). */
	public CoreReportDesigner(Long userId, String prefix) {
		// The user id, not the prefix, still picks the locale, the owner, the folder for compiled
		// files and the stored print, so designers with other prefixes share these with the user's
		// own designer.
		this.userId = userId;
		this.prefix = prefix;
	}

	/**
	 * The getters below cast what this returns, so a value of another type stored under the name
	 * throws ClassCastException.
	 */
	private Object get(String name) {
		return reportUtil.getUserReportProperties(prefix + name);
	}

	private void set(String name, Object value) {
		reportUtil.setUserReportProperties(prefix + name, value);
	}

	/** Paging and fills of large reports swap pages out of memory. */
	public static JRVirtualizer getVirtualizer() {
		// Returns a new virtualizer on every call; it keeps at most 100 pages as objects and holds
		// the rest gzip compressed.
		return new JRGzipVirtualizer(100);
	}

	// ------------------------------------------------------------------ state

	public Long getModuleID() {
		return (Long) get("moduleID");
	}

	public void setModuleID(Long moduleId) {
		set("moduleID", moduleId);
	}

	public String getReportType() {
		return (String) get("reportType");
	}

	public void setReportType(String reportType) {
		set("reportType", reportType);
	}

	public String getReportTitle() {
		return (String) get("reportTitle");
	}

	public void setReportTitle(String reportTitle) {
		set("reportTitle", reportTitle);
	}

	public String getReportName() {
		return (String) get("reportName");
	}

	public void setReportName(String reportName) {
		set("reportName", reportName);
	}

	public void setReportDesc(String reportDesc) {
		set("reportDesc", reportDesc);
	}

	public Long getFolderId() {
		return (Long) get("folderId");
	}

	public void setFolderId(Long folderId) {
		set("folderId", folderId);
	}

	/** "true" for a report everyone sees. */
	public void setReportVisibility(String visibility) {
		set("reportVisibility", visibility);
	}

	public Long[] getSubReportIds() {
		return (Long[]) get("subReportIds");
	}

	public void setSubReportIds(Long[] subReportIds) {
		set("subReportIds", subReportIds);
	}

	/** The CI whose history the report shows; all CIs for null. */
	public void setHistoryReport(Long ciId) {
		set("historyReport", ciId);
	}

	public Long getDateFilterColumn() {
		return (Long) get("dateFilterColumn");
	}

	public void setDateFilterColumn(Long dateFilterColumn) {
		set("dateFilterColumn", dateFilterColumn);
	}

	/** Id of the predefined date filter (see ReportUtil.getDateFilterTypeName). */
	public Integer getDateFilterType() {
		return (Integer) get("dateFilterType");
	}

	public void setDateFilterType(Integer dateFilterType) {
		set("dateFilterType", dateFilterType);
	}

	/** "predefined" for a predefined filter; anything else for the from/to dates. */
	public String getPreDateFilterType() {
		return (String) get("preDateFilterType");
	}

	public void setPreDateFilterType(String preDateFilterType) {
		set("preDateFilterType", preDateFilterType);
	}

	/** From date of the filter in milliseconds (text), "" for none. */
	public String getPreFromDate() {
		return (String) get("preFromDate");
	}

	public void setPreFromDate(String preFromDate) {
		set("preFromDate", preFromDate);
	}

	public String getPreToDate() {
		return (String) get("preToDate");
	}

	public void setPreToDate(String preToDate) {
		set("preToDate", preToDate);
	}

	public ArrayList getCriteriaDetails() {
		return (ArrayList) get("criteriaDetails");
	}

	public void setCriteriaDetails(ArrayList criteriaDetails) {
		set("criteriaDetails", criteriaDetails);
	}

	/** Pages of the last filled report. */
	public Integer getNumberOfPages() {
		Integer pages = (Integer) get("numberOfPages");
		// Before any fill the count reads 0 rather than null.
		return pages == null ? Integer.valueOf(0) : pages;
	}

	/** A summary report with sub-reports has a chart (of its first sub-report). */
	public Boolean isChartAvailable() {
		Long[] ids = getSubReportIds();
		// Any other report type, or a summary without sub-reports, has no chart.
		return SUMMARY.equals(getReportType()) && ids != null && ids.length > 0;
	}

	// ------------------------------------------------------------------ saved reports

	/**
	 * Saves the designer's report as a new report of the user (name, title, description, folder
	 * and visibility as set) with its criteria; returns the rows written.
	 */
	public DataObject saveReport(HttpServletRequest req) throws Exception {
		// The name falls back to the title; a name of blanks alone is rejected just like a missing
		// one.
		String name = getReportName() != null ? getReportName() : getReportTitle();
		if (name == null || name.trim().isEmpty()) {
			throw new Exception("Report name is empty");
		}
		if (getModuleID() == null || getReportType() == null) {
			throw new Exception("No report to save");
		}
		DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("CustomReport_Details");
		row.set("REPORTNAME", name.trim());
		// With no title, the trimmed name doubles as the title.
		row.set("TITLE", getReportTitle() != null ? getReportTitle() : name.trim());
		row.set("DESCRIPTION", get("reportDesc"));
		row.set("REPORT_TYPE", getReportType());
		row.set("MODULE_ID", getModuleID());
		row.set("FOLDER_ID", getFolderId());
		row.set("OWNERID", userId);
		// Visible to all only for true, in any case; null or any other text stores false.
		row.set("ISPUBLIC", "true".equalsIgnoreCase((String) get("reportVisibility")));
		// Sub-report ids are stored as one comma list, e.g. {3, 7} becomes 3,7, which load splits
		// again; null stays null.
		row.set("SUBREPORTS", join(getSubReportIds()));
		row.set("HISTORY_REPORT", get("historyReport"));
		row.set("DATE_FILTER_COLUMN", getDateFilterColumn());
		row.set("DATE_FILTER_TYPE", getDateFilterType());
		row.set("PRE_DATE_FILTER_TYPE", getPreDateFilterType());
		// Dates go back to numbers; null or empty text, which load leaves for a missing date,
		// stores null.
		row.set("FROM_DATE", toLong(getPreFromDate()));
		row.set("TO_DATE", toLong(getPreToDate()));
		row.set("CREATEDTIME", System.currentTimeMillis());
		dObj.addRow(row);
		ArrayList criteria = getCriteriaDetails();
		for (int i = 0; criteria != null && i < criteria.size(); i++) {
			CriteriaDetails cd = (CriteriaDetails) criteria.get(i);
			Row cri = new Row("CustomReport_Criteria");
			cri.set("REPORTID", row.get("REPORTID"));
			// The position keeps the criteria in order. load restores that order, and fromWhere
			// needs it because each criterion's match type joins it to the one before.
			cri.set("POSITION", i);
			cri.set("COLUMN_ID", cd.columnID);
			cri.set("CRITERIA_ID", cd.criteriaID);
			cri.set("CRITERIA_VALUE", cd.value);
			cri.set("MATCHTYPE", cd.matchType);
			dObj.addRow(cri);
		}
		// All rows are written in one add. Afterwards the new id is kept under reportId, so later
		// fills compile to <reportId>.jasper and generateCompiledSummaryReport can reload it.
		DataAccessUtil.getInstance().add(dObj);
		set("reportId", row.get("REPORTID"));
		logger.log(Level.INFO, "Report :: Report {0} saved as {1}", new Object[] { name, row.get("REPORTID") });
		return dObj;
	}

	private static String join(Long[] ids) {
		// No ids gives null; an empty array gives empty text.
		if (ids == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (Long id : ids) {
			sb.append(sb.length() > 0 ? "," : "").append(id);
		}
		return sb.toString();
	}

	private static Long toLong(String value) {
		// Null and empty text mean no value; text that is not a number throws
		// NumberFormatException.
		return value == null || value.isEmpty() ? null : Long.valueOf(value);
	}

	/** Loads a saved report into the designer (the state its pages start from). */
	private void load(Long reportId) throws Exception {
		// Every field is overwritten, null ones included, so nothing chosen before the load
		// survives it.
		Row row = reportUtil.getReportRow(reportId);
		if (row == null) {
			throw new Exception("Report " + reportId + " does not exist");
		}
		set("reportId", reportId);
		setModuleID((Long) row.get("MODULE_ID"));
		setReportType((String) row.get("REPORT_TYPE"));
		setReportName((String) row.get("REPORTNAME"));
		setReportTitle((String) row.get("TITLE"));
		setReportDesc((String) row.get("DESCRIPTION"));
		setFolderId((Long) row.get("FOLDER_ID"));
		// Booleans become true or false; a null column gives the text null, which saveReport reads
		// as not public.
		setReportVisibility(String.valueOf(row.get("ISPUBLIC")));
		setHistoryReport((Long) row.get("HISTORY_REPORT"));
		String subReports = (String) row.get("SUBREPORTS");
		Long[] ids = null;
		if (subReports != null && !subReports.isEmpty()) {
			// Split exactly as join wrote it, with no trimming, so each part must be a bare
			// number.
			String[] parts = subReports.split(",");
			ids = new Long[parts.length];
			for (int i = 0; i < parts.length; i++) {
				ids[i] = Long.valueOf(parts[i]);
			}
		}
		setSubReportIds(ids);
		setDateFilterColumn((Long) row.get("DATE_FILTER_COLUMN"));
		setDateFilterType((Integer) row.get("DATE_FILTER_TYPE"));
		setPreDateFilterType((String) row.get("PRE_DATE_FILTER_TYPE"));
		// A missing date is kept as empty text, which toLong and getDateRange treat as an open
		// bound.
		setPreFromDate(row.get("FROM_DATE") == null ? "" : row.get("FROM_DATE").toString());
		setPreToDate(row.get("TO_DATE") == null ? "" : row.get("TO_DATE").toString());
		ArrayList criteria = new ArrayList();
		DataObject cri = DataAccessUtil.getInstance().get("CustomReport_Criteria", new Criteria(Column.getColumn("CustomReport_Criteria", "REPORTID"), reportId, QueryConstants.EQUAL));
		List<Row> rows = new ArrayList<Row>();
		cri.getRows("CustomReport_Criteria").forEachRemaining(rows::add);
		// Sorted by POSITION so the criteria come back in the order saveReport wrote them,
		// whatever order the query returns.
		rows.sort((a, b) -> ((Integer) a.get("POSITION")).compareTo((Integer) b.get("POSITION")));
		for (Row r : rows) {
			CriteriaDetails cd = new CriteriaDetails();
			cd.columnID = (Long) r.get("COLUMN_ID");
			cd.criteriaID = (Long) r.get("CRITERIA_ID");
			cd.value = (String) r.get("CRITERIA_VALUE");
			cd.matchType = (String) r.get("MATCHTYPE");
			criteria.add(cd);
		}
		setCriteriaDetails(criteria);
	}

	public void editSummaryReport(Long reportId, Locale locale) throws Exception {
		load(reportId);
	}

	public void editReport(Long reportId, Locale locale) throws Exception {
		load(reportId);
	}

	/** Loads the saved report whose chart the graph view shows. */
	public void fetchNarrowData(Long reportId, Locale locale) throws Exception {
		load(reportId);
	}

	// ------------------------------------------------------------------ generating

	/** Fills the designer's report, keeps it for the next pages and returns its first page as HTML. */
	public ByteArrayOutputStream generateSummaryReport(HttpServletRequest req, Properties prop) throws Exception {
		// A paginated fill, since its pages are served one at a time.
		JasperPrint print = fill(false);
		// Stored as the user's last print, along with its page count, for getPage, export and the
		// previews that follow.
		reportUtil.writeJasperPrintIntoFile(print, userId);
		set("numberOfPages", print.getPages().size());
		// Only the first page is returned; a report with no pages is exported without a page
		// setting.
		return exportPages(print, "HTML", print.getPages().isEmpty() ? null : 0);
	}

	/** As generateSummaryReport, for the saved report whose id the user's properties hold. */
	public ByteArrayOutputStream generateCompiledSummaryReport(HttpServletRequest req, Properties prop) throws Exception {
		// Depends on reportId having been stored by saveReport or an earlier load; the reload
		// replaces any unsaved changes.
		load((Long) get("reportId"));
		return generateSummaryReport(req, prop);
	}

	/** Page PAGE_INDEX (0 based) of the last filled report, as HTML. */
	public ByteArrayOutputStream getPage(HttpServletRequest req, Properties prop) throws Exception {
		JasperPrint print = lastPrint();
		// A missing PAGE_INDEX means page 0, and the value is trimmed, so " 2 " gives the third
		// page; text that is not a number throws NumberFormatException.
		int page = Integer.parseInt(prop.getProperty("PAGE_INDEX", "0").trim());
		// Valid pages run from 0 to size - 1, so a report without pages rejects even page 0.
		if (page < 0 || page >= print.getPages().size()) {
			throw new Exception("The report has no page " + page);
		}
		return exportPages(print, "HTML", page);
	}

	/** The last filled report in the file type. */
	public ByteArrayOutputStream export(String fileType) throws Exception {
		return exportPages(lastPrint(), fileType, null);
	}

	/**
	 * The designer's report filled afresh in the report_type of prop (HTML for print previews),
	 * all on one page except for PDF.
	 */
	public ByteArrayOutputStream generateTabularReportPreview(Properties prop) throws Exception {
		String fileType = prop.getProperty("report_type", "HTML");
		// Print previews are always HTML, whatever report_type says.
		if ("print_preview".equals(prop.getProperty("module"))) {
			fileType = "HTML";
		}
		// Only PDF keeps its pages; XLS or HTML, for example, comes as one long page. This fill is
		// not stored as the last print.
		return exportPages(fill(!"PDF".equals(fileType)), fileType, null);
	}

	public ByteArrayOutputStream generateTabularReportPreview(Properties prop, HttpServletRequest req) throws Exception {
		return generateTabularReportPreview(prop);
	}

	/** The last filled (matrix) report in the report_type of prop. */
	public ByteArrayOutputStream generateMatrixReportPreview(Properties prop) throws Exception {
		return exportPages(lastPrint(), prop.getProperty("report_type", "HTML"), null);
	}

	/**
	 * The last run of the user's query report under the title: all pages, or page PAGE_INDEX when
	 * not exportAll, in the report_type of prop.
	 */
	public ByteArrayOutputStream generateSQLReport(HttpServletRequest req, String title, boolean exportAll, Properties prop) throws Exception {
		JasperPrint print = lastPrint();
		if (title != null) {
			print.setName(title);
		}
		// Here PAGE_INDEX is parsed as given, with no trimming or range check; null selects all
		// pages.
		return exportPages(print, prop.getProperty("report_type", "HTML"), exportAll ? null : Integer.valueOf(prop.getProperty("PAGE_INDEX", "0")));
	}

	/**
	 * Puts the chart data of the summary report's first sub-report (graph_data: title and the
	 * count of each value) into the request; false when the report has no chart.
	 */
	public boolean getChart(HttpServletRequest req, HttpServletResponse res) throws Exception {
		if (!isChartAvailable()) {
			return false;
		}
		Map<String, ColumnData> cols = getColumns(getModuleID());
		JSONArray data = new JSONArray();
		// Rows come largest count first, e.g. [["Open", 12], ["Closed", 5]]; a null value is
		// labelled -.
		for (Map<String, ?> row : countRows(cols, getSubReportIds()[0], "label", "count")) {
			data.put(new JSONArray().put(row.get("label") == null ? "-" : row.get("label")).put(row.get("count")));
		}
		req.setAttribute("graph_data", new JSONObject().put("title", getReportTitle()).put("data", data));
		return true;
	}

	private JasperPrint lastPrint() throws Exception {
		// Read back from the user's print file rather than from this object.
		JasperPrint print = reportUtil.restoreJasperPrintObjectFromFile(userId);
		if (print == null) {
			throw new Exception("No report has been generated");
		}
		return print;
	}

	/** All pages (page null) or one page of the print in the file type. */
	private ByteArrayOutputStream exportPages(JasperPrint print, String fileType, Integer page) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Exporter exporter = reportUtil.getReportExporter(fileType, out, print);
		// Only a single page needs a configuration; null exports every page.
		if (page != null) {
			exporter.setConfiguration(reportUtil.getHtmlPageReportConfiguration(page));
		}
		exporter.exportReport();
		return out;
	}

	/**
	 * Builds, compiles and fills the designer's report. ignorePagination puts it on one page
	 * (spreadsheets, CSV, HTML previews).
	 */
	private JasperPrint fill(boolean ignorePagination) throws Exception {
		Long moduleId = getModuleID();
		if (moduleId == null) {
			throw new Exception("No module selected");
		}
		// Uses the current user's locale when one is known, otherwise the locale of the designer's
		// user.
		Locale locale = ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId() != null ? ServiceDeskUtil.getInstance().getUserId() : userId);
		SDResourceBundle bnd = new SDResourceBundle(locale);
		Map<String, ColumnData> cols = getColumns(moduleId);
		Long[] range = getDateRange();
		// Insertion order is kept, so the columns appear in the order they are added.
		HashMap colDetails = new LinkedHashMap();
		ArrayList keys = new ArrayList();
		List<Map<String, ?>> rows;
		String groupKey = null;
		// Summary: one row per value of each chosen sub-report. For example, Status {Open 12,
		// Closed 5} and Priority {High 3} give three rows, grouped under their sub-report names.
		if (SUMMARY.equals(getReportType())) {
			groupKey = "subreport";
			// The internal keys subreport, value and count name the columns for the layout, while
			// the row maps use the display names, which are the report's field names.
			colDetails.put(groupKey, pseudoColumn(text(bnd, "sdp.reports.summary.subreport", "Summary"), "java.lang.String"));
			colDetails.put("value", pseudoColumn(text(bnd, "sdp.reports.summary.value", "Value"), "java.lang.String"));
			colDetails.put("count", pseudoColumn(text(bnd, "sdp.reports.customReport.reportcount", "Count"), "java.lang.Long"));
			// The group column stays out of keys; it is passed separately as groupKey.
			keys.add("value");
			keys.add("count");
			rows = new ArrayList<Map<String, ?>>();
			Long[] subReports = getSubReportIds();
			HashMap names = reportUtil.getSummarySubReports(moduleId);
			// No sub-reports leaves no rows, so the no-data message shows.
			for (int i = 0; subReports != null && i < subReports.length; i++) {
				// A sub-report id missing from the module's list gets a null name.
				String name = (String) names.get(subReports[i]);
				for (Map<String, Object> row : countRows(cols, subReports[i], ((ColumnData) colDetails.get("value")).DISPLAY_NAME, ((ColumnData) colDetails.get("count")).DISPLAY_NAME)) {
					row.put(((ColumnData) colDetails.get(groupKey)).DISPLAY_NAME, name);
					rows.add(row);
				}
			}
		} else {
			// Listing: only columns that are both displayable and among the main ones, in display
			// order rather than the main list's order.
			List<Long> main = reportUtil.getMainReportColumnIds(moduleId, true);
			for (ColumnData cd : cols.values()) {
				if (main.contains(cd.COLUMN_ID)) {
					colDetails.put(cd.COLUMN_ID.toString(), cd);
					keys.add(cd.COLUMN_ID.toString());
				}
			}
			rows = listRows(cols, keys);
		}
		SetupReportPage srp = new SetupReportPage(colDetails);
		srp.setServerURL(ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl());
		Map settings = reportUtil.getReportSettingVariables();
		srp.setFieldSize((Integer) settings.get("stext_field_size"), (Integer) settings.get("text_field_size"), (Integer) settings.get("date_field_size"),
				(Integer) settings.get("time_field_size"), (Integer) settings.get("number_field_size"));
		srp.replaceNullValueAs(String.valueOf(settings.get("replace_null_as")));
		srp.displayHyperLink("true".equals(String.valueOf(settings.get("disableLink"))));
		srp.setDateFormat(ServiceDeskUtil.getTimeFormatForUser(userId));
		srp.setGroupDateFormat(ServiceDeskUtil.getDateFormatForUser(userId));
		srp.setCreatedOni18nMessage(text(bnd, "sdp.reports.default.createdonmsg", "Created on"));
		srp.setSumi18nMessage(text(bnd, "sdp.common.total", "Total"));
		srp.setReportSummaryi18nMessage(text(bnd, "sdp.reports.default.summary_rs", "Report Summary"));
		srp.setTotalRecordsi18nMessage(text(bnd, "sdp.reports.default.totalrecordsmsg", "Total records"));
		srp.addFields(keys, groupKey, locale.getLanguage());
		// Added after addFields and not in keys, so the header and detail calls below get no
		// column for it; a column the module lacks is ignored.
		if (getDateFilterColumn() != null && cols.containsKey(getDateFilterColumn().toString())) {
			colDetails.put(getDateFilterColumn().toString(), cols.get(getDateFilterColumn().toString()));
			srp.setDateFilterColumn(getDateFilterColumn().toString());
		}
		srp.addOrganization(reportUtil.getOrganizationAddress(), text(bnd, "sdp.reports.customreport.generatedby", "Generated by") + " " + reportUtil.getUserName(userId), false, locale);
		ArrayList none = new ArrayList();
		// Summary reports group by sub-report with the count summed per group; listings get a
		// header and a report footer instead.
		if (groupKey != null) {
			ArrayList sum = new ArrayList();
			sum.add("count");
			srp.addGroupDetails((ColumnData) colDetails.get(groupKey), keys, none, sum, none, none, none, true);
			srp.addPageHeader(keys, false);
		} else {
			srp.addPageHeader(keys, true);
			srp.addReportFooter(keys, none, none, none, none, none);
		}
		srp.addNoDataMessage(text(bnd, "sdp.report.nodatamessage", "No data"));
		srp.addDetails(keys);
		JasperDesign design = srp.getDesign();

		// Each user has a folder, created when missing. All unsaved reports compile to
		// temp.jasper, which every fill overwrites.
		File dir = new File(SDDataManager.getInstance().getRootDir() + "reports" + File.separator + userId);
		dir.mkdirs();
		Object reportId = get("reportId");
		String jasperFile = new File(dir, (reportId != null ? reportId.toString() : "temp") + ".jasper").getPath();
		// Compiled on every fill, because the design depends on the current state.
		JasperCompileManager.compileReportToFile(design, jasperFile);

		HashMap params = new HashMap();
		String title = getReportTitle() != null ? getReportTitle() : getReportName();
		params.put("title", title);
		// Null when no date filter applies; with custom dates, either bound can be null on its
		// own.
		params.put("fromdate", range == null ? null : range[0]);
		params.put("todate", range == null ? null : range[1]);
		params.put(JRParameter.REPORT_TIME_ZONE, reportUtil.getUserTimeZone(userId));
		params.put(JRParameter.REPORT_LOCALE, locale);
		params.put(JRParameter.IS_IGNORE_PAGINATION, ignorePagination);
		// Rows are maps keyed by display name, matching the field names of the design.
		JasperPrint print = JasperFillManager.fillReport(reportUtil.getJasperReport(jasperFile), params, new JRMapCollectionDataSource((List) rows));
		// Without a title or a name, the print is named report.
		print.setName(title == null ? "report" : title);
		logger.log(Level.INFO, "Report :: {0} of module {1} filled with {2} rows in {3} pages", new Object[] { getReportType(), moduleId, rows.size(), print.getPages().size() });
		return print;
	}

	private static String text(SDResourceBundle bnd, String key, String defaultText) {
		// Any failure, not only a missing key, falls back to the default text.
		try {
			return bnd.getString(key);
		} catch (Exception e) {
			return defaultText;
		}
	}

	private static ColumnData pseudoColumn(String displayName, String dataType) {
		// Only the label and type are set, with no id, table or column, so such a column never
		// takes part in SQL.
		ColumnData cd = new ColumnData();
		cd.DISPLAY_NAME = displayName;
		cd.DATA_TYPE = dataType;
		return cd;
	}

	/** The module's columns by id (as text), display names in the user's language. */
	private Map<String, ColumnData> getColumns(Long moduleId) throws Exception {
		// Display names follow only the designer's user's locale, unlike fill, which prefers the
		// current user. Keys are column ids as text, e.g. "301".
		DataObject types = ReportDataUtil.getInstance().getReportDataTypes();
		Locale locale = ResourcesUtil.getInstance().getLocale(userId);
		Map<String, ColumnData> cols = new LinkedHashMap<String, ColumnData>();
		Iterator it = reportUtil.getAvailableModuleDisplayColumns(moduleId, locale).getRows("ReportColumnDetails");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			ColumnData cd = new ColumnData();
			cd.COLUMN_ID = (Long) row.get("COLUMN_ID");
			cd.TABLE_NAME = (String) row.get("TABLE_NAME");
			cd.COLUMN_NAME = (String) row.get("COLUMN_NAME");
			cd.DISPLAY_NAME = (String) row.get("DISPLAY_NAME");
			cd.URL = (String) row.get("URL");
			// The stored type id is translated to its class name through RDTDefinition.
			cd.DATA_TYPE = (String) types.getRow("RDTDefinition", new Criteria(Column.getColumn("RDTDefinition", "TYPE_ID"), row.get("DATA_TYPE"), QueryConstants.EQUAL)).get("TYPE_NAME");
			cols.put(cd.COLUMN_ID.toString(), cd);
		}
		return cols;
	}

	/** The date filter's from and to time, or null without a date filter. */
	private Long[] getDateRange() throws Exception {
		// No filter for a missing or non-positive column.
		if (getDateFilterColumn() == null || getDateFilterColumn() <= 0) {
			return null;
		}
		if ("predefined".equals(getPreDateFilterType())) {
			if (getDateFilterType() == null) {
				return null;
			}
			// The filter name is lowercased with spaces turned to underscores, e.g. Last Week
			// becomes last_week, before ReportUtil gives the range.
			ArrayList range = reportUtil.getFromToDate(reportUtil.getDateFilterTypeName(getDateFilterType()).toLowerCase().replaceAll(" ", "_"));
			return new Long[] { (Long) range.get(0), (Long) range.get(1) };
		}
		// Custom dates: each bound may be null, which leaves that side open.
		return new Long[] { toLong(getPreFromDate()), toLong(getPreToDate()) };
	}

	// ------------------------------------------------------------------ SQL

	private static String qualified(ColumnData cd) {
		return cd.TABLE_NAME + "." + cd.COLUMN_NAME;
	}

	/**
	 * FROM and WHERE of the module's records under the criteria, the date filter and the CI of a
	 * CI history report; columns of other tables are joined on their BASE_COLUMN and REF_COLUMN.
	 */
	private String fromWhere(Map<String, ColumnData> cols, List<ColumnData> used, List<Object> params) throws Exception {
		// Placeholders and params grow in the same order (date bounds, then CI, then criteria),
		// and bind relies on that order.
		Row module = reportUtil.getModuleRow(getModuleID());
		String base = (String) module.get("BASE_TABLE");
		StringBuilder where = new StringBuilder();
		Long[] range = getDateRange();
		// Collects every column the SQL touches, which decides the joins below.
		List<ColumnData> all = new ArrayList<ColumnData>(used);
		if (range != null) {
			ColumnData dc = cols.get(getDateFilterColumn().toString());
			all.add(dc);
			// Either bound is allowed alone; both together give from AND to.
			if (range[0] != null) {
				where.append(qualified(dc)).append(" >= ?");
				params.add(range[0]);
			}
			if (range[1] != null) {
				where.append(where.length() > 0 ? " AND " : "").append(qualified(dc)).append(" <= ?");
				params.add(range[1]);
			}
		}
		Object ci = get("historyReport");
		// The CI filter applies only when the module is flagged ISCIHISTORY.
		if (ci != null && Boolean.TRUE.equals(module.get("ISCIHISTORY"))) {
			where.append(where.length() > 0 ? " AND " : "").append(base).append(".CIID = ?");
			params.add(ci);
		}
		ArrayList criteria = getCriteriaDetails();
		// Each criterion after the first joins the one before by its own match type; the first
		// criterion's match type goes unused. With SQL precedence, A OR B AND C means A OR (B AND
		// C). The whole chain is bracketed before it is ANDed with the other filters.
		if (criteria != null && !criteria.isEmpty()) {
			StringBuilder cri = new StringBuilder();
			for (Object o : criteria) {
				CriteriaDetails cd = (CriteriaDetails) o;
				ColumnData col = cols.get(String.valueOf(cd.columnID));
				if (col == null) {
					throw new Exception("Column " + cd.columnID + " is not a column of the report's module");
				}
				all.add(col);
				if (cri.length() > 0) {
					cri.append("or".equalsIgnoreCase(cd.matchType) ? " OR " : " AND ");
				}
				cri.append(condition(col, cd, params));
			}
			where.append(where.length() > 0 ? " AND " : "").append("(").append(cri).append(")");
		}
		Set<String> joined = new LinkedHashSet<String>();
		StringBuilder from = new StringBuilder(" FROM ").append(base);
		for (ColumnData cd : all) {
			// Each table other than the base is joined once, using the BASE_COLUMN and REF_COLUMN
			// of the first of its columns met; add returns false for repeats.
			if (!base.equalsIgnoreCase(cd.TABLE_NAME) && joined.add(cd.TABLE_NAME)) {
				Row col = DataAccessUtil.getInstance().get("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), cd.COLUMN_ID, QueryConstants.EQUAL)).getFirstRow("ReportColumnDetails");
				from.append(" LEFT JOIN ").append(cd.TABLE_NAME).append(" ON ").append(base).append(".").append(col.get("BASE_COLUMN")).append(" = ").append(cd.TABLE_NAME).append(".").append(col.get("REF_COLUMN"));
			}
		}
		return from + (where.length() > 0 ? " WHERE " + where : "");
	}

	/** SQL condition of one criterion (ReportCriteria id), its value added to params. */
	private String condition(ColumnData col, CriteriaDetails cd, List<Object> params) throws Exception {
		String c = qualified(col);
		String value = cd.value == null ? "" : cd.value.trim();
		// The criteria id picks the operator. Text matches lowercase both sides, e.g. 3 with Net
		// binds %net%, 5 binds net% and 6 binds %net.
		int id = (int) cd.criteriaID;
		switch (id) {
			case 1: case 7: case 13:
				params.add(typed(col, value));
				return c + " = ?";
			// SQL's <> skips nulls, so the IS NULL test counts records without a value as not
			// equal.
			case 2: case 8:
				params.add(typed(col, value));
				return "(" + c + " IS NULL OR " + c + " <> ?)";
			case 3:
				params.add("%" + value.toLowerCase(Locale.ROOT) + "%");
				return "LOWER(" + c + ") LIKE ?";
			case 4:
				params.add("%" + value.toLowerCase(Locale.ROOT) + "%");
				return "(" + c + " IS NULL OR LOWER(" + c + ") NOT LIKE ?)";
			case 5:
				params.add(value.toLowerCase(Locale.ROOT) + "%");
				return "LOWER(" + c + ") LIKE ?";
			case 6:
				params.add("%" + value.toLowerCase(Locale.ROOT));
				return "LOWER(" + c + ") LIKE ?";
			// For 23 the bound is the end of the entered day, so "after" a date excludes that
			// whole day.
			case 9: case 23:
				params.add(id == 23 ? Long.valueOf(reportUtil.getDateLongValue(value, "DayEnd")) : typed(col, value));
				return c + " > ?";
			case 10: case 22:
				params.add(typed(col, value));
				return c + " < ?";
			case 11: case 25:
				params.add(typed(col, value));
				return c + " >= ?";
			// Likewise, 24 includes the whole entered day.
			case 12: case 24:
				params.add(id == 24 ? Long.valueOf(reportUtil.getDateLongValue(value, "DayEnd")) : typed(col, value));
				return c + " <= ?";
			// Covers a day from its first millisecond d to d + 86,399,999; 21 negates that range.
			case 20: case 21:
				long day = Long.parseLong(reportUtil.getDateLongValue(value));
				params.add(day);
				params.add(day + DAY - 1);
				return (id == 21 ? "NOT " : "") + "(" + c + " BETWEEN ? AND ?)";
			// Criteria 26 and 27 bind nothing.
			case 26:
				return c + " IS NULL";
			case 27:
				return c + " IS NOT NULL";
			default:
				throw new Exception("Unknown criteria " + cd.criteriaID);
		}
	}

	/** The entered value as the column's type (dates as milliseconds). */
	private Object typed(ColumnData col, String value) throws Exception {
		// Integer columns bind as Long too. Boolean gives true only for true, in any case. A null
		// type becomes the text null, so the value binds as text. Bad numbers throw
		// NumberFormatException.
		switch (String.valueOf(col.DATA_TYPE)) {
			case "java.lang.Long":
			case "java.lang.Integer":
				return Long.valueOf(value);
			case "java.lang.Double":
				return Double.valueOf(value);
			case "java.lang.Boolean":
				return Boolean.valueOf(value);
			case "java.util.Date":
				return Long.valueOf(reportUtil.getDateLongValue(value));
			default:
				return value;
		}
	}

	private static void bind(PreparedStatement ps, List<Object> params) throws Exception {
		for (int i = 0; i < params.size(); i++) {
			// JDBC parameters count from 1.
			ps.setObject(i + 1, params.get(i));
		}
	}

	/** The count of records per value of the sub-report's column, largest first. */
	private List<Map<String, Object>> countRows(Map<String, ColumnData> cols, Long subReportId, String valueName, String countName) throws Exception {
		// Only the sub-report's first column is grouped on.
		ArrayList columnIds = reportUtil.getSubReportColumnIds(new Long[] { subReportId });
		ColumnData group = cols.get(String.valueOf(columnIds.get(0)));
		List<Object> params = new ArrayList<Object>();
		List<ColumnData> used = new ArrayList<ColumnData>();
		used.add(group);
		// ORDER BY 2 DESC, 1 puts the largest count first and breaks ties by value.
		String sql = "SELECT " + qualified(group) + ", COUNT(*)" + fromWhere(cols, used, params) + " GROUP BY " + qualified(group) + " ORDER BY 2 DESC, 1";
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		// The connection, statement and result set close at the end of the block, also on failure.
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			bind(ps, params);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Map<String, Object> row = new HashMap<String, Object>();
					// Values are formatted as text with the user's date format and time zone; null
					// stays null.
					row.put(valueName, rs.getObject(1) == null ? null : SetupReportPage.text(rs.getObject(1), group.DATA_TYPE, ServiceDeskUtil.getDateFormatForUser(userId), null, reportUtil.getUserTimeZone(userId), null));
					row.put(countName, rs.getLong(2));
					rows.add(row);
				}
			}
		}
		return rows;
	}

	/** The records with the columns (keys: column ids), by display name; dates as Date. */
	private List<Map<String, ?>> listRows(Map<String, ColumnData> cols, ArrayList keys) throws Exception {
		List<ColumnData> used = new ArrayList<ColumnData>();
		StringBuilder select = new StringBuilder("SELECT ");
		// The select order follows keys, so used and the result columns line up by index.
		for (Object key : keys) {
			ColumnData cd = cols.get(key);
			used.add(cd);
			select.append(used.size() > 1 ? ", " : "").append(qualified(cd));
		}
		List<Object> params = new ArrayList<Object>();
		// Rows are sorted by the first selected column.
		String sql = select + fromWhere(cols, used, params) + " ORDER BY 1";
		List<Map<String, ?>> rows = new ArrayList<Map<String, ?>>();
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			bind(ps, params);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Map<String, Object> row = new HashMap<String, Object>();
					for (int i = 0; i < used.size(); i++) {
						Object value = rs.getObject(i + 1);
						// Date columns hold milliseconds as numbers, which are turned into Date
						// for the report.
						if (value != null && "java.util.Date".equals(used.get(i).DATA_TYPE)) {
							value = new Date(((Number) value).longValue());
						}
						// Two columns with the same display name would share one entry, with the
						// later one winning.
						row.put(used.get(i).DISPLAY_NAME, value);
					}
					rows.add(row);
				}
			}
		}
		return rows;
	}
}
