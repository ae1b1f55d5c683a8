/*
 * Static helpers for service-desk templates, holding cached state in static fields and CacheUtil.
 * A JSON config file is read once into a static field, and getConfig serves per-category settings
 * from it, falling back to the "general" block. Default and master templates are found by building
 * a JSON rule tree and running it through the template entity's handler, and the results are
 * cached per module. Layout JSON is read, checked and edited in place: fields are removed, their
 * default values cleared and each changed template is saved back through the update API. Per-user
 * field permissions come from TemplateAgent instances that are built by reflection from the config
 * and kept once per category.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TemplateBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.TemplateHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.templates.TemplateAgent;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.Layout;
import com.calvodex.servicedesk.utils.LayoutField;
import com.calvodex.servicedesk.utils.LayoutSection;
import com.calvodex.servicedesk.utils.Layouts;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateUtil {

	public static final String PERMITTED_FIELDS = "permitted_fields";
	
	public static final String TEMPLATING_FIELDS = "templating_fields";
	
	public static final String COPY_TEMPLATE = "copy_template";
	
	/**
	 * Table names passed to CacheUtil.addToCache with the default and master template entries;
	 * these are the tables a template's definition, layout, sections, field values and sites are
	 * read from.
	 */
	public static final List<String> TEMPLATE_TABLE_LIST = Arrays.asList("TemplateDefinition", "LayoutConfig",
			"LayoutSectionMapping", "SectionConfig", "TemplateFieldValues","SiteDefinition");
	
	private static final Logger LOGGER = Logger.getLogger(TemplateUtil.class.getName());
	
	/**
	 * Stays null until the first getTemplateConfig call fills it, then is reused for the life of
	 * the class.
	 */
	private static JSONObject templateConfig;

	private static JSONObject getTemplateConfig() {
		if (templateConfig == null) {
			loadTemplateConfig();
		}
		return templateConfig;
	}

	/**
	 * Reads the whole file into a string and parses it as one JSON object. The file name is
	 * appended directly to getConfDir(), so the path is only right if that string already ends
	 * with a separator. A read failure is only printed, so parsing still runs on whatever was
	 * read; with partial or no content, the JSONObject constructor at the end is what throws.
	 */
	private static void loadTemplateConfig() {
		BufferedReader br = null;
		StringBuilder strBuilder = new StringBuilder();
		try {
			final File file = new File(SDDataManager.getInstance().getConfDir() + "template_config.json");
			br = new BufferedReader(new FileReader(file));
			final char[] buffer = new char[1024];
			int len = 0;
			// Only len characters are appended, because the last chunk is usually shorter than the
			// 1024-character buffer.
			while ((len = br.read(buffer, 0, buffer.length)) != -1) {
				strBuilder.append(buffer, 0, len);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		templateConfig = new JSONObject(strBuilder.toString());
	}

	/**
	 * The "general" block is used only when the whole category object is absent. If the category
	 * exists but lacks the key, opt returns null with no fallback. For example, getConfig(c,
	 * "agent") with no c block in the file returns general.agent, or null if general has no agent.
	 */
	public static Object getConfig(final String category, final String config) {
		JSONObject configJson = getTemplateConfig().optJSONObject(category);
		if (configJson == null) {
			configJson = getTemplateConfig().getJSONObject("general");
		}
		return configJson.opt(config);
	}

	/**
	 * Picks the field of the templating entity whose referenced entity has "template" as its
	 * parent, and returns that referenced entity. The loop does not stop at a match, so if several
	 * fields qualify the last one wins. Fields with no referenced entity are skipped. The cast
	 * needs getFields to return an ArrayList.
	 */
	public static Entity getTemplateEntity(String templatingEntityName) {
		Entity entity = Entity.getByName(templatingEntityName);
		final ArrayList<Field> entityFields = (ArrayList<Field>) entity.getFields();
		Field templateField = null;
		for (final Field field : entityFields) {
			final Entity refEntity = field.getRefEntity();
			if (refEntity == null) {
				continue;
			}
			if ("template".equals(refEntity.getParentEntityName())) {
				templateField = field;
			}
		}
		if (templateField == null) {
			throw new IllegalArgumentException("Entity does not have template field.");
		}
		return templateField.getRefEntity();
	}

	/**
	 * Resolves the template entity for the templating entity name first, then loads the bean with
	 * the given id through EntityBeanUtil.
	 */
	public static TemplateBean getTemplateBean(String templatingEntityName, Long templateId) throws Exception {
		return (TemplateBean) EntityBeanUtil.getTempObject(getTemplateEntity(templatingEntityName), templateId);
	}

	/**
	 * The JSON rule is parsed into an expression and run by the entity's handler. Only a
	 * DefaultEntityHandler can search, so for any other handler, or when nothing matches, the
	 * result is null.
	 */
	public static TemplateBean getTemplate(final Entity entity, final JSONObject moduleSearchRule) throws Exception {
		Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(moduleSearchRule)).build();
		final APIHandler handler = entity.getHandlerInstance();
		EntityBeanObject eob = null;
		if (handler instanceof DefaultEntityHandler) {
			eob = ((DefaultEntityHandler) handler).searchAndGet(rule);
		}
		return (TemplateBean) eob;
	}
	
	/**
	 * Null when getDefaultTemplate finds no default template.
	 */
	public static Long getDefaultTemplateId(Entity entity, final String module) throws Exception {
		final TemplateBean defaultTemplate = getDefaultTemplate(entity, module);
		return defaultTemplate != null ? defaultTemplate.getId() : null;
	}
	
	/**
	 * Same search as getTemplate, but returns only the "id" of the match. It is null when the
	 * handler is not a DefaultEntityHandler or nothing matches.
	 */
	public static Long getTemplateId(final Entity entity, final JSONObject moduleSearchRule) throws Exception {
		Long entityId = null;
		Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(moduleSearchRule)).build();
		final APIHandler handler = entity.getHandlerInstance(); 
		if (handler instanceof DefaultEntityHandler) {
			final EntityBeanObject eob = ((DefaultEntityHandler) handler).searchAndGet(rule);
			if (eob != null) {
				entityId = eob.getLong("id");
			}
		}
		return entityId;
	}

	/**
	 * Builds a rule tree whose root is module IS the templating entity id, with two children:
	 * is_default IS true, and deleted IS isInactive. Every node is joined with " AND ". With
	 * isInactive false, this matches the active default template; with true, it matches a deleted
	 * default, which getMasterTemplate treats as the master. The entity must be a template entity,
	 * because getTemplatingEntityId resolves the module through its TemplateHandler.
	 */
	public static JSONObject getDefaultOrMasterSearchRule(Entity entity, final boolean isInactive)
			throws JSONException, SDPAPIException {
		final JSONObject defaultSearchRule = new JSONObject();
		defaultSearchRule.put("field", "is_default").put("value", true).put("condition", Operation.Conditions.IS)
				.put("logical_operator", " AND ");
		final JSONObject moduleSearchRule = new JSONObject();
		moduleSearchRule.put("field", "module").put("value", getTemplatingEntityId(entity.getName()))
				.put("condition", Operation.Conditions.IS).put("logical_operator", " AND ");
		final JSONObject inactiveSearchRule = new JSONObject();
		inactiveSearchRule.put("field", "deleted").put("value", isInactive).put("condition", Operation.Conditions.IS)
				.put("logical_operator", " AND ");
		final JSONArray children = new JSONArray();
		children.put(defaultSearchRule);
		children.put(inactiveSearchRule);
		moduleSearchRule.put("children", children);
		return moduleSearchRule;
	}

	/**
	 * The cache is keyed only by module while the search uses entity, so callers must pass a
	 * matching pair or entries would mix. A null result is also handed to addToCache, and because
	 * a null from getFromCache triggers the search, a missing default is searched again on each
	 * call.
	 */
	public static TemplateBean getDefaultTemplate(final Entity entity, final String module) throws Exception {
		TemplateBean defaultTemplate = (TemplateBean) CacheUtil.getFromCache("DEFAULT_TEMPLATE", module);
		if (defaultTemplate == null) {
			defaultTemplate = getTemplate(entity, getDefaultOrMasterSearchRule(entity, false));
			CacheUtil.addToCache("DEFAULT_TEMPLATE", module, defaultTemplate, TEMPLATE_TABLE_LIST);
		}
		return defaultTemplate;
	}

	/**
	 * Same caching pattern as getDefaultTemplate, under its own key and using the deleted=true
	 * rule.
	 */
	public static TemplateBean getMasterTemplate(final Entity entity, final String module) throws Exception {
		TemplateBean masterTemplate = (TemplateBean) CacheUtil.getFromCache("MASTER_TEMPLATE", module);
		if (masterTemplate == null) {
			masterTemplate = getTemplate(entity, getDefaultOrMasterSearchRule(entity, true));
			CacheUtil.addToCache("MASTER_TEMPLATE", module, masterTemplate, TEMPLATE_TABLE_LIST);
		}
		return masterTemplate;
	}

	/**
	 * Looks up the entity named by the template's entity-or-relation name. The cast fails if its
	 * handler is not a TemplateHandler.
	 */
	public static TemplateHandler getHandler(final TemplateBean template) throws Exception {
		return (TemplateHandler) Entity.getByName(template.getEntityOrRelationName()).getHandlerInstance();
	}

	/**
	 * Parses each layout in turn and stops at the first one listing the field. getLayouts throws
	 * when the template has no layouts.
	 */
	public static boolean hasField(final TemplateBean template, final String field_name) throws SDPAPIException {
		JSONArray layouts = getLayouts(template);
		for (int i = 0; i < layouts.length(); i++) {
			if (Layout.parse(layouts.getJSONObject(i)).getFieldNames().contains(field_name)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Differs from the EntityBeanObject overload below only in the error key it throws.
	 */
	public static void checkFieldInTemplate(TemplateBean templateBean, String field_name) throws Exception {
		if (!hasField(templateBean, field_name)) {
			throw new SDPAPIException("sdp.common.template.error.fieldnotpresent",
					4001, field_name);
		}
	}

	/**
	 * Requires a "layouts" entry and casts it to JSONArray, so any other stored type fails with
	 * ClassCastException.
	 */
	public static JSONArray getLayouts(final TemplateBean template) throws SDPAPIException {
		if (template.opt("layouts") == null) {
			throw new SDPAPIException("sdp.api.requesttemplate.layout.invalid", 4001);
		}
		return (JSONArray) template.opt("layouts");
	}

	/**
	 * The template handler reports which entity the template is applied to.
	 */
	public static String getTemplatingEntityName(final String templateEntityName) throws SDPAPIException {
		final TemplateHandler handler = (TemplateHandler) Entity.getByName(templateEntityName).getHandlerInstance();
		return handler.getEntityNameForTemplate();
	}

	/**
	 * Builds a map from SECTION_ID to parsed section for every SectionConfig row with IS_COMMON
	 * set, and caches it under REUSABLE_SECTIONS with SectionConfig as its table. Any exception is
	 * only logged. If the failure comes after the new map was created, the partly filled map is
	 * returned and left uncached, so the next call rebuilds it.
	 */
	public static Map<Long, LayoutSection> getReusableSectionMap() {
		Map<Long, LayoutSection> reusable_sections = null;
		try {
			reusable_sections = (Map<Long, LayoutSection>) CacheUtil.getFromCache("REUSABLE_SECTIONS");
			if (reusable_sections == null) {
				reusable_sections = new HashMap<>();
				final DataObject dataObject = DataAccessUtil.getInstance().get("SectionConfig",
						new Criteria(Column.getColumn("SectionConfig", "IS_COMMON"), true, QueryConstants.EQUAL));
				final Iterator<Row> iterator = dataObject.getRows("SectionConfig");
				Row row = null;
				JSONObject sectionJSON = null;
				while (iterator.hasNext()) {
					row = iterator.next();
					// Null STYLE_PROPERTIES and HELPTEXT become JSONObject.NULL so the keys stay
					// present, since org.json's put with null removes a key. FIELDATTRIBUTES must
					// hold valid JSON array text, or the whole load drops into the catch.
					sectionJSON = new JSONObject()
							.put("name", row.getString("NAME"))
							.put("fields", new JSONArray(row.getString("FIELDATTRIBUTES")))
							.put("style_properties",
									row.getString("STYLE_PROPERTIES") != null
											? new JSONObject(row.getString("STYLE_PROPERTIES"))
											: JSONObject.NULL)
							.put("help_text",
									row.getString("HELPTEXT") != null ? row.getString("HELPTEXT") : JSONObject.NULL)
							.put("column_count", row.getString("COLUMNCOUNT"))
							.put("entity", row.getLong("ENTITY_ID"));
					reusable_sections.put(row.getLong("SECTION_ID"), LayoutSection.parse(sectionJSON, null));
				}
				CacheUtil.addToCache("REUSABLE_SECTIONS", reusable_sections, Collections.singletonList("SectionConfig"));
			}
		} catch (final Exception e) {
			LOGGER.log(Level.SEVERE, "Error while loading reusable sections", e);
		}
		return reusable_sections;
	}

	/**
	 * Resolves the templating entity name through the handler, then returns that module's id from
	 * CustomModuleUtil.
	 */
	public static Long getTemplatingEntityId(final String templateEntityName) throws SDPAPIException {
		final TemplateHandler handler = (TemplateHandler) Entity.getByName(templateEntityName).getHandlerInstance();
		final String templatingEntity = handler.getEntityNameForTemplate();
		return CustomModuleUtil.getModuleDetails(templatingEntity).getId();
	}
	
	/**
	 * Checks that the field is present in one of the template's layouts.
	 *
	 * @param templateBean
	 * @param field_name
	 * @throws Exception if the layouts are missing or the field is not found
	 */
	public static void checkFieldInTemplate(final EntityBeanObject templateBean, final String field_name)
			throws Exception {
		JSONArray layouts = getLayouts(templateBean);
		for (int i = 0; i < layouts.length(); i++) {
			if (Layout.parse(layouts.getJSONObject(i)).getFieldNames().contains(field_name)) {
				return;
			}
		}
		throw new SDPAPIException("api.common.template.error.defaultfieldmissing", 4001,
				field_name);
	}
	
	/**
	 * Walks layouts, then sections, then fields, and removes every occurrence of each listed name.
	 * This edits the passed array in place, so the template bean that owns it changes too. It
	 * returns true when at least one field was removed.
	 */
	public static boolean removeFieldsFromLayout(final JSONArray layouts, final List<String> removeFields)
			{
		final List<JSONObject> removableIndices = new ArrayList<>();
		for (int layout_idx = 0; layout_idx < layouts.length(); layout_idx++) {
			final JSONArray sections = layouts.getJSONObject(layout_idx).getJSONArray("sections");
			for (int section_idx = 0; section_idx < sections.length(); section_idx++) {
				final JSONArray sectionFields = sections.getJSONObject(section_idx).getJSONArray("fields");
				for (int field_idx = 0; field_idx < sectionFields.length(); field_idx++) {
					if (removeFields.contains(sectionFields.getJSONObject(field_idx).getString("name"))) {
						// added to start of list so, while removing from layouts would start from end and
						// proceed to start
						removableIndices.add(0, new JSONObject("{layout_idx:" + layout_idx + ",section_idx:"
								+ section_idx + ",field_idx:" + field_idx + "}"));
					}
				}
			}
		}
		// Example: matches at field indices 1 and 3 of one section are stored as [3, 1]. Removing
		// 3 first leaves index 1 valid; removing 1 first would shift the field at 3 down to 2, and
		// the wrong field would go.
		for (final Object removableIndex : removableIndices) {
			final JSONObject ri = (JSONObject) removableIndex;
			layouts.getJSONObject(ri.getInt("layout_idx")).getJSONArray("sections")
					.getJSONObject(ri.getInt("section_idx")).getJSONArray("fields").remove(ri.getInt("field_idx"));
		}
		return removableIndices.size() > 0; // return true if some removable index is present
	}

	/**
	 * Clears default values in the template's module object rather than removing the keys.
	 * Collections get an empty array and other fields get JSON null. A name that is a direct field
	 * of the module is handled directly and skips the UDF search. Otherwise each UDF holder
	 * present in the defaults is checked, and the dynamic field's collection flag decides the
	 * empty value.
	 */
	public static void removeDefaultValueForFields(final String module, final EntityBeanObject template,
			final List<String> fields) throws Exception {
		final Entity templatingEntity = Entity.getByName(module);
		EntityBeanObject defVal = template.getEntityBeanObject(module);
		List<Field> udfHolders = EntityFields.getUDFHolderFields(templatingEntity);
		for (final String fieldName : fields) {
			final Field field = EntityFields.getFieldByName(templatingEntity, fieldName);
			if (field != null) {
				defVal.put(fieldName, field.isCollection() ? new JSONArray() : JSONObject.NULL);
				continue;
			}
			for (Field udfHolder : udfHolders) {
				if (defVal.has(udfHolder.getName())) {
					if (defVal.optJSONObject(udfHolder.getName()).has(fieldName)) {
						defVal.optJSONObject(udfHolder.getName()).put(fieldName,
								UDFValueHandler.getDynamicField(udfHolder, fieldName).isCollection() ? new JSONArray()
										: JSONObject.NULL);
					}
				}
			}
		}
	}
	/**
	 * Same check as the TemplateBean overload, but throws with the "layouts" argument form of
	 * SDPAPIException.
	 */
	public static JSONArray getLayouts(final EntityBeanObject template) throws SDPAPIException {
		if (template.opt("layouts") == null) {
			throw new SDPAPIException(4001, "layouts");
		}
		return (JSONArray) template.opt("layouts");
	}

	/**
	 * Each entry must carry a "position" object, since isNull is called on it directly. col_size,
	 * when set, must be in 0..12: for example, 13 and -1 are rejected, while 0 and 12 pass.
	 * row_size, when set, must be exactly 1. Nested "fields" arrays, such as a section's fields,
	 * are checked recursively with the same rules.
	 */
	public static void validateLayout(final JSONArray layoutArray) throws Exception {
		final int allowedColumnCountInGrid = 2;
		boolean[][] layoutGrid = new boolean[layoutArray.length()][allowedColumnCountInGrid];
		final List<String> newFields = new ArrayList<String>();
		for (int i = 0; i < layoutArray.length(); i++) {
			final JSONObject fieldJSON = layoutArray.getJSONObject(i);
			final String fieldName = fieldJSON.getString("name");
			final boolean new_field = true;
			final JSONObject position = fieldJSON.optJSONObject("position");
			if (!position.isNull("col_size")) {
				if (position.getInt("col_size") > 12 || position.getInt("col_size") < 0) {
					throw new SDPAPIException("api.common.template.colsize.invalid.range", fieldName,
							4001, new ArrayList<>());
				}
			}
			if (!position.isNull("row_size")) {
				if (position.getInt("row_size") != 1) {
					throw new SDPAPIException("api.common.template.rowsize.invalid", fieldName,
							4001, new ArrayList<>());
				}

			}
			if (fieldJSON.has("fields")) {
				validateLayout(fieldJSON.getJSONArray("fields"));
			}
		}
	}

	/**
	 * Fetches every template of the template entity, and for each one whose layouts held the
	 * field, clears that field's default value and saves the template through the update API.
	 * Templates without the field are not saved.
	 */
	public static void handleDynamicFieldDelete(String module, final String templateEntityName,
			final String layoutFieldName) throws Exception {
		final JSONObject listInfo = new JSONObject().put("fields_required", new JSONArray().put("id"));
		final JSONArray templates = getAllTemplates(templateEntityName, listInfo);
		final Entity templatingEntity = Entity.getByName(templateEntityName);
		for (int i = 0; i < templates.length(); i++) {
			final EntityBeanObject templateBean = (EntityBeanObject) templates.getJSONObject(i);
			if (removeFieldsFromLayout(getLayouts(templateBean), Arrays.asList(layoutFieldName))) {
				removeDefaultValueForFields(module, templateBean, Collections.singletonList(layoutFieldName));
				final APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI(templateEntityName, templateBean.getId(),null, templateBean,
						APIContext.getLoggedInUserId(), true, false, true, false,null,false, false);
				// The first failed update throws, and templates already saved before it stay
				// changed.
				if (apiRequest.result.er.getFinalStatus().equals(MessageType.FAILED)) {
					throw new Exception("Exception while updating template");
				}
			}
		}
	}

	/**
	 * Pages through the list API 100 rows at a time, with start_index 1, 101, 201 and so on, until
	 * has_more_rows is false or missing. A failed page ends the loop quietly, returning what was
	 * gathered so far. The caller's listInfo is changed in place, since row_count and start_index
	 * are written into it.
	 */
	public static JSONArray getAllTemplates(final String templateEntityName, JSONObject listInfo)
			throws Exception {
		final Entity templatingEntity = Entity.getByName(templateEntityName);
		final JSONArray templates = new JSONArray();
		if (listInfo == null) {
			listInfo = new JSONObject();
		}
		listInfo.put("row_count", 100);
		SDPAPIUtil.getNavigationInfo(templatingEntity.getPath());
		boolean hasMoreRows = true;
		int start_index = 1;
		while (hasMoreRows) {
			listInfo.put("start_index", start_index);
			APIRequest apiRequest = SDPAPIUtil.invokeListAPICall(templateEntityName, listInfo, null,
					null,
					true, false);
			if (apiRequest.er.getFinalStatus() == MessageType.SUCCESS) {
				final JSONArray templatesFetched = apiRequest.result.er.getResultJSON(EntityOperation.GET)
						.getJSONArray(templatingEntity.getPluralName());
				for (int i = 0; i < templatesFetched.length(); i++) {
					templates.put(templatesFetched.getJSONObject(i));
				}
				hasMoreRows = apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("list_info")
						.optBoolean("has_more_rows");
				start_index += 100;
			} else {
				hasMoreRows = false;
			}
		}
		return templates;
	}

	

	/**
	 * Deletes only rows matching all three of template id, field id and default value. A
	 * DataAccessException is logged and not rethrown, so callers cannot tell if the delete
	 * happened.
	 */
	public static void deleteTemplateValue(Long templateId,Long fieldId, Object templateValue) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("TemplateFieldValues", "TEMPLATE_ID"),
					templateId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("TemplateFieldValues", "FIELD_ID"),
					fieldId, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("TemplateFieldValues", "DEFAULT_VALUE"),
					templateValue, QueryConstants.EQUAL));
			DataAccessUtil.getInstance().delete(criteria);
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, e, () -> String.format("Error while deleting fieldId: %d && templateValue: %s", fieldId, templateValue));
		}
	}

	/**
	 * Fetches the TemplateFieldValues rows for the template and field, sets DEFAULT_VALUE on the
	 * first row only, and writes the data object back. DataAccessException is logged and
	 * swallowed.
	 */
	public static void UpdateTemplateValue(Long templateId,Long fieldId, Object templateValue) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("TemplateFieldValues", "TEMPLATE_ID"),
					templateId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("TemplateFieldValues", "FIELD_ID"),
					fieldId, QueryConstants.EQUAL));

			DataObject dobj = DataAccessUtil.getInstance()
					.get("TemplateFieldValues", criteria);
			Row row = dobj.getFirstRow("TemplateFieldValues");
			row.set("DEFAULT_VALUE", templateValue);
			dobj.updateRow(row);
			dobj = DataAccessUtil.getInstance().update(dobj);
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, e, () -> String.format("Error while updating fieldId: %d && templateValue: %s", fieldId, templateValue));
		}

	}

	/**
	 * Holds one agent per category; it is read and written only inside the synchronized
	 * getCategoryInstance.
	 */
	private static Map<String, TemplateAgent> templateAgentMap = new HashMap<>();

	/**
	 * The config value must be a JSON array of role names, found in the category block or in
	 * general. The method returns true at the first role the user holds, and false when none
	 * match.
	 */
	public static boolean isUserAllowed(final String category, final Long userId, final String config) throws Exception {
		final TemplateAgent templateAgent = getCategoryInstance(category);
		final List<String> rolesForUser = templateAgent.getUserRoles(userId);
		final JSONArray moduleConfigList = (JSONArray) getConfig(category, config);
		for (int i = 0; i < moduleConfigList.length(); i++) {
			if (rolesForUser.contains(moduleConfigList.get(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The entity's agent filters the template's layouts and supplies the user's roles. For GET, a
	 * field is allowed when it has no permission or the user holds one of its view roles. ADD and
	 * UPDATE use edit roles instead, and also copy the template's default value onto each field
	 * known to the entity. Fields that are not allowed still go in the map, only unflagged. Any
	 * other operation returns an empty map, and a repeated field name keeps its last entry.
	 */
	public static Map<String, LayoutField> getPermittedFieldMapFromLayout(final TemplateBean templateResultObj, final EntityBeanObject currentBean,final APIRequest apiRequest, EntityOperation operation, Entity entity) throws Exception {
		final TemplateAgent templateAgent = getCategoryInstance(entity.getName());
		final EntityBeanObject templateModuleObj = (EntityBeanObject) templateResultObj.optJSONObject(entity.getName());
		final JSONArray layoutArray = templateResultObj.getLayouts();
		List<String> rolesForUser = templateAgent.getUserRoles(currentBean, apiRequest);
		final JSONArray allowedlayouts = templateAgent.getLayouts(currentBean, apiRequest, layoutArray);
		final Layouts layouts = Layouts.parse(allowedlayouts);
		final List<LayoutField> layoutFields = layouts.getFields();
		final Map<String, LayoutField> permittedFieldNameMap = new HashMap<>();
		if (operation == EntityOperation.GET) {
			for (LayoutField layoutField : layoutFields) {
				if (layoutField.getPermission() == null) {
					layoutField.setUserAllowed(true);
				} else if (layoutField.getViewRoles() != null && layoutField.getViewRoles().length > 0) {
					String[] viewRoles = layoutField.getViewRoles();
					for (String viewRole : viewRoles) {
						if (rolesForUser.contains(viewRole)) {
							layoutField.setUserAllowed(true);
							break;
						}
					}
				}
				permittedFieldNameMap.put(layoutField.getName(), layoutField);
			}
		} else if (operation == EntityOperation.UPDATE || operation == EntityOperation.ADD) {
			for (LayoutField layoutField : layoutFields) {
				Field field = EntityFields.getFieldByName(entity, layoutField.getName());
				// Fields missing from the entity, or with a null template value, keep whatever
				// template value the LayoutField already had.
				if (field != null&& !templateModuleObj.isNull(field)) {	
					layoutField.setTemplateValue(templateModuleObj.get(field));
				} 
				if (layoutField.getPermission() == null) {
					layoutField.setUserAllowed(true);
				} else if (layoutField.getEditRoles() != null && layoutField.getEditRoles().length > 0) {
					String[] editRoles = layoutField.getEditRoles();
					for (String editRole : editRoles) {
						if (rolesForUser.contains(editRole)) {
							layoutField.setUserAllowed(true);
							break;
						}
					}
				}
				permittedFieldNameMap.put(layoutField.getName(), layoutField);
			}
		}
		return permittedFieldNameMap;
	}
	

	/**
	 * Cached per helpdesk under "templating_fields_" plus the entity name. On a miss,
	 * EntityFieldMapping is joined to EntityDefinition and ColumnAliases, filtered on the entity's
	 * API_NAME, and the ColumnAliases API_NAME values are collected. The entry is cached with
	 * EntityFieldMapping as its table.
	 */
	public static List<String> getTemplatingFieldsForEntity(Entity entity) throws Exception {
		String cacheKey = "templating_fields_" + entity.getName();
		List<String> templatingFields = (List<String>) CacheUtil.getFromCache(cacheKey,MDHThreadLocal.getHelpdesk());
	 		if (templatingFields == null) {
			SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("EntityFieldMapping"));
			selectQuery.addSelectColumn(Column.getColumn("EntityFieldMapping", "ENTITY_ID"));
			selectQuery.addSelectColumn(Column.getColumn("EntityFieldMapping", "FIELD_ID"));
			selectQuery.addSelectColumn(Column.getColumn("EntityDefinition", "ENTITY_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
			selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
			selectQuery.addJoin(new Join("EntityFieldMapping", "EntityDefinition", new String[] { "ENTITY_ID" },
					new String[] { "ENTITY_ID" }, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("EntityFieldMapping", "ColumnAliases", new String[] { "FIELD_ID" },
					new String[] { "COLUMNALIASESID" }, Join.LEFT_JOIN));
			selectQuery.setCriteria(new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), entity.getName(),
					QueryConstants.EQUAL));
			DataObject fieldsObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(selectQuery);
			templatingFields = fieldsObj.getRowsAsStream("ColumnAliases").map(f -> f.getString("API_NAME"))
					.collect(Collectors.toList());
			CacheUtil.addToCache(cacheKey,MDHThreadLocal.getHelpdesk(), templatingFields, Arrays.asList("EntityFieldMapping"));
		}
		return templatingFields;
	}

	/**
	 * The agent class name comes from the category's "agent" config, or DefaultTemplateAgent when
	 * none is set, in the com.calvodex.servicedesk.templates package. The class needs a public
	 * constructor taking the category string. Synchronization keeps two threads from building
	 * agents for the same category at once. On failure the error is logged and rethrown and
	 * nothing is stored, so the next call tries again.
	 */
	public static synchronized TemplateAgent getCategoryInstance(final String category) throws Exception {
		if (templateAgentMap.containsKey(category)) {
			return templateAgentMap.get(category);
		}
		String agentName = (String) getConfig(category, "agent");
		if (agentName == null) {
			agentName = "DefaultTemplateAgent";
		}
		final String className = "com.calvodex.servicedesk.templates." + agentName;
		try {
			final Class handler = Class.forName(className);
			final Constructor constructor = handler.getConstructor(String.class);
			final TemplateAgent agent = (TemplateAgent) constructor.newInstance(category);
			templateAgentMap.put(category, agent);
			return agent;
		} catch (final Exception e) {
			LOGGER.log(Level.SEVERE, e, () -> String.format("TemplateAgent instantiation failed for category: %s", category));
			throw e;
		}
	}
}
