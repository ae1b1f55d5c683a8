/*
 * Parses list_info and checks it against an entity. When a value is absent, or list_info is null,
 * the defaults are 10 rows from index 1 in ascending order. Paging numbers must be positive
 * integers, and row_count may be at most 100. sort_field must name a non-collection field with a
 * column, and sort_order must be asc or desc in any case. Each bad value raises SDPAPIException
 * 4001 naming the key. Search and requested fields are kept as given, and toJSON writes the paging
 * back for the response.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The list_info of a list request: page (row_count, start_index), sort, search and the fields
 * asked for. Given values are checked against the entity.
 */
public class ListInfo {

	public static final int DEFAULT_ROW_COUNT = 10;
	public static final int MAX_ROW_COUNT = 100;

	private int rowCount = DEFAULT_ROW_COUNT;
	private int startIndex = 1;
	private String sortField;
	private String sortOrder = "asc";
	private Object searchCriteria;
	private JSONObject searchFields;
	private boolean getTotalCount;
	private List<String> requiredFields;

	public ListInfo(JSONObject listInfo, Entity entity) throws SDPAPIException {
		if (listInfo == null) {
			// A null list_info leaves every default in place.
			return;
		}
		if (listInfo.has("row_count")) {
			rowCount = readPositive(listInfo, "row_count");
			if (rowCount > MAX_ROW_COUNT) {
				throw new SDPAPIException(4001, Arrays.asList("row_count"));
			}
		}
		if (listInfo.has("start_index")) {
			startIndex = readPositive(listInfo, "start_index");
		}
		if (listInfo.has("sort_field")) {
			sortField = listInfo.getString("sort_field");
			Field field = entity.getFieldByName(sortField);
			// Unknown fields, collection fields and fields without a column are all rejected.
			if (field == null || field.isCollection() || field.getColumnName() == null) {
				throw new SDPAPIException(4001, Arrays.asList("sort_field"));
			}
		}
		if (listInfo.has("sort_order")) {
			// Lower-cased before the check, so DESC is accepted and stored as desc.
			sortOrder = listInfo.getString("sort_order").toLowerCase();
			if (!"asc".equals(sortOrder) && !"desc".equals(sortOrder)) {
				throw new SDPAPIException(4001, Arrays.asList("sort_order"));
			}
		}
		searchCriteria = listInfo.opt("search_criteria");
		searchFields = listInfo.optJSONObject("search_fields");
		getTotalCount = listInfo.optBoolean("get_total_count");
		JSONArray fieldsRequired = listInfo.optJSONArray("fields_required");
		if (fieldsRequired != null) {
			requiredFields = new ArrayList<>();
			for (Object name : fieldsRequired) {
				requiredFields.add(name.toString());
			}
		}
	}

	private static int readPositive(JSONObject listInfo, String key) throws SDPAPIException {
		Object value = listInfo.get(key);
		try {
			// Numbers are truncated by intValue, so 2.9 gives 2; strings must parse as an int, so
			// "2.9" or an out-of-range string fails with 4001.
			int number = value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
			// Zero and negatives are rejected; row_count 0 fails here, while row_count 101 passes
			// here but fails the maximum check in the constructor.
			if (number < 1) {
				throw new SDPAPIException(4001, Arrays.asList(key));
			}
			return number;
		} catch (NumberFormatException e) {
			throw new SDPAPIException(4001, Arrays.asList(key));
		}
	}

	public int getRowCount() {
		return rowCount;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public String getSortField() {
		return sortField;
	}

	public boolean isAscending() {
		return "asc".equals(sortOrder);
	}

	/**
	 * A criteria object or an array of them; null when none is given.
	 */
	public Object getSearchCriteria() {
		return searchCriteria;
	}

	public JSONObject getSearchFields() {
		return searchFields;
	}

	public boolean isTotalCountNeeded() {
		return getTotalCount;
	}

	public List<String> getRequiredFields() {
		return requiredFields;
	}

	/**
	 * The list_info of the response.
	 */
	public JSONObject toJSON(boolean hasMoreRows, Long totalCount) {
		JSONObject json = new JSONObject();
		json.put("row_count", rowCount);
		json.put("start_index", startIndex);
		json.put("has_more_rows", hasMoreRows);
		if (sortField != null) {
			// The sort order is written only together with a sort field.
			json.put("sort_field", sortField).put("sort_order", sortOrder);
		}
		if (totalCount != null) {
			json.put("total_count", totalCount);
		}
		return json;
	}
}
