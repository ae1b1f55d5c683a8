/*
 * Creates custom modules through the module entity, then works on their records, metadata, offered
 * fields, filters and permissions through SDPAPIUtil, acting as the administrator set in boot.
 * customModuleAndItsRecords is one ordered scenario. Later steps reuse the laptop and phone
 * modules added at its start and take laptop's id from its add result, so the steps cannot be
 * reordered or split apart. listViewIconWithoutValue calls the module entity's transformer
 * directly instead. It pushes a bare APIRequest onto APIContext for the call and pops it in
 * finally.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.server.SDStartupListener;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A custom module made through the modules entity, and its records (DynamicEntityHandler):
 * module list and new_form, records scoped to the module, metadata with the parent's layout,
 * the fields offered to the module, its permission making it active.
 */
class ModuleHandlerTest {

	/**
	 * The administrator's id; boot also leaves it as the thread's user, and the scenario restores
	 * it at its end.
	 */
	private static Long admin;

	@BeforeAll
	static void boot() throws Exception {
		// This class's own in-memory database; DB_CLOSE_DELAY=-1 keeps it alive across connections
		// for the JVM's life.
		System.setProperty("sd.db.url", "jdbc:h2:mem:v3modules;DB_CLOSE_DELAY=-1");
		SDStartupListener.boot();
		admin = userId("administrator");
		MDHThreadLocal.setUserId(admin);
	}

