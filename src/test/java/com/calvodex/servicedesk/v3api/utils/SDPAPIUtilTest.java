/*
 * Drives the v3 API pipeline in process against an in-memory H2 database, using entity categories.
 * Setup boots the server once and sets the administrator as the calling user on the thread. One
 * test adds three categories and then reads, lists, updates and deletes through SDPAPIUtil. The
 * other checks the error codes for a duplicate name and for a value of the wrong type.
 */
package com.calvodex.servicedesk.v3api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataAccess;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.server.SDStartupListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The v3 pipeline in process, on entity categories (the default handler): add, get, list with
 * list_info, update, delete, and refused input.
 */
class SDPAPIUtilTest {

	@BeforeAll
	static void boot() throws Exception {
		// The URL must be set before boot. DB_CLOSE_DELAY=-1 keeps the named H2 database alive for
		// the whole JVM, even while no connection is open.
		System.setProperty("sd.db.url", "jdbc:h2:mem:v3api;DB_CLOSE_DELAY=-1");
		SDStartupListener.boot();
		// The user id is set on the thread so that every later call runs as the administrator.
		Long admin = DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), "administrator", QueryConstants.EQUAL)).getFirstRow("AaaLogin").getLong("USER_ID");
		MDHThreadLocal.setUserId(admin);
	}

	private static JSONObject add(String name) throws Exception {
		// The boolean and null arguments are passed exactly as shown, and the add result is read
		// back as JSON for the ADD operation.
		APIRequest req = SDPAPIUtil.invokeAddAPI("entity_category", null, new JSONObject().put("name", name).put("max_columns", 5), null, false, false, true, false, null, false);
		return req.result.getResultJSON(EntityOperation.ADD);
	}

	@Test
	void addGetListUpdateDelete() throws Exception {
		JSONObject alpha = add("alpha").getJSONObject("entity_category");
		add("beta");
		add("gamma");
		Long id = alpha.getLong("id");
		assertEquals("alpha", SDPAPIUtil.getJSONObjectForEntity("entity_category", id, EntityOperation.GET, null, null, false, null).getString("name"));

		// Worked example: the names containing "a" are alpha, beta and gamma; sorted descending
		// they are gamma, beta, alpha. With row_count 2 the page holds gamma and beta, and
		// has_more_rows is true because alpha is left over.
		JSONObject listInfo = new JSONObject().put("row_count", 2).put("sort_field", "name").put("sort_order", "desc")
				.put("search_criteria", new JSONObject().put("field", "name").put("condition", "contains").put("value", "a"));
		JSONObject list = SDPAPIUtil.invokeListAPICall("entity_category", listInfo, null, null, false, false).result.getResultJSON(EntityOperation.GET);
		JSONArray categories = list.getJSONArray("entity_categories");
		assertEquals(2, categories.length());
		assertEquals("gamma", categories.getJSONObject(0).getString("name"));
		assertTrue(list.getJSONObject("list_info").getBoolean("has_more_rows"));

		APIRequest update = SDPAPIUtil.invokeUpdateAPI("entity_category", id, null, new JSONObject().put("name", "delta"), null, false, false, true, false, null, false, false);
		assertEquals("delta", update.result.getResultJSON(EntityOperation.UPDATE).getJSONObject("entity_category").getString("name"));

		APIRequest delete = SDPAPIUtil.invokeBulkDelete("entity_category", new Long[] { id }, null, null, false, false, true, null, false);
		assertTrue(SDPAPIUtil.isAPICallSuccessfull(delete));
		// Once the bulk delete has succeeded, a get of the same id is reported as a failed call.
		assertFalse(SDPAPIUtil.isAPICallSuccessfull(SDPAPIUtil.invokeGetAPI("entity_category", id, null, null, false, false, true, null)));
	}

	@Test
	void refusesDuplicateAndWrongType() throws Exception {
		add("unique_one");
		JSONObject status = add("unique_one").getJSONObject("response_status");
		assertEquals("failed", status.getString("status"));
		// A second add with the same name is not thrown as an error; it comes back as a failed
		// response_status whose first message carries 4008.
		assertEquals(4008, status.getJSONArray("messages").getJSONObject(0).getInt("status_code"));
		APIRequest wrongType = SDPAPIUtil.invokeAddAPI("entity_category", null, new JSONObject().put("name", "x").put("max_columns", "many"), null, false, false, true, false, null, false);
		// A text value for the numeric max_columns is refused with code 4001, read here through
		// getFailure.
		assertEquals(4001, SDPAPIUtil.getFailure(wrongType).getCode());
	}
}
