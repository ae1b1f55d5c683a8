/*
 * Reads and writes GlobalConfig settings, each addressed by a category and parameter pair. Reads
 * go through the whole-table DataObject that ServiceDeskUtil.getGlobalConfigCache keeps.
 * addOrUpdateGlobalConfig instead loads and writes the matching row directly through DataAccess.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * The settings of the product: GlobalConfig rows, one value (PARAMVALUE) per category and
 * parameter.
 */
public class GlobalConfigUtil {
	/**
	 * Created lazily by the synchronized getInstance; the class holds no other state.
	 */
	private static GlobalConfigUtil instance = null;

	private GlobalConfigUtil() {
	}

	public static synchronized GlobalConfigUtil getInstance() {
		if (instance == null) {
			instance = new GlobalConfigUtil();
		}
		return instance;
	}

	private static Criteria getCriteria(String parameter, String category) {
		// Both columns must match, so the same parameter name can hold separate values in
		// different categories; the argument order is parameter first, then category.
		return new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL));
	}

	/**
	 * The value of the setting, or null when it is not set.
	 */
	public String getGlobalConfigValue(String parameter, String category) throws DataAccessException {
		// Searches the cached table in memory rather than querying, and takes the first matching
		// row; a row whose PARAMVALUE is null also yields null.
		Row row = ServiceDeskUtil.getInstance().getGlobalConfigCache().getRow("GlobalConfig", getCriteria(parameter, category));
		return row == null ? null : row.getString("PARAMVALUE");
	}

	/**
	 * The value of the setting, or defaultValue when it is not set.
	 */
	public String getGlobalConfigValue(String parameter, String category, String defaultValue) throws DataAccessException {
		String value = getGlobalConfigValue(parameter, category);
		// For example, with no EDITION row in PRODUCT, getGlobalConfigValue("EDITION", "PRODUCT",
		// "Standard") returns "Standard".
		return value != null ? value : defaultValue;
	}

	public void addOrUpdateGlobalConfig(String parameter, String category, String value) throws DataAccessException {
		// Fetched from the database rather than the cache, so the choice between insert and update
		// is made against the stored row.
		DataObject dataObject = DataAccess.get("GlobalConfig", getCriteria(parameter, category));
		Row row = dataObject.getFirstRow("GlobalConfig");
		if (row == null) {
			row = new Row("GlobalConfig");
			row.set("CATEGORY", category);
			row.set("PARAMETER", parameter);
			row.set("PARAMVALUE", value);
			dataObject.addRow(row);
		} else {
			row.set("PARAMVALUE", value);
			dataObject.updateRow(row);
		}
		// This single write covers both branches: either the new row added to the DataObject or
		// the changed PARAMVALUE.
		DataAccess.update(dataObject);
	}
}