	private static Long userId(String login) throws Exception {
		return DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), login, QueryConstants.EQUAL)).getFirstRow("AaaLogin").getLong("USER_ID");
	}

	/**
	 * Builds a module payload whose plural name is the name plus s, so laptop gives laptops, the
	 * key the list call reads later. Both parent and category name custom_module, the hierarchy
	 * the metadata reports.
	 */
	private static JSONObject module(String name) {
		return new JSONObject().put("name", name).put("api_plural_name", name + "s").put("display_name", name).put("entity_type", "web_tab").put("status", 2)
				.put("category", new JSONObject().put("name", "custom_module")).put("parent", new JSONObject().put("name", "custom_module"));
	}

	/**
	 * Adds a record to the named entity as the administrator; once a module exists, its name works
	 * as the entity name.
	 */
	private static APIRequest addRecord(String entity, JSONObject record) throws Exception {
		return SDPAPIUtil.invokeAddAPI(entity, null, record, admin, false, false, true, false, null, false);
	}

	/**
	 * Runs a GET convenience operation such as metadata or new_form on the whole entity, with no
	 * record id.
	 */
	private static JSONObject get(String entity, String operation) throws Exception {
		return SDPAPIUtil.invokeConvenienceOperation(entity, null, null, EntityOperation.GET, null, admin, operation, null, false, false, true, false, null, false).result.getResultJSON(EntityOperation.GET);
	}

	@Test
	void customModuleAndItsRecords() throws Exception {
		// laptop's APIRequest is kept because its add result gives the module id used for the
		// offered fields and the permission later.
		APIRequest laptop = SDPAPIUtil.invokeAddAPI("module", null, module("laptop"), admin, false, false, true, false, null, false);
		assertTrue(SDPAPIUtil.isAPICallSuccessfull(laptop));
		SDPAPIUtil.invokeAddAPI("module", null, module("phone"), admin, false, false, true, false, null, false);
		// Only the two modules just added are listed.
		JSONArray modules = SDPAPIUtil.invokeListAPICall("module", new JSONObject(), null, null, false, false).result.getResultJSON(EntityOperation.GET).getJSONArray("modules");
		assertEquals(2, modules.length());

		addRecord("laptop", new JSONObject().put("title", "ThinkPad"));
		Long pixel = addRecord("phone", new JSONObject().put("title", "Pixel")).result.getResultJSON(EntityOperation.ADD).getJSONObject("phone").getLong("id");
		// A laptop record with no title fails with code 4012, so ThinkPad is the only laptop
		// record stored.
		assertEquals(4012, SDPAPIUtil.getFailure(addRecord("laptop", new JSONObject().put("description", "no title"))).getCode());
		JSONArray laptops = SDPAPIUtil.invokeListAPICall("laptop", new JSONObject(), null, null, false, false).result.getResultJSON(EntityOperation.GET).getJSONArray("laptops");
		assertEquals(1, laptops.length());
		// The custom_module list returns two entries across laptop and phone.
		assertEquals(2, SDPAPIUtil.invokeListAPICall("custom_module", new JSONObject(), null, null, false, false).result.getResultJSON(EntityOperation.GET).getJSONArray("custom_modules").length());
		// Asking for the phone record Pixel through laptop fails with code 4001, so records are
		// scoped to their own module.
		assertEquals(4001, SDPAPIUtil.getFailure(SDPAPIUtil.invokeGetAPI("laptop", pixel, null, admin, false, false, true, null)).getCode());

		// The metadata names the parent custom_module as the hierarchy and laptop as
		// module_details, with a layout of one section.
		JSONObject metadata = get("laptop", "metadata").getJSONObject("metadata");
		assertEquals("custom_module", metadata.getJSONObject("hierarchy").getString("name"));
		assertEquals("laptop", metadata.getJSONObject("module_details").getString("name"));
		assertEquals(1, metadata.getJSONObject("layout").getJSONArray("sections").length());
		// The new_form of the whole module entity has title in meta_info and a default layout
		// whose first section is details.
		JSONObject newForm = get("module", "new_form").getJSONObject("new_form");
		assertTrue(newForm.getJSONObject("meta_info").has("title"));
		assertEquals("details", newForm.getJSONObject("default_layout").getJSONArray("sections").getJSONObject(0).getString("name"));
		// A field outside the parent's layout (whose fields have no id) is offered to the module
		addRecord("field", new JSONObject().put("name", "serial").put("display_name", "Serial").put("field_type", "string"));
		// The path takes laptop's id, giving modules/<id>/fields/allowed_values; it is built into
		// a GET request with newRequest and run with execute.
		String offered = "modules/" + laptop.result.getResultJSON(EntityOperation.ADD).getJSONObject("module").getLong("id") + "/fields/allowed_values";
		// The serial field just added must come first among the fields offered to laptop.
		assertEquals("serial", SDPAPIUtil.execute(SDPAPIUtil.newRequest(offered, EntityOperation.GET, null, admin)).result.getResultJSON(EntityOperation.GET).getJSONArray("fields").getJSONObject(0).getString("name"));

		// A filter of the module: its criteria values are shown as the records they name.
		JSONObject criteria = new JSONObject().put("field", "created_by").put("condition", "is").put("values", new JSONArray().put(admin).put(999));
		JSONObject filter = new JSONObject().put("name", "Mine").put("module", "laptop").put("criteria", new JSONArray().put(criteria));
		Long filterId = SDPAPIUtil.invokeAddAPI("list_view_filter", null, filter, admin, false, false, true, false, null, false).result.getResultJSON(EntityOperation.ADD).getJSONObject("list_view_filter").getLong("id");
		JSONObject shown = SDPAPIUtil.invokeGetAPI("list_view_filter", filterId, null, admin, false, false, true, null).result.getResultJSON(EntityOperation.GET)
				.getJSONObject("list_view_filter").getJSONArray("criteria").getJSONObject(0);
		// The administrator's id is shown as the user, named Administrator.
		assertEquals("Administrator", shown.getJSONArray("values").getJSONObject(0).getString("name"));
		// 999, which matches no record, comes back as the plain string 999_NA.
		assertEquals("999_NA", shown.getJSONArray("values").getString(1));
		// The criterion gets Created By as its display_value, taken from the field.
		assertEquals("Created By", shown.getString("display_value"));

		// A permission set through the API makes the published module active for those it allows
		Long laptopId = laptop.result.getResultJSON(EntityOperation.ADD).getJSONObject("module").getLong("id");
		// The permission grants get on the module to SDTechnician only.
		JSONObject permission = new JSONObject().put("module_permission", new JSONObject().put("get", new JSONArray().put("SDTechnician")));
		assertTrue(SDPAPIUtil.isAPICallSuccessfull(SDPAPIUtil.invokeUpdateAPI("module", laptopId, null, permission, admin, false, false, true, false, null, false, false)));
		// The handler comes from the module entity; getActiveModules answers for whichever user is
		// on the thread.
		ModuleHandler handler = (ModuleHandler) Entity.getByName("module").getHandlerInstance();
		// The administrator and the technician both get laptop as their one active module. The
		// requester gets an empty list, and phone, with no permission set, is never listed.
		assertEquals(List.of(laptopId), handler.getActiveModules());
		MDHThreadLocal.setUserId(userId("technician"));
		assertEquals(List.of(laptopId), handler.getActiveModules());
		MDHThreadLocal.setUserId(userId("requester"));
		assertEquals(List.of(), handler.getActiveModules());
		// Restores the administrator as the thread user, the state boot set for the class.
		MDHThreadLocal.setUserId(admin);
	}

	@Test
	void listViewIconWithoutValue() throws Exception {
		// A bare APIRequest that carries only the module entity is enough for the transformer
		// call.
		APIRequest request = new APIRequest();
		request.entity = Entity.getByName("module");
		Field icon = request.entity.getFieldByName("icon");
		EntityBeanObject bean = request.entity.newBean();
		// Pushed so the transformer can find the current request on APIContext, and popped in
		// finally so no request stays behind on this thread if the call throws.
		APIContext.pushAPIRequest(request);
		try {
			// Puts the icon reference with JSONObject.NULL as its value, which is the list-view
			// case of an icon that has no value.
			request.entity.getTransformer().putRefObjectForListView(bean, icon, icon.getRefEntity(), icon.getRefEntity().getIdentifierField(), JSONObject.NULL, null);
		} finally {
			APIContext.popAPIRequest();
		}
		// The bean's icon ends up null rather than an object.
		assertTrue(bean.isNull("icon"));
	}
}
