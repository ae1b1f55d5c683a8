/*
 * Reads one setting of a category's additional-field configuration straight from the
 * EntityCategories table on every call; nothing is cached.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import org.json.JSONObject;

/**
 * Settings of the additional fields of a category (EntityCategories.CONFIG, a JSON object), for
 * example "field_shareable" (fields shared by all modules of the category) or
 * "association_config".
 */
public class AdditionalFieldUtil {

	private AdditionalFieldUtil() {
	}

	/**
	 * The setting's value (a Boolean, a JSONObject, ...); null when the category or the setting
	 * is not there.
	 */
	public static Object getConfig(String categoryName, String key) throws Exception {
		if (categoryName == null) {
			return null;
		}
		// The category is matched by exact name; when several rows share the name, only the first
		// one is read.
		DataObject dob = DataAccess.get("EntityCategories", new Criteria(Column.getColumn("EntityCategories", "NAME"), categoryName, QueryConstants.EQUAL));
		String config = dob.isEmpty() ? null : dob.getFirstRow("EntityCategories").getString("CONFIG");
		// A CONFIG text that is not a JSON object makes the JSONObject constructor throw, and that
		// exception reaches the caller.
		return config == null ? null : new JSONObject(config).opt(key);
	}
}
