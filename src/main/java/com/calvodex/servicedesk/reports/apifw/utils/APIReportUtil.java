package com.calvodex.servicedesk.reports.apifw.utils;

import com.adventnet.servicedesk.reports.utils.ColumnData;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.servicedesk.reports.apifw.data.APIReportData;
import com.calvodex.servicedesk.reports.utils.OrderDetails;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the rows of API reports through the v3 list pipeline (as an internal report request, 100
 * records a call) and shapes them: criteria as search rules, sorting, grouping with count, sum,
 * avg, min and max, dates bucketed by day, month or year, and one page of rows at a time.
 */
public class APIReportUtil {
	private static final Logger logger = Logger.getLogger(APIReportUtil.class.getName());
	private static APIReportUtil apiReportUtil = null;

	/**
	 * The most rows one call gives: APIReportCustomDataSource asks for the rows after its first
	 * page in steps of this many (start index 3001, 6001 ...).
	 */
	private static final int PAGE_SIZE = 3000;
	private static final long DAY = 24L * 60 * 60 * 1000;

	private APIReportUtil() {
	}

	public static synchronized APIReportUtil getInstance() {
		if (apiReportUtil == null) {
			apiReportUtil = new APIReportUtil();
		}
		return apiReportUtil;
	}

	/** A chosen column: not null, empty, "null" or "-1" (nothing chosen). */
	public boolean isValidColumnId(String columnId) {
		return columnId != null && !columnId.trim().isEmpty() && !"-1".equals(columnId.trim()) && !"null".equals(columnId.trim());
	}

