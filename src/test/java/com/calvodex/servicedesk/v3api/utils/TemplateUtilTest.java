/*
 * Tests the TemplateUtil helpers on templates of custom-module records. Setup boots a database,
 * adds the additional field udf_sline_1 to the custom module, and creates three templates through
 * the v3 add API: a default, a deleted default and an ordinary one. All three share a layout in
 * which the title can be viewed by technicians and edited by administrators. The tests cover
 * configuration and permission lookups, default and master template selection, layout checks and
 * edits, permitted fields per operation, and removing a field across all templates and their
 * stored default values. The tests share these ids and later tests change the stored rows.
 */
package com.calvodex.servicedesk.v3api.utils;

import static com.calvodex.servicedesk.test.TestData.exec;
import static com.calvodex.servicedesk.test.TestData.insert;
import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TemplateBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.TemplateHandler;
import com.calvodex.servicedesk.test.TestData;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.LayoutField;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Templates of custom-module records: a default one, a deleted default (the master) and another,
 * whose layout holds the title (seen by technicians, edited by administrators), the description
 * and an additional field.
 */
class TemplateUtilTest {

	/**
	 * The API name of the template entity; it is used both for calls and as the key of the add
	 * result.
	 */
	private static final String TEMPLATES = "custom_module_template";
	private static Long admin, technician, root, udfId, defaultId, masterId, otherId;

