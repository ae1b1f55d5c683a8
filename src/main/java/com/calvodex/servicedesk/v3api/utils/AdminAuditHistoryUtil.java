/*
 * Records one admin settings change as one AdminAuditHistory row. A caller builds a parameter map
 * with getParamMapForAdminAudit and passes it, with the field differences, to
 * populateAdminAuditHistory. That method stores the map's values, the differences as JSON array
 * text, the current user, the portal and the time. The keys the builders write are the ones the
 * writer reads, so a map built by hand must use the same names. getInstance makes one shared
 * instance on first use, and that instance keeps no state.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The audit of changes made to admin settings (AdminAuditHistory rows).
 */
public class AdminAuditHistoryUtil {

	private static AdminAuditHistoryUtil adminAuditHistoryUtil = null;

	private AdminAuditHistoryUtil() {
	}

	public static synchronized AdminAuditHistoryUtil getInstance() {
		if (adminAuditHistoryUtil == null) {
			adminAuditHistoryUtil = new AdminAuditHistoryUtil();
		}
		return adminAuditHistoryUtil;
	}

	/**
	 * What the audit entry is about: the operation (add, edit, delete) on the entity of the admin
	 * module, and whether it succeeded.
	 */
	public static HashMap<String, Object> getParamMapForAdminAudit(String operation, String module, Long entityId, String entityName, String description, boolean isSuccess) {
		// Lower-case keys with underscores, exactly the ones populateAdminAuditHistory reads back.
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("operation", operation);
		paramMap.put("module", module);
		paramMap.put("entity_id", entityId);
		paramMap.put("entity_name", entityName);
		paramMap.put("description", description);
		paramMap.put("is_success", isSuccess);
		return paramMap;
	}

	/**
	 * A successful operation, without description.
	 */
	public static HashMap<String, Object> getParamMapForAdminAudit(String operation, String module, Long entityId, String entityName) {
		return getParamMapForAdminAudit(operation, module, entityId, entityName, null, true);
	}

	/**
	 * Records one audit entry with the changed fields (name, old and new value) by the current
	 * user, in the given portal or, when null, the current one.
	 */
	public void populateAdminAuditHistory(List<FieldDiff> fieldDiffs, Long helpdeskId, HashMap<String, Object> paramMap) throws Exception {
		JSONArray changes = new JSONArray();
		// An empty list stores "[]" in CHANGES.
		for (FieldDiff fieldDiff : fieldDiffs) {
			JSONObject change = new JSONObject();
			change.put("field", fieldDiff.getFieldOrColName());
			// A null value becomes JSON null so the key is still written, e.g. {"field":
			// "priority", "old_value": null, "new_value": "High"}; putting a plain null would drop
			// the key.
			change.put("old_value", fieldDiff.getPreviousValue() != null ? fieldDiff.getPreviousValue() : JSONObject.NULL);
			change.put("new_value", fieldDiff.getCurrentValue() != null ? fieldDiff.getCurrentValue() : JSONObject.NULL);
			changes.put(change);
		}
		Row row = new Row("AdminAuditHistory");
		// A key missing from the map leaves its column null.
		row.set("OPERATION", paramMap.get("operation"));
		row.set("MODULE", paramMap.get("module"));
		row.set("ENTITYID", paramMap.get("entity_id"));
		row.set("ENTITYNAME", paramMap.get("entity_name"));
		row.set("DESCRIPTION", paramMap.get("description"));
		row.set("ISSUCCESS", paramMap.get("is_success"));
		row.set("CHANGES", changes.toString());
		row.set("USERID", ServiceDeskUtil.getInstance().getUserId());
		// A null helpdeskId falls back to the portal of the current thread.
		row.set("HELPDESKID", helpdeskId != null ? helpdeskId : MDHThreadLocal.getHelpdesk());
		// Milliseconds since the epoch, taken when the row is built.
		row.set("AUDITTIME", System.currentTimeMillis());
		DataObject dataObject = new WritableDataObject();
		dataObject.addRow(row);
		// The row is added alone in its own DataObject; a failure throws to the caller.
		DataAccess.add(dataObject);
	}
}