	/** The values as a list (empty for null); with validOnly without the unchosen columns. */
	public ArrayList<String> convertToArrayList(String[] values, boolean validOnly) {
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; values != null && i < values.length; i++) {
			if (!validOnly || isValidColumnId(values[i])) {
				list.add(values[i] == null ? null : values[i].trim());
			}
		}
		return list;
	}

	/** Whether the request is about an API report: a saved one (report_id) or one of an API report module (moduleID). */
	public boolean isAPISupported(HttpServletRequest req) throws Exception {
		String reportId = req.getParameter("report_id");
		if (reportId != null && reportId.matches("\\d+")) {
			return APIReportData.getInstance().getReportInformation(Long.valueOf(reportId)) != null;
		}
		String moduleId = req.getParameter("moduleID");
		return moduleId != null && moduleId.matches("\\d+") && APIReportData.getInstance().getEntityName(Long.valueOf(moduleId)) != null;
	}

	/**
	 * Copies of the criteria with the values of date operators (20 to 25) in milliseconds: the
	 * day's start, or its end for "after" (23) and "lte" (24). Values in milliseconds stay.
	 */
	public ArrayList<CriteriaDetails> parseCriteria(ArrayList<CriteriaDetails> criteria) throws Exception {
		ArrayList<CriteriaDetails> parsed = new ArrayList<CriteriaDetails>();
		for (int i = 0; criteria != null && i < criteria.size(); i++) {
			CriteriaDetails cd = criteria.get(i);
			CriteriaDetails copy = new CriteriaDetails();
			copy.columnName = cd.columnName;
			copy.criteriaID = cd.criteriaID;
			copy.criteriaName = cd.criteriaName;
			copy.matchType = cd.matchType;
			copy.value = cd.value;
			if (cd.criteriaID >= 20 && cd.criteriaID <= 25 && cd.value != null && !cd.value.trim().isEmpty()) {
				copy.value = ReportUtil.getInstance().getDateLongValue(cd.value, cd.criteriaID == 23 || cd.criteriaID == 24 ? "DayEnd" : null);
			}
			parsed.add(copy);
		}
		return parsed;
	}

	// ------------------------------------------------------------------ search rules

	private static JSONObject rule(String field, String condition, Object value) {
		return new JSONObject().put("field", field).put("condition", condition).put("value", value == null ? JSONObject.NULL : value);
	}

	private static JSONObject either(JSONObject rule, JSONObject other) {
		return rule.put("children", new JSONArray().put(other.put("logical_operator", "OR")));
	}

	/** One criterion (a ReportCriteria id) as a search rule of the list pipeline. */
	private JSONObject toRule(CriteriaDetails cd) throws Exception {
		String f = cd.columnName;
		String v = cd.value == null ? "" : cd.value.trim();
		switch ((int) cd.criteriaID) {
			case 1: case 7: case 13:
				return rule(f, "is", v);
			case 2: case 8:
				return either(rule(f, "is not", v), rule(f, "is", null));
			case 3:
				return rule(f, "contains", v);
			case 5:
				return rule(f, "starts with", v);
			case 6:
				return rule(f, "ends with", v);
			case 9: case 23:
				return rule(f, "greater than", v);
			case 10: case 22:
				return rule(f, "lesser than", v);
			case 11: case 25:
				return either(rule(f, "greater than", v), rule(f, "is", v));
			case 12: case 24:
				return either(rule(f, "lesser than", v), rule(f, "is", v));
			case 20:
				return new JSONObject().put("field", f).put("condition", "between").put("values", new JSONArray().put(Long.parseLong(v)).put(Long.parseLong(v) + DAY - 1));
			case 21:
				return either(rule(f, "lesser than", v), rule(f, "greater than", String.valueOf(Long.parseLong(v) + DAY - 1)));
			case 26:
				return rule(f, "is", null);
			case 27:
				return rule(f, "is not", null);
			default:
				throw new Exception("Criteria " + cd.criteriaID + " on " + f + " is not supported by API reports");
		}
	}

	/** The criteria (joined in order by their match type) and, ANDed, the date criteria. */
	private JSONArray getSearchRules(ArrayList<CriteriaDetails> criteria, ArrayList<CriteriaDetails> dateCriteria) throws Exception {
		JSONArray rules = new JSONArray();
		if (!criteria.isEmpty()) {
			JSONArray group = new JSONArray();
			for (CriteriaDetails cd : criteria) {
				group.put(toRule(cd).put("logical_operator", "or".equalsIgnoreCase(cd.matchType) ? "OR" : "AND"));
			}
			rules.put(new JSONObject().put("children", group).put("logical_operator", "AND"));
		}
		for (CriteriaDetails cd : dateCriteria) {
			rules.put(toRule(cd).put("logical_operator", "AND"));
		}
		return rules;
	}

	// ------------------------------------------------------------------ rows

	/**
	 * Records of the entity from the from-th (1 based) through the list pipeline, 100 a call,
	 * until limit rows are read or there are no more: only the required fields (all for null),
	 * sorted by sort (by id without).
	 */
	private JSONArray fetch(Entity entity, JSONArray rules, Set<String> required, OrderDetails sort, int from, long limit, Long userId) throws Exception {
		JSONArray rows = new JSONArray();
		boolean more = true;
		for (int start = from; more && rows.length() < limit; start += ListInfo.MAX_ROW_COUNT) {
			JSONObject listInfo = new JSONObject().put("start_index", start).put("row_count", ListInfo.MAX_ROW_COUNT);
			if (!rules.isEmpty()) {
				listInfo.put("search_criteria", rules);
			}
			if (required != null) {
				listInfo.put("fields_required", new JSONArray(required));
			}
			if (sort != null) {
				listInfo.put("sort_field", sort.getColumnId()).put("sort_order", sort.isAscending() ? "asc" : "desc");
			}
			APIRequest apiRequest = SDPAPIUtil.newRequest("/" + entity.getPath(), EntityOperation.GET, new JSONObject().put("list_info", listInfo), userId);
			apiRequest.isInternalReq = true;
			apiRequest.requestPolicy.fromReport = true;
			SDPAPIUtil.execute(apiRequest);
			if (SDPAPIUtil.getFailure(apiRequest) != null) {
				throw SDPAPIUtil.getFailure(apiRequest);
			}
			JSONObject result = apiRequest.result.getResultJSON(EntityOperation.GET);
			JSONArray page = result.optJSONArray(entity.getPluralName());
			for (int i = 0; page != null && i < page.length(); i++) {
				rows.put(page.get(i));
			}
			more = result.getJSONObject("list_info").optBoolean("has_more_rows");
		}
		return rows;
	}

	private static String root(String column) {
		return column.split("[.:]")[0];
	}

	/** The value of a column ("field" or "field.attribute") of a record. */
	private static Object valueOf(JSONObject row, String column) {
		String[] path = column.split("\\.");
		Object value = row.opt(path[0]);
		if (path.length > 1) {
			value = value instanceof JSONObject ? ((JSONObject) value).opt(path[1]) : null;
		}
		return value == JSONObject.NULL ? null : value;
	}

	/** A value as it compares: dates as milliseconds, a referred record by what it shows, digits as numbers. */
	private static Object comparable(Object value) {
		if (value instanceof JSONObject) {
			JSONObject o = (JSONObject) value;
			if (o.has("value")) {
				return Long.valueOf(o.get("value").toString());
			}
			for (String key : o.keySet()) {
				if (!"id".equals(key) && !o.isNull(key)) {
					return comparable(o.get(key));
				}
			}
			return comparable(o.opt("id"));
		}
		if (value instanceof String && ((String) value).matches("-?\\d{1,18}")) {
			return Long.valueOf((String) value);
		}
		return value == JSONObject.NULL ? null : value;
	}

	/** Nulls last; numbers by value, booleans false first, the rest as text ignoring case. */
	private static int compare(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : 1) : -1;
		}
		if (a instanceof Number && b instanceof Number) {
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		if (a instanceof Boolean && b instanceof Boolean) {
			return Boolean.compare((Boolean) a, (Boolean) b);
		}
		return String.CASE_INSENSITIVE_ORDER.compare(a.toString(), b.toString());
	}

	/** A column the pipeline sorts by itself: a plain field of the record that is no reference. */
	private static boolean isSortedByPipeline(Entity entity, String column) {
		Field field = entity.getFieldByName(column);
		return field != null && field.getColumnName() != null && !field.isCollection() && field.getFieldType() != FieldType.REFERED_FIELD;
	}

	private static Number number(Object value) {
		Object c = comparable(value);
		if (c instanceof Number) {
			return (Number) c;
		}
		try {
			return c == null ? null : Double.valueOf(c.toString());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** One group of records: the values of its group fields and the running aggregates. */
	private static class Group {
		final JSONObject row = new JSONObject();
		final List<Object> keys = new ArrayList<Object>();
		final Map<String, double[]> aggregates = new HashMap<String, double[]>();
		final Map<String, Boolean> integral = new HashMap<String, Boolean>();
	}

	/**
	 * Groups the records by the group fields ("field" or "field:date|month|year" for a date) and
	 * computes the aggregate fields ("field:count|sum|avg|min|max"). A group row holds each group
	 * field (a date bucket as text: dd/MM/yyyy, the month number, the year) and each aggregate.
	 */
	private List<Group> group(JSONArray rows, ArrayList<String> groupByFields, ArrayList<String> fields, Long userId) throws Exception {
		TimeZone zone = ReportUtil.getInstance().getUserTimeZone(userId);
		Locale locale = ResourcesUtil.getInstance().getLocale(userId);
		Map<String, Group> groups = new LinkedHashMap<String, Group>();
		for (int r = 0; r < rows.length(); r++) {
			JSONObject record = rows.getJSONObject(r);
			StringBuilder id = new StringBuilder();
			List<Object> keys = new ArrayList<Object>();
			List<Object> values = new ArrayList<Object>();
			for (String groupField : groupByFields) {
				String[] parts = groupField.split(":");
				Object value = valueOf(record, parts[0]);
				Object key = comparable(value);
				if (parts.length > 1 && key instanceof Long) {
					String[] patterns = "month".equals(parts[1]) ? new String[] { "M", "MM" } : "year".equals(parts[1]) ? new String[] { "yyyy", "yyyy" } : new String[] { "dd/MM/yyyy", "yyyyMMdd" };
					value = format((Long) key, patterns[0], zone, locale);
					key = format((Long) key, patterns[1], zone, locale);
				}
				keys.add(key);
				values.add(value);
				id.append(key).append('\u0001');
			}
			Group group = groups.get(id.toString());
			if (group == null) {
				group = new Group();
				group.keys.addAll(keys);
				for (int i = 0; i < groupByFields.size(); i++) {
					group.row.put(groupByFields.get(i), values.get(i) == null ? JSONObject.NULL : values.get(i));
				}
				groups.put(id.toString(), group);
			}
			for (String field : fields) {
				String[] parts = field.split(":");
				if (parts.length < 2) {
					continue;
				}
				Object raw = valueOf(record, parts[0]);
				Number n = "count".equals(parts[1]) ? (raw == null ? null : 1) : number(raw);
				if (n == null) {
					continue;
				}
				double[] agg = group.aggregates.computeIfAbsent(field, f -> new double[] { 0, 0, Double.MAX_VALUE, -Double.MAX_VALUE });
				agg[0]++;
				agg[1] += n.doubleValue();
				agg[2] = Math.min(agg[2], n.doubleValue());
				agg[3] = Math.max(agg[3], n.doubleValue());
				group.integral.merge(field, n instanceof Long || n instanceof Integer, Boolean::logicalAnd);
			}
		}
		for (Group group : groups.values()) {
			for (String field : fields) {
				String[] parts = field.split(":");
				if (parts.length < 2) {
					continue;
				}
				double[] agg = group.aggregates.get(field);
				boolean whole = Boolean.TRUE.equals(group.integral.get(field));
				Object value;
				switch (parts[1]) {
					case "count":
						value = agg == null ? 0L : (long) agg[0];
						break;
					case "sum":
						value = agg == null ? (Object) 0L : whole ? (Object) (long) agg[1] : (Object) agg[1];
						break;
					case "avg":
						value = agg == null ? null : agg[1] / agg[0];
						break;
					case "min":
						value = agg == null ? null : whole ? (Object) (long) agg[2] : (Object) agg[2];
						break;
					case "max":
						value = agg == null ? null : whole ? (Object) (long) agg[3] : (Object) agg[3];
						break;
					default:
						throw new Exception("Unknown function " + field);
				}
				group.row.put(field, value == null ? JSONObject.NULL : value);
			}
		}
		return new ArrayList<Group>(groups.values());
	}

	private static String format(Long time, String pattern, TimeZone zone, Locale locale) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
		format.setTimeZone(zone);
		return format.format(new Date(time));
	}

	/**
	 * Records of the entity for a report: key 1 the rows (a JSONArray) from startIndex (1 based, 0
	 * for the first) to startIndex + rowCount, at most 3000 of them; key 2 whether more follow.
	 * fields are the columns wanted (all for null); with groupByFields the rows are the groups,
	 * each with the group fields and the aggregates among fields. criteria and dateCriteria
	 * (ANDed) filter the records, sortCols order them (by id without).
	 */
	public HashMap getResultMap(ArrayList<String> fields, String entityName, ArrayList<CriteriaDetails> criteria, ArrayList dateCriteria, List<OrderDetails> sortCols, ArrayList<String> groupByFields, int startIndex, int rowCount, Long userId) throws Exception {
		long start = System.currentTimeMillis();
		Entity entity = Entity.getByName(entityName);
		if (entity == null) {
			throw new Exception("Unknown entity " + entityName);
		}
		JSONArray rules = getSearchRules(parseCriteria(criteria), parseCriteria(dateCriteria));
		int first = Math.max(startIndex, 1);
		long last = Math.min((long) startIndex + rowCount, (long) first + PAGE_SIZE - 1);
		Map<String, OrderDetails> sorts = new LinkedHashMap<String, OrderDetails>();
		for (int i = 0; sortCols != null && i < sortCols.size(); i++) {
			sorts.putIfAbsent(sortCols.get(i).getColumnId(), sortCols.get(i));
		}
		boolean grouped = groupByFields != null && !groupByFields.isEmpty();
		Set<String> required = null;
		if (fields != null || grouped) {
			required = new LinkedHashSet<String>();
			for (String field : fields != null ? fields : new ArrayList<String>()) {
				required.add(root(field));
			}
			for (String field : grouped ? groupByFields : new ArrayList<String>()) {
				required.add(root(field));
			}
			for (String column : sorts.keySet()) {
				required.add(root(column));
			}
		}
		List<Object> page = new ArrayList<Object>();
		int offset = 0;
		if (grouped) {
			List<Group> groups = group(fetch(entity, rules, required, null, 1, Long.MAX_VALUE, userId), groupByFields, fields != null ? fields : new ArrayList<String>(), userId);
			groups.sort((a, b) -> {
				for (int i = 0; i < a.keys.size(); i++) {
					int c = compare(a.keys.get(i), b.keys.get(i));
					if (c != 0) {
						return c;
					}
				}
				return 0;
			});
			for (Group group : groups) {
				page.add(group.row);
			}
		} else {
			// The pipeline sorts by no or one plain column itself and starts at the first row
			// asked for; other sorts need all records, sorted here.
			List<OrderDetails> keys = new ArrayList<OrderDetails>(sorts.values());
			boolean bySelf = keys.isEmpty() || (keys.size() == 1 && isSortedByPipeline(entity, keys.get(0).getColumnId()));
			offset = bySelf ? first - 1 : 0;
			JSONArray rows = fetch(entity, rules, required, bySelf && !keys.isEmpty() ? keys.get(0) : null, offset + 1, bySelf ? last - first + 2 : Long.MAX_VALUE, userId);
			for (int i = 0; i < rows.length(); i++) {
				page.add(rows.get(i));
			}
			if (!bySelf) {
				page.sort((a, b) -> {
					for (OrderDetails key : keys) {
						int c = compare(comparable(valueOf((JSONObject) a, key.getColumnId())), comparable(valueOf((JSONObject) b, key.getColumnId())));
						if (c != 0) {
							return key.isAscending() ? c : -c;
						}
					}
					return 0;
				});
			}
		}
		long total = offset + page.size();
		JSONArray data = new JSONArray();
		for (long i = first; i <= last && i <= total; i++) {
			data.put(page.get((int) (i - 1 - offset)));
		}
		HashMap result = new HashMap();
		result.put(1, data);
		result.put(2, total > last);
		logger.log(Level.FINE, "API Report :: {0} rows {1} to {2} of {3} in {4} ms", new Object[] { entityName, first, first + data.length() - 1, total, System.currentTimeMillis() - start });
		return result;
	}

	/**
	 * The value of a column in a row: a record of the list (dates as Date, a referred record's
	 * shown attribute) or, for a chart, a group row (a date column's bucket text under
	 * "field:dateFormat", date when null). Numbers come as Long or Double, booleans as Boolean.
	 */
	public Object getFieldValue(ColumnData cdata, JSONObject row, boolean isChart, String dateFormat) {
		if (cdata == null || row == null) {
			return null;
		}
		String name = cdata.COLUMN_NAME;
		boolean date = "java.util.Date".equals(cdata.DATA_TYPE);
		if (date && isChart && cdata.lookup_entity == null) {
			String key = name + ":" + (dateFormat == null ? "date" : dateFormat);
			return row.isNull(key) ? null : row.get(key);
		}
		Object value = row.opt(name);
		if (cdata.lookup_entity != null) {
			value = value instanceof JSONObject ? ((JSONObject) value).opt(cdata.lookup_entity_attribute) : null;
		}
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		if (date) {
			return new Date(((Number) comparable(value)).longValue());
		}
		switch (String.valueOf(cdata.DATA_TYPE)) {
			case "java.lang.Boolean":
				return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
			case "java.lang.Long":
			case "java.lang.Integer":
				return value instanceof Number ? (Object) ((Number) value).longValue() : (Object) Long.valueOf(value.toString());
			case "java.lang.Double":
				return value instanceof Number ? (Object) ((Number) value).doubleValue() : (Object) Double.valueOf(value.toString());
			default:
				return value.toString();
		}
	}
}
