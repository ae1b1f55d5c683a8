/*
 * Drives list_view_filter add, list, get, update, history and bulk-delete calls through SDPAPIUtil
 * against an H2 database booted once for the class, and checks what an administrator and a
 * requester each see. Every call first sets MDHThreadLocal's user, so the user on the thread
 * matches the user id passed to SDPAPIUtil. The first test is one ordered scenario: the
 * requester's filter is added, listed, updated, read through its history and deleted, and each
 * step uses the id from the add. The other tests use the task and project modules, so they never
 * change the request-module counts checked there.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.server.SDStartupListener;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * list_view_filters through the v3 pipeline: the administrator's public filter and a requester's
 * own one, what each sees, the public filter refused to the requester, update, history, delete;
 * a task filter's modules by name.
 */
class ListViewFilterHandlerTest {

	/**
	 * User ids are looked up by login name once in boot and shared by every test.
	 */
	private static Long admin;
	private static Long requester;

	@BeforeAll
	static void boot() throws Exception {
		// The in-memory database has a name of its own, and DB_CLOSE_DELAY=-1 keeps it alive while
		// the JVM runs, so rows added by one test stay for the others.
		System.setProperty("sd.db.url", "jdbc:h2:mem:v3filters;DB_CLOSE_DELAY=-1");
		SDStartupListener.boot();
		admin = userId("administrator");
		requester = userId("requester");
	}

