/*
 * Serves the API entity that describes custom modules: it narrows module queries by category,
 * admin context and parent presence, shapes the allowed-value criteria for a module's "fields"
 * reference, and builds the "new_form" convenience response that a form designer reads.
 * handleOperation intercepts only "new_form"; it resolves a target entity name, gathers field
 * metainfo and allowed values through nested convenience calls, then adds default and parent
 * layouts and a filtered sub-entity list. Subclasses steer this through getCategoryName and
 * getCategorySpecificUDF, which return null and false here. The attachment section id is memoised
 * in a shared cache under a fixed key.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.Layout;
import com.calvodex.servicedesk.v3api.utils.CustomPermissionUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModuleHandler extends CachedEntityHandler {

	public ModuleHandler(Entity entity) {
		super(entity);
	}
	
	/**
	 * A null category means no category filter in applyEntityScope, a null CATEGORY_ID comparison
	 * for "fields" allowed values, and no configuration lookup by category name; subclasses
	 * override it to scope modules to one category.
	 */
	protected String getCategoryName() {
		return null;
	}
	
	@Override
	public void applyEntityScope(SelectQuery query) {
		APIRequest apiRequest = APIContext.getAPIRequest();
		String context = null;
		Boolean cachingContext = null;
		// With no current request, context stays null, so the admin test below short-circuits
		// before the null cachingContext would be unboxed.
		if(apiRequest != null) {
			context = apiRequest.inputData.getContextParam();
			// An absent FOR_CACHING transient value counts as false, so the admin filter applies
			// unless a caller marked the query as building a cache.
			cachingContext = apiRequest.getTransientValue("FOR_CACHING") != null ? (Boolean)apiRequest.getTransientValue("FOR_CACHING") : false;
		}
		String categoryName = getCategoryName();
		if(categoryName != null) {
			Long catId = CustomModuleUtil.getCategoryId(categoryName);
			Criteria crit = query.getCriteria();
			Criteria scopeCrit = new Criteria(Column.getColumn("EntityDefinition", "CATEGORY_ID"), catId, QueryConstants.EQUAL);
			// The category condition is ANDed in front of whatever criteria the query already
			// carried.
			query.setCriteria(scopeCrit.and(crit));
		}
		// This replaces the whole criteria rather than merging it, so in admin context any
		// category scope set above and any earlier criteria are dropped, leaving only default
		// configuration entities.
		if(context != null && context.equals("admin") && !cachingContext) {
			Criteria adminCrit = new Criteria(Column.getColumn("EntityDefinition", "IS_DEFAULT"), true, QueryConstants.EQUAL);
			adminCrit = adminCrit.and(new Criteria(Column.getColumn("EntityDefinition", "ENTITY_TYPE"), "configuration", QueryConstants.EQUAL));
			query.setCriteria(adminCrit);
		}
	}
	
	public boolean isSubReqErrorMsgNeeded() {
		return true;
	}
	
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		// Starts from the inherited criteria and narrows it only when the referring field is
		// "fields", the module's field list.
		Criteria crit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
		if(referringField.getName().equals("fields")) {
			Long catId = null;
			String catName = getCategoryName();
			if(catName != null) {
				catId = CustomModuleUtil.getCategoryId(catName);
			}
			Criteria catCrit = new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), catId, QueryConstants.EQUAL);
			crit = SDPAPIUtil.mergeCriteria(crit, catCrit);
			// Boolean.FALSE.equals treats a missing (null) setting like true, so the mapping join
			// is added only when the category is explicitly configured as not shareable.
			Boolean isFieldSharable = (Boolean)AdditionalFieldUtil.getConfig(catName, "field_shareable");
			String base[] = {"COLUMNALIASESID"};
			String derived[] = {"FIELD_ID"};
			if(Boolean.FALSE.equals(isFieldSharable)){
				// The left join maps ColumnAliases.COLUMNALIASESID to EntityFieldMapping.FIELD_ID
				// so the next line can keep only fields mapped to this module id.
				Join entityfieldMappingJoin = new Join("ColumnAliases","EntityFieldMapping",base, derived, Join.LEFT_JOIN);
				joins.add(entityfieldMappingJoin);
				crit = crit.and(new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), id, QueryConstants.EQUAL));
			}
			Field identifierField = EntityFields.getIdentifierField(referEnt);
			Field nameField = EntityFields.getFieldByName(referEnt, "name");
			JSONArray inputUdfArray = (JSONArray)referEntData;
			// JSONObject.NULL.equals is true both for a Java null and for JSON null, so neither
			// kind of missing input reaches the loop.
			if (!JSONObject.NULL.equals(inputUdfArray)) {
				int len = inputUdfArray.length();
				List<Long> idList = new ArrayList<>();
				List<String> nameList = new ArrayList<>();
				// Each input bean contributes its id when present, otherwise its name, and is
				// skipped when it has neither; for [{id:5},{name:"x"},{}] this yields ids [5] and
				// names ["x"].
				for (int i = 0; i < len; i++) {
					EntityBeanObject udfBean = (EntityBeanObject) inputUdfArray.getJSONObject(i);
					Long thisEntityId = udfBean.getId();
					if (thisEntityId != null) {
						idList.add(thisEntityId);
					} else if (!udfBean.isNull(nameField)) {
						nameList.add(udfBean.getString(nameField.getName()));
					}
				}
				Criteria crit1 = null;
				if (!idList.isEmpty()) {
					crit1 = new Criteria(Column.getColumn(identifierField.getTableName(), identifierField.getColumnName()), idList.toArray(), QueryConstants.IN);
				}
				if (!nameList.isEmpty()) {
					// The name condition is merged into the id condition, with false passed as the
					// merge flag, before both are merged into the main criteria; when both lists
					// are empty, crit1 stays null.
					crit1 = SDPAPIUtil.mergeCriteria(crit1, new Criteria(Column.getColumn(nameField.getTableName(), nameField.getColumnName()), nameList.toArray(), QueryConstants.IN), false);
				}
				crit = SDPAPIUtil.mergeCriteria(crit, crit1);
			}
		}
		
		// For the allowed_values convenience call, fields already placed in any parent module's
		// default layout are excluded so they are not offered again.
		if(referringField.getName().equals("fields") && apiRequest != null && apiRequest.convenienceOperationName != null && apiRequest.convenienceOperationName.equals("allowed_values")) {
			// Here id is the module's own id, turned into its entity name to reach that entity's
			// layouts.
			String entityName = CustomModuleUtil.getEntityName(id);
			DynamicEntity dynamicEntity = (DynamicEntity) Entity.getByName(entityName);
			JSONArray layouts = getParentLayouts(dynamicEntity);
			List<Long> ids = new ArrayList<>();
			int len = layouts.length();
			for(int i=0; i<len; i++){
				ids.addAll(Layout.parse(layouts.getJSONObject(i)).getFields().stream().map(field -> field.getId()).collect(Collectors.toList()));
			}
			Criteria crit1 = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), ids.toArray(), QueryConstants.NOT_IN);
			crit = SDPAPIUtil.mergeCriteria(crit, crit1);
		}
		return crit;
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject bean, APIRequest apiRequest) throws Exception {
		return super.isAuthorized(info, definedRoles, bean, apiRequest);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		// Only the "new_form" convenience operation is built here; every other operation goes to
		// the superclass.
		if("new_form".equals(apiRequest.convenienceOperationName)) {
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("new_form", false);
			JSONObject inputJSON = apiRequest.inputData.getInputJSON();
			// The request body is narrowed to its "new_form" object, which may be null or absent.
			inputJSON = inputJSON != null ? inputJSON.optJSONObject("new_form") : null;
			String entityName = null;
			// The target entity name comes from one of three sources: an existing module id, the
			// module whose parent is null (for category UDF handlers or when no input was sent),
			// or the parent named in the input after it passes allowed-value validation.
			if(apiRequest.entityId != null) {
				entityName = CustomModuleUtil.getEntityName(apiRequest.entityId);
			}
			else if(getCategorySpecificUDF() || JSONObject.NULL.equals(inputJSON)) {
				// The rule matches a parent equal to null, so searchAndGet returns the top-level
				// module record whose name is then used.
				JSONObject crit = RuleParser.getCriteriaObject("parent", null, QueryConstants.EQUAL);
				Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(crit)).build();
				EntityBeanObject parentBean = searchAndGet(rule);
				entityName = parentBean.getString("name");
			}
			else {
				EntityBeanObject bean = entity.getBeanObject(inputJSON.getJSONObject("parent"));
				Long parentId = checkAllowedValueAndGetID(entity, entity.getFieldByName("parent"), null, bean, null);
				entityName = CustomModuleUtil.getEntityName(parentId);
			}
			
			DynamicEntity dynamicEntity = (DynamicEntity) Entity.getByName(entityName);
			JSONObject inputData = new JSONObject().put("for", "form_customizer");
			// Field metainfo is fetched through a nested GET with "for" set to "form_customizer",
			// and only its "fields" object is kept.
			APIRequest req = SDPAPIUtil.invokeConvenienceOperation(entityName, null, null, EntityOperation.GET, inputData, null, "metainfo", null, true, false, false, false, null, false);
			JSONObject metaInfo = req.result.er.getResultJSON(EntityOperation.GET).getJSONObject("metainfo").getJSONObject("fields");
			//If udf
			if(getCategorySpecificUDF()) {
				Field udfHolder = EntityFields.getUDFHolderFields(dynamicEntity).get(0);
				Long categoryId = CustomModuleUtil.getCategoryId(getCategoryName());
				Map<String, Field> udfFields = getDynamicFields(udfHolder, categoryId);
				JSONObject udfFieldObject = new JSONObject();
				for(Field udfField : udfFields.values()) {
					JSONObject udf = getFieldObject(udfField, false, "all", apiRequest, null, null);
					if(udf.has("href")) {
						String href = udfField.getEntity().getPath() + "/" + ((DynamicField)udfField).getUdfHolder().getName() + "/" + udfField.getName();
						udf.put("href", href);
					}
					udfFieldObject.put(udfField.getName(), udf);
				}
				metaInfo.getJSONObject(udfHolder.getName()).put("fields", udfFieldObject);
			}
			req = SDPAPIUtil.invokeConvenienceOperation(entityName, null, null, EntityOperation.GET, null, null, "allowed_values_for_fields", null, true, false, false, false, null, false);
			// optJSONObject leaves allowedValues null when the nested call returns no
			// "allowed_values" object.
			JSONObject allowedValues = req.result.er.getResultJSON(EntityOperation.GET).optJSONObject("allowed_values");
			JSONObject returnJson = new JSONObject();
			returnJson.put("name", "");
			returnJson.put("meta_info", metaInfo);
			returnJson.put("default_layout", getDefaultLayout(dynamicEntity));
			returnJson.put("parent_layouts", getParentLayouts(dynamicEntity));
			returnJson.put("allowed_values", allowedValues);
			returnJson.put("sub_entities", getSubEntitiesList(entityName));
			// For an existing module, its own record is added as module_details only when the GET
			// succeeds; layouts, fields and sub_entities are stripped because the response already
			// carries them separately.
			if(apiRequest.entityId != null) {
				APIRequest getRequest = SDPAPIUtil.invokeGetAPI(entity.getName(), apiRequest.entityId, null, apiRequest.userId, false, false, true, null);
				if(getRequest.er.getFinalStatus() == MessageType.SUCCESS) {
					
					JSONObject moduleObj = getRequest.er.getResultJSON(EntityOperation.GET).optJSONObject(entity.getName());
					moduleObj.remove("layouts");
					moduleObj.remove("fields");
					moduleObj.remove("sub_entities");
					returnJson.put("module_details", moduleObj);
				}
			}
			er.setData(returnJson);
			// An empty message set is attached so the response carries no warnings.
			er.addMessages(new EntityMessages());
			return new APIResult(er);
		}
		else {
			return super.handleOperation(apiRequest);
		}
	}
	
	protected JSONObject getDefaultLayout(DynamicEntity dynamicEntity) throws Exception {
		// A sub-module id, when present, takes precedence over the module id for the layout
		// lookup.
		Long moduleId = dynamicEntity.getSubModuleId() != null ? dynamicEntity.getSubModuleId() : dynamicEntity.getModuleId();
		// The default layout is looked up twice, and an empty object stands in when none exists.
		return CustomModuleUtil.getDefaultLayout(entity, moduleId) == null ? new JSONObject() : CustomModuleUtil.getDefaultLayout(entity, moduleId);
	}
	
	/**
	 * Builds one entry per parent module in the order getParentLayouts' source list returns them;
	 * handleOperation returns this array and the allowed-values path reads field ids from each
	 * entry.
	 */
	protected JSONArray getParentLayouts(DynamicEntity dynamicEntity) throws Exception {
		JSONArray parentLayouts = new JSONArray();
		Long moduleId = dynamicEntity.getSubModuleId() != null ? dynamicEntity.getSubModuleId() : dynamicEntity.getModuleId();
		ArrayList<Long> parentModules = CustomModuleUtil.getParentModules(moduleId);
		int size = parentModules.size();
		for(int i=0; i<size; i++) {
			parentLayouts.put(CustomModuleUtil.getDefaultLayout(entity, parentModules.get(i)));
		}
		return parentLayouts;
	}
	
	/**
	 * Returning true in a subclass sends new_form to the top-level module and fills the UDF holder
	 * with category-specific fields.
	 */
	protected boolean getCategorySpecificUDF() {
		return false;
	}
	
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		// Only API-driven queries gain the PARENT_ID not-null condition, which is merged with
		// existing criteria and so excludes parentless module definitions.
		if(apiRequest != null) {
			Criteria crit = new Criteria(Column.getColumn("EntityDefinition", "PARENT_ID"), null, QueryConstants.NOT_EQUAL);
			query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(), crit));
		}
	}
	
	/**
	 * A sub_form module gets an empty list; a sub_entity module gets only sub_forms; a
	 * configuration module gets only the attachment sub_form; a null name or any other type gets
	 * every candidate.
	 */
	protected JSONArray getSubEntitiesList(String entityName) {
		SDModuleDetail moduleDetail = null;
		if(entityName != null) {
			// When a name is given, its module details are dereferenced right away, so the name
			// has to resolve to a known module.
			moduleDetail = CustomModuleUtil.getModuleDetails(entityName);
			if(moduleDetail.getEntityType() != null && moduleDetail.getEntityType().equals("sub_form")) {
				return new JSONArray();
			}
		}
		// Candidates are the sub-entities of every category that owns a sub-entity or sub-form
		// module.
		List<SDModuleDetail> subEntities = CustomModuleUtil.getSubEntities(getSubEntitiesCategoryIds());
		JSONArray subEntitiesArray =new JSONArray() ;
		for(SDModuleDetail sdModuleDetail : subEntities) {
			if(entityName!=null && moduleDetail!=null && moduleDetail.getEntityType()!=null && moduleDetail.getEntityType().equals("sub_entity")) {
				if(sdModuleDetail.getEntityType().equals("sub_form")) {
					setTypeAndSectionId(sdModuleDetail, subEntitiesArray);
				}
			}
			else if(entityName!=null && moduleDetail!=null && moduleDetail.getEntityType()!=null && moduleDetail.getEntityType().equals("configuration")) {
				if(sdModuleDetail.getEntityType().equals("sub_form") && sdModuleDetail.getName().equals("attachment")) {
					setTypeAndSectionId(sdModuleDetail, subEntitiesArray);
				}
			}
			else {
				setTypeAndSectionId(sdModuleDetail, subEntitiesArray);
			}
		}
		return subEntitiesArray;
	}

	/**
	 * Appends one JSON entry per module with entity type and localized singular and plural names;
	 * the attachment sub_form additionally needs a section_id, without which it is left out.
	 */
	private void setTypeAndSectionId(SDModuleDetail sdModuleDetail, JSONArray subEntitiesArray) {
		if(sdModuleDetail.getEntityType().equals("sub_form") && sdModuleDetail.getName().equals("attachment")) {
			Long entityId = sdModuleDetail.getId();
			// The section id is cached under a fixed key tied to the SectionConfig table, so the
			// database is read only when the cache has no value.
			Long sectionId = (Long) CacheUtil.getFromCache("ATTACHMENT_SECTION_ID");
			if( sectionId == null) {
				Criteria criteria = new Criteria(new Column("SectionConfig", "ENTITY_ID"), entityId, QueryConstants.EQUAL);
				try {
					sectionId=  DataAccessUtil.getInstance().get("SectionConfig", criteria).getFirstRow("SectionConfig").getLong("SECTION_ID");
					CacheUtil.addToCache("ATTACHMENT_SECTION_ID", sectionId, Arrays.asList(new String[]{"SectionConfig"}));
				} catch (Exception e) {
					// A failed lookup is printed and leaves sectionId null, so the attachment
					// entry is omitted rather than failing the request.
					e.printStackTrace();
				}
			}
			if(sectionId!=null) {
				subEntitiesArray.put(sdModuleDetail.getModuleDetailAsJSON().put("section_id", sectionId).put("entity_type", sdModuleDetail.getEntityType()).put("display_name",SDPAPIUtil.getI18NString(sdModuleDetail.getDisplaySingularName())).put("display_plural_name",SDPAPIUtil.getI18NString(sdModuleDetail.getDisplayPluralName())));
			}
		}
		else {
			subEntitiesArray.put(sdModuleDetail.getModuleDetailAsJSON().put("entity_type", sdModuleDetail.getEntityType()).put("entity_type", sdModuleDetail.getEntityType()).put("display_name",SDPAPIUtil.getI18NString(sdModuleDetail.getDisplaySingularName())).put("display_plural_name",SDPAPIUtil.getI18NString(sdModuleDetail.getDisplayPluralName())));
		}
	}

	/**
	 * Collects the category id of each sub-entity or sub-form module in list order; duplicates are
	 * kept when several modules share a category.
	 */
	protected List<Long> getSubEntitiesCategoryIds() {
		List<Long> categoryIds =new ArrayList<>();
		Predicate<SDModuleDetail> predicate = m -> m.getCustomEntityType() == CustomModuleConstants.CustomEntityType.SUB_ENTITY || m.getCustomEntityType() == CustomModuleConstants.CustomEntityType.SUB_FORM;
		List<SDModuleDetail> allModuleListByPredicate = CustomModuleUtil.getAllModuleListByPredicate(predicate);
		for(SDModuleDetail sdModuleDetail : allModuleListByPredicate) {
			categoryIds.add(sdModuleDetail.getCategoryId());
		}
		return  categoryIds;
	}
	
	/**
	 * Returns ids of published web-tab modules that have a permission setting and that the
	 * logged-in user may read, either as an SDAdmin role holder or through the module's GET
	 * permission.
	 */
	public ArrayList<Long> getActiveModules() throws Exception {
		// The user id is read once, before filtering, and captured by the predicate for every
		// module.
		Long userId = SDPAPIUtil.getLoggedInUser();
		Predicate<SDModuleDetail> predicate =  m -> {
			try {
				return m.getCustomEntityType() == CustomModuleConstants.CustomEntityType.WEB_TAB && "published".equals(CustomModuleUtil.getStatusName(m.getStatusId())) && m.getModulePermission() != null && (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || CustomPermissionUtil.isUserAllowed(m.getName(), EntityOperation.GET, null, userId));
			} catch (Exception e) {
				// Checked exceptions from status or permission lookups are rethrown as a
				// RuntimeException with a fixed message so the lambda can serve as a Predicate.
				throw new RuntimeException("Error while getting active modules");
			}		
		};
		List<SDModuleDetail> activeCustomModules = CustomModuleUtil.getModuleListByPredicate(predicate);
		ArrayList<Long> activeCustomModuleIds =new ArrayList<>();
		activeCustomModules.forEach(module -> activeCustomModuleIds.add(module.getId())); 
		return activeCustomModuleIds;
	}
}