	@BeforeAll
	static void data() throws Exception {
		// Boots the named test database and returns the administrator's user id.
		admin = TestData.boot("templates");
		technician = DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), "technician", 0)).getFirstRow("AaaLogin").getLong("USER_ID");
		root = CustomModuleUtil.getEntityID("custom_module");
		// Registers a single-line additional field on UDF_CHAR1 of CustomModuleRecordFields and
		// keeps its generated id.
		udfId = insert("ColumnAliases", "COLUMNALIASESID", "API_NAME", "udf_sline_1", "ADMINLABEL", "Serial", "FIELD_TYPE", "Single Line", "TABLENAME", "CustomModuleRecordFields", "COLUMNNAME", "UDF_CHAR1");
		// Mapping the field onto the custom module entity makes it the module's only templating
		// field, which a later test checks.
		insert("EntityFieldMapping", null, "ENTITY_ID", root, "FIELD_ID", udfId);
		defaultId = template("Default", true, false);
		// This template is both default and deleted; the tests expect it back as the master
		// template while the live "Default" remains the default.
		masterId = template("Master", true, true);
		otherId = template("Other", false, false);
	}

	private static JSONArray layouts() {
		// Gives the title a view role for technicians and an edit role for administrators, so the
		// technician may see the title but not edit it.
		JSONObject title = field("title").put("permission", new JSONObject().put("view_roles", new JSONArray().put("SDTechnician")).put("edit_roles", new JSONArray().put("SDAdmin")));
		JSONObject section = new JSONObject().put("name", "details").put("fields", new JSONArray().put(title).put(field("description")).put(field("udf_sline_1")));
		return new JSONArray().put(new JSONObject().put("name", "main").put("sections", new JSONArray().put(section)));
	}

	private static JSONObject field(String name) {
		// Every field takes a 6-column, 1-row position, which passes validateLayout.
		return new JSONObject().put("name", name).put("position", new JSONObject().put("col_size", 6).put("row_size", 1));
	}

	private static Long template(String name, boolean isDefault, boolean deleted) throws Exception {
		JSONObject values = new JSONObject().put("title", "New " + name).put("udf_fields", new JSONObject().put("udf_sline_1", "SN-1"));
		// The custom_module object holds the default values: a title of "New " plus the template
		// name, and SN-1 in the additional field.
		JSONObject template = new JSONObject().put("name", name).put("module", new JSONObject().put("id", root)).put("is_default", isDefault).put("deleted", deleted)
				.put("layouts", layouts()).put("custom_module", values);
		// The add call returns the full result, and only the id of the created template is kept.
		return SDPAPIUtil.invokeAddAPI(TEMPLATES, null, template, admin, false, false, true, false, null, true).result.getResultJSON(EntityOperation.ADD).getJSONObject(TEMPLATES).getLong("id");
	}

	@Test
	void configAndAgents() throws Exception {
		assertEquals("DefaultTemplateAgent", TemplateUtil.getConfig("custom_module", "agent"));
		// An unknown setting gives null rather than an exception.
		assertNull(TemplateUtil.getConfig("general", "no_such_setting"));
		assertTrue(TemplateUtil.isUserAllowed("custom_module", admin, "manage_templates"));
		assertFalse(TemplateUtil.isUserAllowed("custom_module", technician, "manage_templates"));
		// Repeated lookups return the same category instance.
		assertSame(TemplateUtil.getCategoryInstance("custom_module"), TemplateUtil.getCategoryInstance("custom_module"));
	}

	@Test
	void templatesAndLayouts() throws Exception {
		Entity templates = TemplateUtil.getTemplateEntity("custom_module");
		assertEquals(TEMPLATES, templates.getName());
		// A name that is not a templating module is refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> TemplateUtil.getTemplateEntity("module"));
		TemplateBean other = TemplateUtil.getTemplateBean("custom_module", otherId);
		assertTrue(TemplateUtil.getHandler(other) instanceof TemplateHandler);
		assertEquals("custom_module", TemplateUtil.getTemplatingEntityName(TEMPLATES));
		assertEquals(root, TemplateUtil.getTemplatingEntityId(TEMPLATES));
		assertEquals(defaultId, TemplateUtil.getDefaultTemplateId(templates, "custom_module"));
		// Two lookups of the default template return the identical object.
		assertSame(TemplateUtil.getDefaultTemplate(templates, "custom_module"), TemplateUtil.getDefaultTemplate(templates, "custom_module"));
		assertEquals(masterId, TemplateUtil.getMasterTemplate(templates, "custom_module").getId());

		// A bean built from the entity alone has no layouts, and getLayouts refuses it with 4001.
		assertEquals(4001, assertThrows(SDPAPIException.class, () -> TemplateUtil.getLayouts(new TemplateBean(templates))).getCode());
		// Seen through its EntityBeanObject type, the same bean takes the other
		// checkFieldInTemplate overload. Both overloads accept description and refuse status with
		// 4001, and the TemplateBean call also reports the refused field names.
		EntityBeanObject asBean = other;
		TemplateUtil.checkFieldInTemplate(asBean, "description");
		assertEquals(4001, assertThrows(SDPAPIException.class, () -> TemplateUtil.checkFieldInTemplate(asBean, "status")).getCode());
		TemplateUtil.checkFieldInTemplate(other, "description");
		assertEquals(Arrays.asList("status"), assertThrows(SDPAPIException.class, () -> TemplateUtil.checkFieldInTemplate(other, "status")).getFields());

		JSONArray layouts = TemplateUtil.getLayouts(other);
		// Removing title and udf_sline_1 leaves description as the single field, and true reports
		// that something was removed; removing title again finds nothing and returns false.
		assertTrue(TemplateUtil.removeFieldsFromLayout(layouts, Arrays.asList("title", "udf_sline_1")));
		assertEquals("description", layouts.getJSONObject(0).getJSONArray("sections").getJSONObject(0).getJSONArray("fields").getJSONObject(0).getString("name"));
		assertEquals(1, layouts.getJSONObject(0).getJSONArray("sections").getJSONObject(0).getJSONArray("fields").length());
		assertFalse(TemplateUtil.removeFieldsFromLayout(layouts, Arrays.asList("title")));

		JSONArray fields = new JSONArray().put(field("title").put("fields", new JSONArray().put(field("description"))));
		// Nested "fields" inside a field are validated as well: the 6-column child passes, but the
		// same child set to 13 columns is refused.
		TemplateUtil.validateLayout(fields);
		fields.getJSONObject(0).getJSONArray("fields").getJSONObject(0).getJSONObject("position").put("col_size", 13);
		assertEquals(4001, assertThrows(SDPAPIException.class, () -> TemplateUtil.validateLayout(fields)).getCode());
		// A null column size with a row size of 2 is also refused with 4001.
		JSONArray rows = new JSONArray().put(field("title").put("position", new JSONObject().put("col_size", JSONObject.NULL).put("row_size", 2)));
		assertEquals(4001, assertThrows(SDPAPIException.class, () -> TemplateUtil.validateLayout(rows)).getCode());

		// Only the bean in memory is changed: the title and the entry inside udf_fields both
		// become JSON null.
		TemplateUtil.removeDefaultValueForFields("custom_module", other, Arrays.asList("title", "udf_sline_1"));
		assertTrue(other.getJSONObject("custom_module").isNull("title"));
		assertTrue(other.getJSONObject("custom_module").getJSONObject("udf_fields").isNull("udf_sline_1"));

		String sectionFields = new JSONArray().put(field("title")).toString();
		// Only sections marked IS_COMMON count as reusable, so the map holds just the "Cost"
		// section, keyed by its SECTION_ID.
		Long common = insert("SectionConfig", "SECTION_ID", "NAME", "Cost", "FIELDATTRIBUTES", sectionFields, "IS_COMMON", true, "HELPTEXT", "Costs", "COLUMNCOUNT", 2);
		insert("SectionConfig", null, "NAME", "Private", "FIELDATTRIBUTES", sectionFields, "IS_COMMON", false);
		assertEquals(Collections.singleton(common), TemplateUtil.getReusableSectionMap().keySet());
	}

	@Test
	void permittedFieldsOfTheLayout() throws Exception {
		APIRequest request = new APIRequest();
		request.userId = technician;
		Entity records = Entity.getByName("custom_module");
		TemplateBean template = TemplateUtil.getTemplateBean("custom_module", template("Permitted", false, false));
		// For GET the technician may see both the title and the additional field. For ADD the
		// title is not editable, yet its template value "New Permitted" is still reported. DELETE
		// gives an empty map.
		Map<String, LayoutField> view = TemplateUtil.getPermittedFieldMapFromLayout(template, null, request, EntityOperation.GET, records);
		assertTrue(view.get("title").isUserAllowed() && view.get("udf_sline_1").isUserAllowed());
		Map<String, LayoutField> add = TemplateUtil.getPermittedFieldMapFromLayout(template, null, request, EntityOperation.ADD, records);
		assertTrue(!add.get("title").isUserAllowed() && add.get("description").isUserAllowed());
		assertEquals("New Permitted", add.get("title").getTemplateValue());
		assertTrue(TemplateUtil.getPermittedFieldMapFromLayout(template, null, request, EntityOperation.DELETE, records).isEmpty());
		// Only the field mapped in setup is a templating field of the module.
		assertEquals(Collections.singletonList("udf_sline_1"), TemplateUtil.getTemplatingFieldsForEntity(records));
	}

	@Test
	void fieldDeleteAcrossTemplatesAndStoredValues() throws Exception {
		// Adds 105 more templates through H2's SYSTEM_RANGE, so both the field delete and
		// getAllTemplates have to cover well over a hundred rows; the count that follows compares
		// getAllTemplates with every stored row.
		exec("INSERT INTO TemplateDefinition (NAME, MODULE_ID, LAYOUTS) SELECT 'Bulk ' || X, " + root + ", '[]' FROM SYSTEM_RANGE(1, 105)");
		// Removing the field must strip it from every template's layout and clear its stored
		// value, while the title default of each template stays as it was.
		TemplateUtil.handleDynamicFieldDelete("custom_module", TEMPLATES, "udf_sline_1");
		assertEquals(DataAccess.get("TemplateDefinition", null).size("TemplateDefinition"), TemplateUtil.getAllTemplates(TEMPLATES, null).length());
		for (Long id : new Long[] { defaultId, masterId, otherId }) {
			TemplateBean stored = TemplateUtil.getTemplateBean("custom_module", id);
			assertFalse(stored.getLayouts().toString().contains("udf_sline_1"));
			assertTrue(stored.getJSONObject("custom_module").getJSONObject("udf_fields").isNull("udf_sline_1"));
			assertEquals("New " + stored.getString("name"), stored.getJSONObject("custom_module").getString("title"));
		}

		insert("TemplateFieldValues", null, "TEMPLATE_ID", defaultId, "FIELD_ID", udfId, "DEFAULT_VALUE", "Red");
		insert("TemplateFieldValues", null, "TEMPLATE_ID", defaultId, "FIELD_ID", udfId, "DEFAULT_VALUE", "Blue");
		// Deleting "Green", which matches no row, changes nothing. Deleting "Red" leaves "Blue",
		// and the update then rewrites that remaining row to "Navy", so one row is left.
		TemplateUtil.deleteTemplateValue(defaultId, udfId, "Green");
		TemplateUtil.deleteTemplateValue(defaultId, udfId, "Red");
		TemplateUtil.UpdateTemplateValue(defaultId, udfId, "Navy");
		DataObject values = DataAccess.get("TemplateFieldValues", null);
		assertEquals(1, values.size("TemplateFieldValues"));
		assertEquals("Navy", values.getFirstRow("TemplateFieldValues").getString("DEFAULT_VALUE"));
	}
}