	/**
	 * Returns the USER_ID of the AaaLogin row whose NAME equals the login; getFirstRow relies on
	 * the seeded login being present.
	 */
	private static Long userId(String login) throws Exception {
		return DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), login, QueryConstants.EQUAL)).getFirstRow("AaaLogin").getLong("USER_ID");
	}

	/**
	 * Adds a request-module filter with the single criterion status is Open, acting as the given
	 * user. It returns the APIRequest so callers can check for success or read the failure code.
	 */
	private static APIRequest add(Long user, String name, boolean isPublic) throws Exception {
		MDHThreadLocal.setUserId(user);
		JSONObject filter = new JSONObject().put("name", name).put("module", "request").put("is_public", isPublic)
				.put("criteria", new JSONArray().put(new JSONObject().put("field", "status").put("condition", "is").put("value", "Open")));
		return SDPAPIUtil.invokeAddAPI("list_view_filter", null, filter, user, false, false, true, false, null, false);
	}

	/**
	 * Lists the request-module filters visible to the user, sorted by name, so index 0 is the
	 * alphabetically first one.
	 */
	private static JSONArray list(Long user) throws Exception {
		MDHThreadLocal.setUserId(user);
		JSONObject input = new JSONObject().put("module", "request").put("list_info", new JSONObject().put("sort_field", "name"));
		return SDPAPIUtil.invokeListAPICall("list_view_filter", input, null, null, null, user, false, false, true, false, null, false)
				.result.getResultJSON(EntityOperation.GET).getJSONArray("list_view_filters");
	}

	@Test
	void filtersOfAdministratorAndRequester() throws Exception {
		assertTrue(SDPAPIUtil.isAPICallSuccessfull(add(admin, "Open requests", true)));
		add(admin, "Admin private", false);
		// A requester's public filter is refused with failure code 4002, so it never appears in
		// the lists below.
		assertEquals(4002, SDPAPIUtil.getFailure(add(requester, "Mine public", true)).getCode());
		JSONObject mine = add(requester, "Mine", false).result.getResultJSON(EntityOperation.ADD).getJSONObject("list_view_filter");
		assertFalse(mine.getBoolean("is_readonly"));

		// The requester sees two filters: its own Mine first, since "M" sorts before "O", and the
		// administrator's public Open requests, which is read-only to the requester. The
		// administrator's private filter is not listed.
		JSONArray seen = list(requester);
		assertEquals(2, seen.length());
		assertEquals("Mine", seen.getJSONObject(0).getString("name"));
		assertTrue(seen.getJSONObject(1).getBoolean("is_readonly"));
		// The administrator also sees two: its own public and private filters, but not the
		// requester's private one.
		assertEquals(2, list(admin).length());

		Long id = mine.getLong("id");
		// The update payload carries the module along with the new description, as every call on
		// this filter does.
		APIRequest update = SDPAPIUtil.invokeUpdateAPI("list_view_filter", id, null, new JSONObject().put("module", "request").put("description", "my open ones"), requester, false, false, true, false, null, false, false);
		assertEquals("my open ones", update.result.getResultJSON(EntityOperation.UPDATE).getJSONObject("list_view_filter").getString("description"));

		// history is a GET convenience operation on the filter id; the first diff of entry 0 must
		// name description, the field just updated.
		JSONObject history = SDPAPIUtil.invokeConvenienceOperation("list_view_filter", id, null, EntityOperation.GET, new JSONObject().put("module", "request"), requester, "history", null, false, false, true, false, null, false).result.getResultJSON(EntityOperation.GET);
		assertEquals("description", history.getJSONArray("history").getJSONObject(0).getJSONArray("diff").getJSONObject(0).getString("field"));

		// Deleting Mine leaves only the administrator's public filter in the requester's list.
		assertTrue(SDPAPIUtil.isAPICallSuccessfull(SDPAPIUtil.invokeBulkDelete("list_view_filter", new Long[] { id }, null, requester, false, false, true, null, false)));
		assertEquals(1, list(requester).length());
	}

	@Test
	void taskFilterNamesTheModulesOfItsTasks() throws Exception {
		MDHThreadLocal.setUserId(admin);
		// The associated_entity criterion gives the module by its plain name, request.
		JSONObject filter = new JSONObject().put("name", "Request tasks").put("module", "task")
				.put("criteria", new JSONArray().put(new JSONObject().put("field", "associated_entity").put("condition", "is").put("values", new JSONArray().put("request"))));
		Long id = SDPAPIUtil.invokeAddAPI("list_view_filter", null, filter, admin, false, false, true, false, null, false).result.getResultJSON(EntityOperation.ADD).getJSONObject("list_view_filter").getLong("id");
		JSONObject shown = SDPAPIUtil.invokeGetAPI("list_view_filter", id, null, admin, false, false, true, null).result.getResultJSON(EntityOperation.GET).getJSONObject("list_view_filter");
		// Read back, the value is an object whose name is Request, not the string that was sent.
		assertEquals("Request", shown.getJSONArray("criteria").getJSONObject(0).getJSONArray("values").getJSONObject(0).getString("name"));
	}

	@Test
	void dateRangeAndReferredUsersShown() throws Exception {
		MDHThreadLocal.setUserId(admin);
		// The created_by values are one object given by name, then the 99 id strings 900001 to
		// 900099 made by the loop, then the administrator's id appended when the criteria are
		// built.
		JSONArray users = new JSONArray().put(new JSONObject().put("name", "someone"));
		for (long i = 1; i < 100; i++) {
			users.put(String.valueOf(900000 + i));
		}
		JSONObject filter = new JSONObject().put("name", "Ranges").put("module", "project").put("criteria", new JSONArray()
				.put(new JSONObject().put("field", "scheduled_start_time").put("condition", "between").put("values", new JSONArray().put(1700000000000L).put(1700086400000L)))
				.put(new JSONObject().put("field", "created_by").put("condition", "is").put("values", users.put(admin.toString()))));
		JSONArray shown = SDPAPIUtil.invokeAddAPI("list_view_filter", null, filter, admin, false, false, true, false, null, false).result.getResultJSON(EntityOperation.ADD).getJSONObject("list_view_filter").getJSONArray("criteria");
		// The values come back as objects; the second between value keeps the number sent, read
		// here as the string 1700086400000.
		assertEquals("1700086400000", shown.getJSONObject(0).getJSONArray("values").getJSONObject(1).getString("value"));
		// Index 100 holds the administrator: the name object sits at 0 and the loop ids at 1 to
		// 99. So all 101 values keep their order, and the known user is shown with its id.
		assertEquals(admin.toString(), shown.getJSONObject(1).getJSONArray("values").getJSONObject(100).getString("id"));
	}
}
