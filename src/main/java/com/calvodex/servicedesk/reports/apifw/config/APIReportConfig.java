/*
 * Builds, caches and describes API report configurations. One shared instance serves as the entry
 * point, while each report is a fresh object of a subclass. The report last built or loaded is
 * stored per user in ReportUtil's user report properties, under the user id plus a fixed suffix.
 * Settings come in through read(), which takes a name-to-values function so that request
 * parameters and a saved SETTINGS JSON share one parser; readSaved() adds what only saved reports
 * keep. The column helpers derive an entity's reportable columns from the v3 entity metadata.
 */
package com.calvodex.servicedesk.reports.apifw.config;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.ColumnData;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.reports.apifw.data.APIReportData;
import com.calvodex.servicedesk.reports.apifw.utils.CriteriaDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The configuration of an API report (a report on the records of a v3 entity): its module and
 * entity, columns (ids are field names, "field.attribute" for the shown attribute of a referred
 * record), criteria and date filter. getInstance() gives the entry point: the signed-in user's
 * current report (the one last built from the pages or loaded), a report built from the request
 * and form, or a saved report by id.
 *
 * Request parameters (the same names are the keys of a saved report's SETTINGS JSON):
 * display_columns, criteria_column / criteria_id / criteria_value / match_type (one each per
 * condition), dateFilterColumn, preDateFilterType ("predefined" or the from/to dates),
 * dateFilterType, preFromDate, preToDate; those of the report kinds in their own classes.
 */
public class APIReportConfig {
	/**
	 * Only the entry-point instance; it carries no report settings of its own.
	 */
	private static APIReportConfig apiReportConfig = null;
	/**
	 * Appended to the user id: user 5, for example, keeps its current report under
	 * "5_apiReportConfig".
	 */
	private static final String CURRENT = "_apiReportConfig";

	protected Long reportId;
	protected Long moduleId;
	protected String entityName;
	protected String reportTitle;
	protected Long folderId;
	protected Long ownerId;
	/**
	 * Starts empty rather than null, so callers can iterate the columns of a report that never
	 * read any.
	 */
	protected String[] displayColumns = new String[0];
	protected ArrayList<CriteriaDetails> criteriaList = new ArrayList<CriteriaDetails>();
	protected String dateFilterColumn;
	protected int dateFilterType;
	protected String preDateFilterType;
	protected String preFromDate;
	protected String preToDate;
	private int numberOfPages;
	private JSONObject chartData;

	protected APIReportConfig() {
	}

	public static synchronized APIReportConfig getInstance() {
		if (apiReportConfig == null) {
			apiReportConfig = new APIReportConfig();
		}
		return apiReportConfig;
	}

	// ------------------------------------------------------------------ which report

	/** The signed-in user's current API report; null when there is none. */
	public APIReportConfig getAPIReportConfig() {
		return (APIReportConfig) ReportUtil.getInstance().getUserReportProperties(ServiceDeskUtil.getInstance().getUserId() + CURRENT);
	}

	private static void setCurrent(APIReportConfig rc) {
		ReportUtil.getInstance().setUserReportProperties(ServiceDeskUtil.getInstance().getUserId() + CURRENT, rc);
	}

	/**
	 * With a form: the saved report of the report_id parameter, else a new report of the kind
	 * (1 tabular, 3 simple matrix, 4 advanced matrix) from the form (module, title) and the
	 * request. Without one: the current report, or the saved report_id when the current one is
	 * another. Either becomes the current report.
	 */
	public APIReportConfig getAPIReportConfig(HttpServletRequest req, CustomReportHandlerForm crf, int type) throws Exception {
		String id = req.getParameter("report_id");
		// Only an all-digit report_id is used; a blank or malformed one counts as no saved report.
		Long savedId = id != null && id.matches("\\d+") ? Long.valueOf(id) : null;
		if (crf == null) {
			APIReportConfig rc = getAPIReportConfig();
			// Reloads when the request names a saved report other than the cached one: with report
			// 7 cached and report_id=9, report 9 is loaded and becomes current.
			if (savedId != null && (rc == null || !savedId.equals(rc.reportId))) {
				rc = getAPIReportConfig(savedId);
			}
			if (rc == null) {
				// Reached when there is neither a current report nor a usable report_id.
				throw new Exception("No API report has been generated");
			}
			return rc;
		}
		if (savedId != null) {
			return getAPIReportConfig(savedId);
		}
		// Any type other than 1 gives a matrix, and only 4 makes it advanced.
		APIReportConfig rc = type == 1 ? new APITabularReportConfig() : new APIMatrixReportConfig(type == 4 ? "advanced" : "simple");
		// The form's module is used first; otherwise the moduleID parameter must parse, or
		// Long.valueOf throws.
		rc.moduleId = crf.getModuleID() != null ? crf.getModuleID() : Long.valueOf(req.getParameter("moduleID"));
		rc.entityName = APIReportData.getInstance().getEntityName(rc.moduleId);
		// The module must have a row in APIReport_Modules; other modules cannot build API reports.
		if (rc.entityName == null) {
			throw new Exception("Module " + rc.moduleId + " has no API reports");
		}
		rc.reportTitle = crf.getReportTitle();
		rc.ownerId = ServiceDeskUtil.getInstance().getUserId();
		// The request's multi-valued parameters feed read() directly, one array per parameter
		// name.
		rc.read(req::getParameterValues);
		// Reached only after reading has succeeded, so a request that throws leaves the previous
		// current report in place.
		setCurrent(rc);
		return rc;
	}

	/** The saved API report; it becomes the current report. */
	public APIReportConfig getAPIReportConfig(Long reportId) throws Exception {
		HashMap info = APIReportData.getInstance().getReportInformation(reportId);
		if (info == null) {
			throw new Exception("Report " + reportId + " is no saved API report");
		}
		JSONObject settings = new JSONObject((String) info.get("SETTINGS"));
		// REPORT_TYPE picks the class; a matrix whose settings lack matrix_type is loaded as
		// simple.
		APIReportConfig rc = "Matrix Reports".equals(info.get("REPORT_TYPE")) ? new APIMatrixReportConfig(settings.optString("matrix_type", "simple")) : new APITabularReportConfig();
		rc.reportId = reportId;
		rc.moduleId = (Long) info.get("MODULE_ID");
		rc.entityName = (String) info.get("ENTITY_NAME");
		rc.reportTitle = (String) info.get("REPORT_TITLE");
		rc.folderId = (Long) info.get("FOLDER_ID");
		rc.ownerId = (Long) info.get("OWNERID");
		// values() presents each JSON key as the string array a request parameter would give, so
		// saved and requested reports parse alike.
		rc.read(name -> values(settings, name));
		// Runs after read(), so that subclasses can add the settings only saved reports carry.
		rc.readSaved(settings);
		setCurrent(rc);
		return rc;
	}

	private static String[] values(JSONObject settings, String name) {
		Object value = settings.opt(name);
		// An absent key and a JSON null both read as a missing parameter.
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		if (value instanceof JSONArray) {
			String[] values = new String[((JSONArray) value).length()];
			for (int i = 0; i < values.length; i++) {
				// Array elements become strings; a JSON null element stays null, which first()
				// then treats as unset.
				values[i] = ((JSONArray) value).isNull(i) ? null : ((JSONArray) value).get(i).toString();
			}
			return values;
		}
		// A single value becomes a one-element array: "dateFilterType": 3 gives {"3"}.
		return new String[] { value.toString() };
	}

	protected static String first(Function<String, String[]> values, String name) {
		String[] v = values.apply(name);
		// Only the first value counts; it is trimmed, and a blank value becomes null.
		return v == null || v.length == 0 || v[0] == null || v[0].trim().isEmpty() ? null : v[0].trim();
	}

	/** Reads the settings (by parameter name) of the report. */
	protected void read(Function<String, String[]> values) {
		String[] columns = values.apply("display_columns");
		displayColumns = columns == null ? new String[0] : columns;
		String[] cols = values.apply("criteria_column");
		String[] ids = values.apply("criteria_id");
		String[] vals = values.apply("criteria_value");
		String[] matches = values.apply("match_type");
		// Criteria are paired by position, and the loop stops at the shorter of the column and id
		// arrays, so surplus values or match types are ignored.
		for (int i = 0; cols != null && ids != null && i < cols.length && i < ids.length; i++) {
			// A blank column or a non-numeric id skips that position only, without shifting the
			// pairing of the positions after it.
			if (cols[i] == null || cols[i].trim().isEmpty() || ids[i] == null || !ids[i].trim().matches("\\d+")) {
				continue;
			}
			CriteriaDetails cd = new CriteriaDetails();
			cd.columnName = cols[i].trim();
			cd.criteriaID = Long.parseLong(ids[i].trim());
			cd.value = vals != null && i < vals.length ? vals[i] : "";
			// Anything but "or" (in any case), including a missing match type, means "and".
			cd.matchType = matches != null && i < matches.length && "or".equalsIgnoreCase(matches[i]) ? "or" : "and";
			criteriaList.add(cd);
		}
		dateFilterColumn = first(values, "dateFilterColumn");
		String filterType = first(values, "dateFilterType");
		// A missing or non-numeric value gives 0.
		dateFilterType = filterType != null && filterType.matches("\\d+") ? Integer.parseInt(filterType) : 0;
		preDateFilterType = first(values, "preDateFilterType");
		preFromDate = first(values, "preFromDate");
		preToDate = first(values, "preToDate");
	}

	/** Reads what a saved report keeps beyond the parameters. */
	protected void readSaved(JSONObject settings) {
	}

	// ------------------------------------------------------------------ columns of the entity

	private static String javaType(Field field) {
		switch (field.getFieldType()) {
			case STRING:
				return "java.lang.String";
			case HTML:
				return "javax.lang.Text";
			case LONG:
				return "java.lang.Long";
			case INTEGER:
				return "java.lang.Integer";
			case DOUBLE:
				return "java.lang.Double";
			case BOOLEAN:
				return "java.lang.Boolean";
			case DATE:
			case DATETIME:
				return "java.util.Date";
			default:
				return null;
		}
	}

	/**
	 * The columns of the entity by id, display names in the signed-in user's language: each
	 * field, and for a field referring to another record its first partial field (the id when it
	 * has none) as "field.attribute".
	 */
	public LinkedHashMap<String, ColumnData> getColumnDetailsHash(String entityName) throws Exception {
		Entity entity = Entity.getByName(entityName);
		if (entity == null) {
			throw new Exception("Unknown entity " + entityName);
		}
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		LinkedHashMap<String, ColumnData> columns = new LinkedHashMap<String, ColumnData>();
		for (Field field : entity.getFields()) {
			// Collections, UDF holders and fields without a database column are not offered as
			// report columns.
			if (field.isCollection() || field.isUDFHolder() || field.getColumnName() == null) {
				continue;
			}
			ColumnData cd = new ColumnData();
			cd.TABLE_NAME = entity.getName();
			cd.COLUMN_NAME = field.getName();
			try {
				// The display value is used as a resource key; when the bundle lookup throws, the
				// raw display value is shown instead.
				cd.DISPLAY_NAME = bnd.getString(field.getDisplayValue());
			} catch (Exception e) {
				cd.DISPLAY_NAME = field.getDisplayValue();
			}
			String key = field.getName();
			Field shown = field;
			if (field.getRefEntity() != null) {
				List<Field> partial = field.getRefEntity().getPartialFields();
				// Example: a field "site" whose referred entity has "name" as its first partial
				// field gets the key "site.name" and the data type of name.
				shown = partial.isEmpty() ? field.getRefEntity().getIdentifierField() : partial.get(0);
				cd.lookup_entity = field.getRefEntity().getName();
				cd.lookup_entity_attribute = shown.getName();
				key = field.getName() + "." + shown.getName();
			}
			// Fields whose type has no mapping get null here and are left out of the map.
			cd.DATA_TYPE = javaType(shown);
			if (cd.DATA_TYPE != null) {
				columns.put(key, cd);
			}
		}
		return columns;
	}

	/** The column whose display name (the report's field name) is given; null for none. */
	public ColumnData getColumnDataFromDisplayName(String entityName, String displayName) throws Exception {
		// Rebuilds the column map on every call and returns the first column, in field order,
		// whose display name matches exactly.
		for (ColumnData cd : getColumnDetailsHash(entityName).values()) {
			if (cd.DISPLAY_NAME.equals(displayName)) {
				return cd;
			}
		}
		return null;
	}

	/** Date columns of the entity: display names by column id. */
	public HashMap<String, String> getDateColumns(String entityName) throws Exception {
		// A LinkedHashMap keeps the entity's field order.
		HashMap<String, String> dates = new LinkedHashMap<String, String>();
		getColumnDetailsHash(entityName).forEach((key, cd) -> {
			if ("java.util.Date".equals(cd.DATA_TYPE)) {
				dates.put(key, cd.DISPLAY_NAME);
			}
		});
		return dates;
	}

	/** The id column links to the module's record page (RECORD_URL of APIReport_Modules). */
	public HashMap<String, ColumnData> updateUrlDetails(HashMap<String, ColumnData> colDetails, Long moduleId) throws Exception {
		String url = APIReportData.getInstance().getRecordUrl(moduleId);
		// Only a column keyed "id" gets the link; the map is changed in place and returned.
		if (url != null && colDetails.containsKey("id")) {
			colDetails.get("id").URL = url;
		}
		return colDetails;
	}

	// ------------------------------------------------------------------ the report

	public boolean isTabularReport() {
		return false;
	}

	public boolean isMatrixReport() {
		return false;
	}

	/** Tabular Reports, or the kind of a matrix report (simple, advanced). */
	public String getReportType() {
		return null;
	}

	/** Id of the report type (ReportUtil.getReportTypeId). */
	public Long getReportTypeId() throws Exception {
		// All matrix kinds share the type name "Matrix Reports"; other reports pass their own
		// getReportType value.
		return ReportUtil.getInstance().getReportTypeId(isMatrixReport() ? "Matrix Reports" : getReportType(), null);
	}

	public Long getModuleId() {
		return moduleId;
	}

	public String getEntityName() {
		return entityName;
	}

	public String getReportTitle() {
		return reportTitle;
	}

	public Long getFolderId() {
		return folderId;
	}

	public void setOwnerId(Long ownerId) {
		this.ownerId = ownerId;
	}

	public String[] getDisplayColumns() {
		return displayColumns;
	}

	public void setDisplayColumns(ArrayList columns) {
		// Every element must be a String, or toArray throws.
		displayColumns = (String[]) columns.toArray(new String[0]);
	}

	public ArrayList<CriteriaDetails> getCriteriaList() {
		return criteriaList;
	}

	public String getDateFilterColumn() {
		return dateFilterColumn;
	}

	/** Id of the predefined date filter (ReportUtil.getDateFilterTypeName). */
	public int getDateFilterType() {
		return dateFilterType;
	}

	public String getPreDateFilterType() {
		return preDateFilterType;
	}

	public String getPreFromDate() {
		return preFromDate;
	}

	public String getPreToDate() {
		return preToDate;
	}

	public int getNumberOfPages() {
		return numberOfPages;
	}

	public void setNumberOfPages(int numberOfPages) {
		this.numberOfPages = numberOfPages;
	}

	/** The chart of the last run (the chart library's JSON); null without one. */
	public JSONObject getChartData() {
		return chartData;
	}

	public void setChartData(JSONObject chartData) {
		this.chartData = chartData;
	}
}
