/*
 * Looks up and maintains the records that link two modules through an association. Relationship
 * beans are resolved from an id, a reference field or a navigation chain, and are cached per id
 * after the first API fetch. Summaries and listings of an instance's associations come from
 * internal GET, list and metainfo calls on each field typed "Association". Other methods keep
 * relationship and column-alias rows in step with a module's publish status, and remove every link
 * of a record in bulk-delete batches of 100. The rest build template field definitions, criteria
 * and validations for association records; all of them are reached through the lazily created
 * singleton.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.TemplateEntity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.ModuleHandler;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-call state; everything comes from the persistence layer, the API helpers or the
 * caches shared through CacheUtil.
 */
public class AssociationUtil {

	private static final Logger LOGGER = Logger.getLogger(AssociationUtil.class.getName());
	/**
	 * Created on the first getInstance call; several methods reach sibling methods through
	 * getInstance rather than this, so they share this one object.
	 */
	private static AssociationUtil util = null;

	private AssociationUtil() {

	}

	/**
	 * Returns the same instance on every call after the first; the private constructor leaves this
	 * as the only way to obtain one.
	 */
	public static AssociationUtil getInstance() {
		if (util == null) {
			util = new AssociationUtil();
		}
		return util;
	}

	/**
	 * Function to get the association entity referring nav info from a navInfo of
	 * any entity
	 * 
	 * @param info navInfo of entity
	 * @return navInfo of association entity
	 */
	public NavigationInfo getAssociationEntityReferringNavInfo(NavigationInfo info) throws Exception {
		if (info == null) {
			return null;
		}

		// A level without a reference field ends the search, even when a level above it would have
		// matched.
		if (info.getRefField() == null) {
			return null;
		}

		Field refField = info.getRefField();
		// An assoc_ prefix on the reference field marks the level reached through an association
		// entity, so that level itself is returned, not its parent.
		if (refField.getName().startsWith("assoc_")) {
			return info;
		}
		// Climbs one level per call; at the top of the chain, with no match, the result is null.
		if (info.getGrandParentInfo() != null) {
			return getAssociationEntityReferringNavInfo(info.getGrandParentInfo());
		} else {
			return null;
		}
	}

	/**
	 * Returns the association_config of the category the two modules share. It gives null when the
	 * two modules belong to different categories or when that config is not a JSON object.
	 */
	public JSONObject getAssociationConfig(EntityBeanObject beanObject) throws Exception {
		Long srcEntityId = beanObject.getJSONObject("source_module").getLong("id");
		Long destEntityId = beanObject.getJSONObject("destination_module").getLong("id");
		String category = null;

		// Both module ids must resolve to module details; the category names are compared with
		// equals, so a null category name on the source side cannot be compared.
		if (!(CustomModuleUtil.getModuleDetails(srcEntityId).getCategoryName())
				.equals(CustomModuleUtil.getModuleDetails(destEntityId).getCategoryName())) {
			return null;
		}

		category = CustomModuleUtil.getModuleDetails(srcEntityId).getCategoryName();

		Object config = AdditionalFieldUtil.getConfig(category, "association_config");

		if (config instanceof JSONObject) {
			return (JSONObject) config;
		}

		return null;
	}

	/**
	 * Returns null unless the id belongs to a module whose entity type is "Association". Otherwise
	 * it serves the bean from the LRU cache, or fetches it once through the module_relationship
	 * GET API as the current user and caches it.
	 */
	public ModuleRelationship getModuleRelationshipBean(Long moduleRelationshipId) throws Exception {
		SDModuleDetail moduleDetail = CustomModuleUtil.getModuleDetails(moduleRelationshipId);

		if ((moduleDetail == null) || !("Association".equals(moduleDetail.getEntityType()))) {
			return null;
		}

		EntityBeanObject bean = (EntityBeanObject) CacheUtil.getFromLRUCache("MODULE_RELATIONSHIP_BEAN",
				moduleRelationshipId);
		if (bean == null) {
			APIRequest apiRequest = SDPAPIUtil.invokeGetAPI("module_relationship", moduleRelationshipId, null,
					ServiceDeskUtil.getInstance().getUserId(), false, false, false, null);
			bean = (EntityBeanObject) apiRequest.er.getData();
			// Stores the fetched bean under the same key read above, together with four table
			// names, so later calls for this id skip the API call.
			CacheUtil.addToLRUCache("MODULE_RELATIONSHIP_BEAN", moduleRelationshipId, bean,
					Arrays.asList("ModuleRelationship", "EntityDefinition", "EntityFieldMapping", "AssociationType"));
		}

		// Cached and freshly fetched beans are both assumed to be ModuleRelationship instances.
		return (ModuleRelationship) bean;
	}

	/**
	 * Error 4004 is raised when the field has no referenced entity. Otherwise the entity name is
	 * mapped to its module id, and a non-association entity yields null.
	 */
	public ModuleRelationship getModuleRelationshipBeanFromRefField(Field refField) throws Exception {
		if (refField.getRefEntity() == null) {
			throw new SDPAPIException(4004);
		}
		Long entityId = CustomModuleUtil.getEntityID(refField.getRefEntity().getName());

		return getModuleRelationshipBean(entityId);
	}

	public Boolean isSource(ModuleRelationship bean, Field refField) throws Exception {
		return isSource(bean, refField.getName());
	}

	/**
	 * True only for an exact match with the source plural API name; the destination name and any
	 * other name give false. fieldName must not be null.
	 */
	public Boolean isSource(ModuleRelationship bean, String fieldName) throws Exception {
		if (fieldName.equals(bean.getSourceApiPluralName())) {
			return true;
		}
		return false;
	}

	/**
	 * The reference field found by the nav walk points at the association entity itself, whose
	 * module id is also the relationship id used as the cache key.
	 */
	public ModuleRelationship getModuleRelationshipBeanFromNavInfo(NavigationInfo info) throws Exception {
		info = getAssociationEntityReferringNavInfo(info);
		if (info == null) {
			return null;
		}
		Field field = info.getRefField();
		Entity entity = field.getRefEntity();

		Long entityId = CustomModuleUtil.getEntityID(entity.getName());

		return getModuleRelationshipBean(entityId);
	}

	/**
	 * A bean with no association type id counts as custom; any bean that carries a type id does
	 * not.
	 */
	public Boolean isCustomAssociation(ModuleRelationship bean) throws Exception {
		if (bean.getAssociationTypeID() == null) {
			return true;
		}
		return false;

	}

	/**
	 * Function to get summary of all Associations present for a module entity
	 * 
	 * @param entity     module entity e.g(incident , problem , change etc).
	 * @param instanceId instance id of the module
	 * @return APIResult
	 * @throws Exception
	 */
	public APIResult getAssociationSummary(Entity entity, Long instanceId) throws Exception {

		// Reads the instance's metainfo, then counts the linked records of every field whose type
		// is "Association". The result is one JSON object per field, in the order the metainfo
		// keys are iterated.
		APIRequest request = SDPAPIUtil.invokeConvenienceOperation(entity.getName(), instanceId, null, EntityOperation.GET,
				null, ServiceDeskUtil.getInstance().getUserId(), "metainfo", null, true, true,
				false, false, null, false);
		JSONObject metaInfo = request.result.er.getResultJSON(EntityOperation.GET);
		JSONObject fields = metaInfo.optJSONObject("metainfo").optJSONObject("fields");

		ArrayList<JSONObject> associationFields = new ArrayList<JSONObject>();
		for (Iterator<?> key = fields.keys(); key.hasNext();) {
			String field = key.next().toString();
			JSONObject fieldObj = fields.optJSONObject(field);
			if ((fieldObj.opt("type") != null) && ("Association".equals(fieldObj.optString("type")))) {
				// The module id does not depend on the field, so each iteration resolves the same
				// value.
				Long entityId = CustomModuleUtil.getEntityID(entity.getName());
				JSONObject response = AssociationUtil.getInstance().getAllAssociationDetails(instanceId, entityId,
						field, fieldObj);
				associationFields.add(response);
			}
		}

		// Copies the list into an array in order: with 3 entries, the slots filled are 3-3=0, then
		// 3-2=1, then 3-1=2.
		JSONObject[] toReturn = new JSONObject[associationFields.size()];
		while (associationFields.size() > 0) {
			toReturn[(toReturn.length - associationFields.size())] = associationFields.remove(0);
		}

		EntityOrRelationshipResponse tempER = new EntityOrRelationshipResponse("association_summary");
		tempER.setData(toReturn);
		return new APIResult(tempER);
	}

	/**
	 * Builds a _total_count URL such as "/changes/10/related/_total_count" for plural name
	 * changes, instance 10 and field related. It runs that as a GET on the field's lookup entity
	 * and returns the field, the count and its display key.
	 */
	public JSONObject getAllAssociationDetails(Long instanceId, Long entityId, String field, JSONObject fieldObj)
			throws Exception {
		String displayName = fieldObj.optString("display_key");
		String url = "/" + CustomModuleUtil.getModuleDetails(entityId).getApiPluralName() + "/" + instanceId + "/"
				+ field + "/_total_count";

		APIRequest countReq = SDPAPIUtil.invokeConvenienceOperation(fieldObj.getString("lookup_entity"), null, url,
				EntityOperation.GET, null, MDHThreadLocal.getUserId(), "_total_count", null, false,
				false, false, false, null, false);

		// Stays 0 when the count request does not finish with SUCCESS, so a failed count shows as
		// zero instead of raising an error.
		Long srcCount = 0l;
		if (countReq.er.getFinalStatus().equals(MessageType.SUCCESS)) {
			// The count sits inside the _total_count object, keyed by the association field name.
			srcCount = ((countReq.result).getResultJSON(EntityOperation.GET)).getJSONObject("_total_count").getLong(field);
		}

		return new JSONObject()
				.put("association_field", field)
				.put("count", srcCount)
				.put("display_name", displayName);
	}

	/**
	 * Builds a new map on every call. Each cardinality maps to its inverse: one_to_many and
	 * many_to_one swap, and the two symmetric ones map to themselves.
	 */
	public HashMap<String, String> getCardinaliyMap() {
		HashMap<String, String> hMap = new HashMap<String, String>();
		hMap.put("one_to_one", "one_to_one");
		hMap.put("one_to_many", "many_to_one");
		hMap.put("many_to_one", "one_to_many");
		hMap.put("many_to_many", "many_to_many");
		return hMap;
	}

	/**
	 * Any name outside the four known cardinalities, null included, yields null.
	 */
	public String getInverseCardinality(String name) throws Exception {
		HashMap<String, String> hMap = AssociationUtil.getInstance().getCardinaliyMap();
		return hMap.get(name);
	}

	/**
	 * Null or blank text gives null. Text that does not parse as a JSON object is parsed again as
	 * a JSON array, and any other failure of the object parse gives null.
	 */
	public Object getCriteriaAsObject(String criteria) {
		if ((criteria != null) && (!criteria.trim().isEmpty())) {
			try {
				return new JSONObject(criteria);
			} catch (JSONException e) {
				return new JSONArray(criteria);
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Function to get all Associations details present for an entity instance id
	 * with meta info (fields present) & data
	 */
	public APIResult getAllAssociations(Entity entity, Long instanceId) throws Exception {
		// Collects data and metainfo for every "Association" field into two JSON objects keyed by
		// field name. The display key and name come from the parent's metainfo.
		JSONObject data = new JSONObject();
		JSONObject metaInfo = new JSONObject();
		APIRequest metainfoReq = SDPAPIUtil.invokeConvenienceOperation(entity.getName(), instanceId, null,
				EntityOperation.GET, null, null, "metainfo", null, true, false, false, false,
				null, false);
		JSONObject fields = ((metainfoReq.result.er.getResultJSON(EntityOperation.GET))).getJSONObject("metainfo")
				.getJSONObject("fields");

		for (Iterator<?> key = fields.keys(); key.hasNext();) {
			String field = key.next().toString();
			JSONObject fieldObj = fields.optJSONObject(field);
			if ((fieldObj.opt("type") != null) && ("Association".equals(fieldObj.optString("type")))) {
				data.put(field, getAssociationData(entity, instanceId, field));
				JSONObject fieldMetaInfo = getAssociationMetaInfo(entity, instanceId, field);
				// The association entity's metainfo lacks the parent-side labels, so they are
				// copied in from the parent's field metainfo.
				fieldMetaInfo.put("display_key", fieldObj.optString("display_key"));
				fieldMetaInfo.put("display_name", fieldObj.optString("display_name"));
				metaInfo.put(field, fieldMetaInfo);
			}
		}
		JSONObject response = new JSONObject()
				.put("data", data)
				.put("metainfo", metaInfo);

		EntityOrRelationshipResponse tempER = new EntityOrRelationshipResponse("get_all_associations");
		tempER.setData(response);
		return new APIResult(tempER);
	}

	/**
	 * Lists the records linked through one association field, as seen from the parent instance.
	 * The navigation info carries the parent entity, id and field so that the list call is scoped
	 * to that parent.
	 */
	private JSONObject getAssociationData(Entity entity, Long id, String associationFieldName) throws Exception {
		String reqPath = "/" + entity.getPath() + "/" + id + "/" + associationFieldName;
		JSONObject listInfo = new JSONObject();
		listInfo.put("start_index", 1);
		// start_index is 1-based here, so this asks for records 1 to 100 only.
		listInfo.put("row_count", 100); // Show only top 100 associated record ids
		Field field = EntityFields.getFieldByName(entity, associationFieldName);
		NavigationInfo navInfo = new NavigationInfo(entity, id, field, null);
		APIRequest request = SDPAPIUtil.invokeListAPICall(field.getRefEntity().getName(), new JSONObject().put("list_info", listInfo), navInfo, reqPath, null, ServiceDeskUtil.getInstance().getUserId(), false, false, null,
				null, null, false);
		JSONObject toReturn = request.result.er.getResultJSON(EntityOperation.GET);
		// Strips the status block so only the list payload and its list info are returned.
		toReturn.remove("response_status");
		return toReturn;
	}

	/**
	 * Fetches the metainfo of the association entity reached through this field, as addressed from
	 * the parent instance. The path is relative, while getAssociationData builds one with a
	 * leading slash.
	 */
	private JSONObject getAssociationMetaInfo(Entity entity, Long id, String associationFieldName) throws Exception {
		String reqPath = entity.getPath() + "/" + id + "/" + associationFieldName + "/metainfo";
		Field field = EntityFields.getFieldByName(entity, associationFieldName);

		APIRequest request = SDPAPIUtil.invokeConvenienceOperation(field.getRefEntity().getName(), null, reqPath,
				EntityOperation.GET, null, null, "metainfo", null, true, false, false, false,
				null, false);
		return request.result.er.getResultJSON(EntityOperation.GET).getJSONObject("metainfo");
	}

	/**
	 * The result is base AND ((category = custom_module AND entity id IN active modules) OR
	 * category != custom_module). Custom modules are therefore limited to the active set, and
	 * every other module passes.
	 */
	public Criteria getCustomModuleCriteria(Criteria baseCri, String fieldName, Entity referEnt, EntityOperation operation) throws Exception {
		Long customModCatId = CustomModuleUtil.getCategoryId("custom_module");

		// The referring entity's handler must be a ModuleHandler, or the cast fails.
		ArrayList<Long> activeModules = ((ModuleHandler) referEnt.getHandlerInstance()).getActiveModules();

		// Only a GET on the source_module field widens the set: every module that already takes
		// part in a relationship is allowed, even when it is not active.
		if ((ModuleRelationship.ModuleRelationshipField.SOURCE_MODULE.getName().equals(fieldName)) && (operation.equals(EntityOperation.GET))) {
			Set<Long> associatedModules = AssociationUtil.getInstance().getAssociatedModules();
			associatedModules.forEach(module -> {
				if (!activeModules.contains(module)) {
					activeModules.add(module);
				}
			});
		}

		// The custom_module category id is looked up by name once per call and used in both
		// branches below.
		Criteria customModuleCriteria = new Criteria(Column.getColumn("EntityDefinition", "CATEGORY_ID"), customModCatId, QueryConstants.EQUAL);
		customModuleCriteria = customModuleCriteria.and(new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), activeModules.toArray(), QueryConstants.IN));

		Criteria nonCustomModuleCriteria = new Criteria(Column.getColumn("EntityDefinition", "CATEGORY_ID"), customModCatId, QueryConstants.NOT_EQUAL);

		baseCri = baseCri.and(customModuleCriteria.or(nonCustomModuleCriteria));

		return baseCri;
	}

	/**
	 * Returns the parents first, then the module itself, then its children. The list returned by
	 * getParentModules is appended to directly, so it must accept additions.
	 */
	public List<Long> getParentAndChildModules(Long moduleId) throws Exception {
		List<Long> moduleIds = CustomModuleUtil.getParentModules(moduleId);
		moduleIds.add(moduleId);
		moduleIds.addAll(CustomModuleUtil.getChildModules(moduleId));

		return moduleIds;
	}

	/**
	 * Rejects changes to an inactive relationship with 4002 and the association.msg.inactive
	 * message. The id must name an association module, since a null bean cannot be checked.
	 */
	public void checkAllowedToUpdate(Long moduleRelId) throws Exception {
		ModuleRelationship bean = AssociationUtil.getInstance().getModuleRelationshipBean(moduleRelId);

		if (bean.isNotActive()) {
			throw new SDPAPIException("association.msg.inactive", 4002);
		}

	}

	/**
	 * Returns the set of every module id that appears as source or destination of any
	 * relationship. It is built once and then served from the cache, registered against the
	 * ModuleRelationship table.
	 */
	public Set<Long> getAssociatedModules() throws Exception {
		Set<Long> associatedModules = (Set<Long>) CacheUtil.getFromCache("associatedModules");
		if (associatedModules != null) {
			return associatedModules;
		} else {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ModuleRelationship"));
			selectQuery.addSelectColumn(Column.getColumn("ModuleRelationship", "ENTITY_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ModuleRelationship", "SOURCE_MODULEID"));
			selectQuery.addSelectColumn(Column.getColumn("ModuleRelationship", "DESTINATION_MODULEID"));

			DataObject moduleRelDO = DataAccessUtil.getInstance().get(selectQuery);
			// A HashSet keeps each module only once, however many relationships it takes part in.
			associatedModules = new HashSet<>();
			for (Iterator moduleRelItr = moduleRelDO.getRows("ModuleRelationship"); moduleRelItr.hasNext();) {
				Row moduleRelRow = (Row) moduleRelItr.next();
				associatedModules.add(moduleRelRow.getLong("SOURCE_MODULEID"));
				associatedModules.add(moduleRelRow.getLong("DESTINATION_MODULEID"));
			}
			CacheUtil.addToCache("associatedModules", associatedModules, Collections.singletonList("ModuleRelationship"));
		}

		return associatedModules;
	}

	/**
	 * Matches rows where the module is on either side, so a relationship whose two ends are the
	 * same module appears once for its single row.
	 */
	public List<Long> getModRelIdForModule(Long moduleId) throws Exception {
		DataObject dataObject = DataAccessUtil.getInstance().get("ModuleRelationship",
				new Criteria(Column.getColumn("ModuleRelationship", "SOURCE_MODULEID"), moduleId, QueryConstants.EQUAL)
						.or(new Criteria(Column.getColumn("ModuleRelationship", "DESTINATION_MODULEID"), moduleId, QueryConstants.EQUAL)));

		List<Long> modRelIds = new ArrayList<Long>();
		for (Iterator iterator = dataObject.getRows("ModuleRelationship"); iterator.hasNext();) {
			Row row = (Row) iterator.next();
			modRelIds.add(row.getLong("ENTITY_ID"));
		}

		return modRelIds;
	}

	/**
	 * Adds one join per non-collection dynamic field of each UDF holder. A join already in the
	 * list, by Join equality, is not added twice.
	 */
	public void addJoinsForUDFTable(Entity entity, ArrayList<Join> joins) throws Exception {
		List<Field> udfFields = EntityFields.getUDFHolderFields(entity);

		udfFields.forEach(field -> {
			try {
				Map<String, Field> dynamicFields = UDFValueHandler.getDynamicFields(field);
				dynamicFields.values().forEach(dynamicField -> {
					Join join = UDFValueHandler.getJoinForDynamicField((DynamicField) dynamicField);
					if (!dynamicField.isCollection() && !joins.contains(join)) {
						joins.add(join);
					}

				});
			} catch (Exception e) {
				// forEach lambdas cannot throw checked exceptions, so any failure leaves as a
				// RuntimeException that wraps the original.
				throw new RuntimeException(e);
			}
		});
	}

	/**
	 * Reacts to a module's status change across all its relationships. On "published", a
	 * relationship and its aliases are reactivated only when the module at the other end is also
	 * published. On any other status, active relationships and their aliases are marked inactive,
	 * and all changes are written in one update at the end.
	 */
	public void handleStatusUpdate(EntityBeanObject beanObject) throws Exception {
		Long entityId = beanObject.getId();

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ModuleRelationship"));
		// The left join keeps relationships that have no column-alias rows; their ColumnAliases
		// iteration below simply finds nothing.
		Join columnAliasesJoin = new Join("ModuleRelationship", "ColumnAliases", new String[] {"ENTITY_ID"}, new String[] {"REFERENCE_ENTITY_ID"}, Join.LEFT_JOIN);

		selectQuery.addSelectColumn(Column.getColumn("ModuleRelationship", "ENTITY_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ModuleRelationship", "SOURCE_MODULEID"));
		selectQuery.addSelectColumn(Column.getColumn("ModuleRelationship", "DESTINATION_MODULEID"));
		selectQuery.addSelectColumn(Column.getColumn("ModuleRelationship", "INACTIVE"));

		selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
		selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "REFERENCE_ENTITY_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "INACTIVE"));
		selectQuery.addJoin(columnAliasesJoin);

		selectQuery.setCriteria(new Criteria(Column.getColumn("ModuleRelationship", "SOURCE_MODULEID"), entityId, QueryConstants.EQUAL)
				.or(new Criteria(Column.getColumn("ModuleRelationship", "DESTINATION_MODULEID"), entityId, QueryConstants.EQUAL)));

		DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);

		for (Iterator iterator = dataObject.getRows("ModuleRelationship"); iterator.hasNext();) {
			Row row = (Row) iterator.next();
			Long modRelId = row.getLong("ENTITY_ID");

			// The bean's status is the same for every row; the check is repeated per relationship.
			if (beanObject.getJSONObject("status").getString("internal_name").equals("published")) {
				Long destinationModuleId = row.getLong("DESTINATION_MODULEID");
				// Picks the module at the other end: for module 7 in a row with source 7 and
				// destination 9, module 9 is checked. When both ends are 7, the source id, also 7,
				// is used.
				if (destinationModuleId.equals(entityId)) {
					destinationModuleId = row.getLong("SOURCE_MODULEID");
				}

				SDModuleDetail destModuleDetail = CustomModuleUtil.getModuleDetails(destinationModuleId);
				if ("published".equals(CustomModuleUtil.getStatusName(destModuleDetail.getStatusId()))) {
					row.set("INACTIVE", false);
					for (Iterator columnAliasesIter = dataObject.getRows("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "REFERENCE_ENTITY_ID"), modRelId, QueryConstants.EQUAL))
							; columnAliasesIter.hasNext();) {
						Row columnAliasesRow = (Row) columnAliasesIter.next();
						columnAliasesRow.set("INACTIVE", false);
						dataObject.updateRow(columnAliasesRow);
					}
				}
			} else {
				// Rows that are already inactive are skipped together with their aliases, so
				// nothing is rewritten for them.
				if (row.getBoolean("INACTIVE"))
					continue;

				row.set("INACTIVE", true);
				for (Iterator columnAliasesIter = dataObject.getRows("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "REFERENCE_ENTITY_ID"), modRelId, QueryConstants.EQUAL))
						; columnAliasesIter.hasNext();) {
					Row columnAliasesRow = (Row) columnAliasesIter.next();
					columnAliasesRow.set("INACTIVE", true);
					dataObject.updateRow(columnAliasesRow);
				}
			}

			// Also reached in the published branch when the other module is not published; the row
			// is then passed on unchanged.
			dataObject.updateRow(row);

		}

		// Every row change above is held in the DataObject until this single update writes it.
		ResourcesUtil.getInstance().update(dataObject);

	}

	/**
	 * Adds a non-UDF "Pick List" alias on the table's INSTANCE_ID column that references refEntId.
	 * It then links the new alias to entityId through an EntityFieldMapping row; both rows go into
	 * the given DataObject.
	 */
	public void createNonUDFFeild(String tableName, String apiName, String apiPluralName, String displayApiName, Long entityId, Long refEntId, Long categoryId,
			DataObject dataObject) throws Exception {
		Row columnAliasRow = new Row("ColumnAliases");
		columnAliasRow.set("TABLENAME", tableName);
		columnAliasRow.set("COLUMNNAME", "INSTANCE_ID");
		columnAliasRow.set("API_NAME", apiPluralName);
		columnAliasRow.set("FIELD_TYPE", "Pick List");
		columnAliasRow.set("REFERENCE_ENTITY_ID", refEntId);
		columnAliasRow.set("ALIASNAME", displayApiName);
		columnAliasRow.set("CONFIG_JSON", new JSONObject().put("singular_name", apiName));
		columnAliasRow.set("IS_UDF", false);
		columnAliasRow.set("ADMINLABEL", "Reference Field 1");
		columnAliasRow.set("CATEGORY_ID", categoryId);

		dataObject.addRow(columnAliasRow);

		// Generated values must be filled first so COLUMNALIASESID exists before the mapping row
		// refers to it; the rest of the method works on the returned object.
		dataObject = DataAccessUtil.getInstance().fillGeneratedValues(dataObject);

		// The alias is found again by its API name, so apiPluralName must identify a single
		// ColumnAliases row in this DataObject.
		columnAliasRow = dataObject.getRow("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), apiPluralName, QueryConstants.EQUAL));
		Long columnAliasId = columnAliasRow.getLong("COLUMNALIASESID");

		Row entityFieldRow = new Row("EntityFieldMapping");
		entityFieldRow.set("ENTITY_ID", entityId);
		entityFieldRow.set("FIELD_ID", columnAliasId);

		dataObject.addRow(entityFieldRow);

	}

	/**
	 * For association entities only, loads the record at the far end of an association record
	 * through that module's handler. For other entities, or when no branch applies, it returns
	 * null.
	 */
	public EntityBeanObject getDestinationBean(Entity entity, EntityOperation operation, ModuleRelationship bean, EntityBeanObject entityBeanObject,Boolean fromSource, AuthInfo info) throws Exception {
		EntityBeanObject destEob = null;

		SDModuleDetail moduleDetail = null;
		moduleDetail = CustomModuleUtil.getModuleDetails(entity.getName());
		String entityType = moduleDetail != null ? moduleDetail.getEntityType() : null;
		if(moduleDetail != null && "Association".equals(entityType)) {
			if(operation.equals(EntityOperation.DELETE) && entityBeanObject != null) {
				// When deleting, the far side depends on the caller's side: from the source, the
				// destination id is loaded with the destination module; otherwise, the source id
				// with the source module.
				if(fromSource) {
					long destId = entityBeanObject.getEntityBeanObject("destination").getLong("id");
					destEob = ((PreDefaultEntityHandler) Entity.getByName(bean.getDestinationModule().getString("name")).getHandlerInstance()).get(Long.valueOf(destId));
				}
				else {
					long destId = entityBeanObject.getEntityBeanObject("source").getLong("id");
					destEob = ((PreDefaultEntityHandler) Entity.getByName(bean.getSourceModule().getString("name")).getHandlerInstance()).get(Long.valueOf(destId));
				}
			}
			else if(operation.equals(EntityOperation.ADD) && entityBeanObject != null) {
				Long destId = entityBeanObject.getEntityBeanObject("destination").getLong("id");
				if(fromSource) {
					destEob = ((PreDefaultEntityHandler) Entity.getByName(bean.getDestinationModule().getString("name")).getHandlerInstance()).get(destId);
				}
				else {
					destEob = ((PreDefaultEntityHandler) Entity.getByName(bean.getSourceModule().getString("name")).getHandlerInstance()).get(destId);
				}
			}
			else if (EntityOperation.GET.equals(info.originalEntityOperation) && !info.isGetList && info.operationName == null) {
				Long destId = entityBeanObject.getEntityBeanObject("destination").getLong("id");
				if (fromSource) {
					destEob = ((PreDefaultEntityHandler) Entity.getByName(bean.getDestinationModule().getString("name")).getHandlerInstance()).get(destId);
				} else {
					destEob = ((PreDefaultEntityHandler) Entity.getByName(bean.getSourceModule().getString("name")).getHandlerInstance()).get(destId);
				}
			}
			else if (EntityOperation.UPDATE.equals(info.originalEntityOperation) && info.oldBean != null) {
				Long destId = info.oldBean.getEntityBeanObject("destination").getLong("id");
				if (fromSource) {
					destEob = ((PreDefaultEntityHandler) Entity.getByName(bean.getDestinationModule().getString("name")).getHandlerInstance()).get(destId);
				} else {
					destEob = ((PreDefaultEntityHandler) Entity.getByName(bean.getSourceModule().getString("name")).getHandlerInstance()).get(destId);
				}
			}
			return destEob;
		}
		return null;
	}

	/**
	 * Mirrors the relationship so that the destination side is described as the source: modules,
	 * API names, plural names, display names, filters and criteria all swap. Cardinality is
	 * inverted, so one_to_many becomes many_to_one. Applying it twice restores the bean, except
	 * that a cardinality outside the map becomes null.
	 */
	public void swapSourceAndDestinationFields(ModuleRelationship moduleRelationshipBean) throws Exception {
		JSONObject sourceModule = moduleRelationshipBean.getSourceModule();
		moduleRelationshipBean.setSourceModule(moduleRelationshipBean.getDestinationModule());
		moduleRelationshipBean.setDestinationModule(sourceModule);

		// Same goes with api name of source and destination fields
		String temp = moduleRelationshipBean.getSourceApiName();
		moduleRelationshipBean.setSourceApiName(moduleRelationshipBean.getDestinationApiName());
		moduleRelationshipBean.setDestinationApiName(temp);

		temp = moduleRelationshipBean.getSourceApiPluralName();
		moduleRelationshipBean.setSourceApiPluralName(moduleRelationshipBean.getDestinationApiPluralName());
		moduleRelationshipBean.setDestinationApiPluralName(temp);

		// Same goes for display name of source and destination fields
		temp = moduleRelationshipBean.getSourceDisplayName();
		moduleRelationshipBean.setSourceDisplayName(moduleRelationshipBean.getDestinationDisplayName());
		moduleRelationshipBean.setDestinationDisplayName(temp);

		// Same goes for source and destination filters
		temp = moduleRelationshipBean.getSourceFilter();
		moduleRelationshipBean.setSourceFilter(moduleRelationshipBean.getDestinationFilter());
		moduleRelationshipBean.setDestinationFilter(temp);

		// Same goes for source and destination criteria
		JSONArray tempCri = moduleRelationshipBean.getSourceCriteria();
		moduleRelationshipBean.setSourceCriteria(moduleRelationshipBean.getDestinationCriteria());
		moduleRelationshipBean.setDestinationCriteria(tempCri);

		// Cardinality needs to be changed for inverse relationship
		moduleRelationshipBean.setCardinality(AssociationUtil.getInstance().getInverseCardinality(moduleRelationshipBean.getCardinality()));
	}

	public void validateAssociationField(Entity parentEntity, Long parentEntityId, Field refField, Long[] childEntityIds, NavigationInfo navigationInfo) throws Exception {

		// The walk returns an info whose field already starts with assoc_ unchanged, so passing it
		// on below resolves the same level again.
		NavigationInfo associationInfo = AssociationUtil.getInstance().getAssociationEntityReferringNavInfo(navigationInfo);
		ModuleRelationship bean = AssociationUtil.getInstance().getModuleRelationshipBeanFromNavInfo(associationInfo);

		// Check that the given association record ids exist and are associated with parentEntityId,
		// either as source or as destination instance

		if ((childEntityIds != null) && (childEntityIds.length > 0)) {
			String tableName = bean.getTableName();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));

			selectQuery.addSelectColumn(Column.getColumn(tableName, "INSTANCE_ID"));
			// All requested ids are fetched in one IN query, with the parent check added below as
			// an extra condition.
			Criteria criteria = new Criteria(Column.getColumn(tableName, "INSTANCE_ID"), childEntityIds, QueryConstants.IN);

			// Below criteria for making sure that record is associated with parentEntityId
			Criteria instanceCri = new Criteria(Column.getColumn(tableName, "SOURCE_INSTANCE_ID"), parentEntityId, QueryConstants.EQUAL);
			instanceCri = instanceCri.or(new Criteria(Column.getColumn(tableName, "DESTINATION_INSTANCE_ID"), parentEntityId, QueryConstants.EQUAL));
			criteria = SDPAPIUtil.mergeCriteria(criteria, instanceCri, true);

			selectQuery.setCriteria(criteria);

			DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
			// This fails unless every given id matches a record linked to the parent.
			if (dataObject.size(tableName) < new HashSet<>(Arrays.asList(childEntityIds)).size()) {
				throw new SDPAPIException(4007);
			}
		}
	}

	/**
	 * Reads the partial data the parent's transformer builds for the referenced record and returns
	 * the value of pkField. For a dynamic field, the value sits inside the object of the first UDF
	 * holder field, so the entity needs at least one holder.
	 */
	public Object getPartialFieldDataAndGetPKValue(Entity entity, Long id, String pkField, Entity parentEntity) throws Exception {
		JSONObject partialData = parentEntity.getTransformer().getRefEntityPartialData(entity, id);

		if (EntityFields.getFieldByName(entity, pkField).isDynamicField()) {
			List<Field> udfHolders = EntityFields.getUDFHolderFields(entity);
			String udfHolderName = udfHolders.get(0).getName();

			return partialData.getJSONObject(udfHolderName).get(pkField);
		}

		return partialData.get(pkField);
	}

	/**
	 *
	 * @param entity
	 * @param id
	 *
	 * Here, we are going to delete all the records associated with the entity instance based on the mod Ids
	 * Foreg, we will retrieve all the associated records with a incident with id 10 from AssocBetMod table and use delete_bulk on each of those ids
	 */
	public void dissociateAllAssociations(Entity entity, Long id) throws Exception {
		// Based on the moduleId, first frame the criteria as sourceModule or destination module
		// For a self association, delete on both source and destination side

		SDModuleDetail moduleDetail = CustomModuleUtil.getModuleDetails(entity.getName());
		// Every relationship where this module is source or destination is handled, and each one
		// removes that record's links on its side.
		List<Long> modRelIds = getModRelIdForModule(moduleDetail.getId());

		for (Long modRelId : modRelIds) {

			ModuleRelationship bean = AssociationUtil.getInstance().getModuleRelationshipBean(modRelId);
			String tableName = bean.getTableName();

			String columnName=null;
			String associationAPIName = null;

			// In a self association the record may sit on either side, so both columns are
			// cleared, each through its own plural API name; continue skips the single-side delete
			// below.
			if (isSelfAssociation(bean)) {
				deleteRecordAssociations(tableName, "SOURCE_INSTANCE_ID", id, entity, bean.getName(), bean.getSourceApiPluralName());
				deleteRecordAssociations(tableName, "DESTINATION_INSTANCE_ID", id, entity, bean.getName(), bean.getDestinationApiPluralName());
				continue;
			} else if (entity.getName().equals((bean.getSourceModule()).getString("name"))) {
				columnName = "SOURCE_INSTANCE_ID";
				associationAPIName = bean.getSourceApiPluralName();
			} else {
				columnName = "DESTINATION_INSTANCE_ID";
				associationAPIName = bean.getDestinationApiPluralName();
			}

			deleteRecordAssociations(tableName, columnName, id, entity, bean.getName(), associationAPIName);
		}
	}

	/**
	 * Collects the ids of association rows whose given column equals the instance id, then removes
	 * them through the bulk-delete API under the record's association URL, 100 ids per call. With
	 * no matching rows, no call is made.
	 */
	private void deleteRecordAssociations(String tableName, String columnName, Long sourceInstanceId, Entity sourceEntity, String associationEntityName, String associationAPIName) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
		selectQuery.addSelectColumn(Column.getColumn(tableName, "INSTANCE_ID"));
		Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), sourceInstanceId, QueryConstants.EQUAL);
		selectQuery.setCriteria(criteria);

		DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);

		Iterator iterator = dataObject.getRows(tableName);
		List<Long> associationIds = new ArrayList<>();

		while (iterator.hasNext()) {
			Row dataRow = (Row) iterator.next();
			associationIds.add(dataRow.getLong("INSTANCE_ID"));
		}

		String url = sourceEntity.getPath() + "/" + sourceInstanceId + "/" + associationAPIName;

		int size = associationIds.size();
		// The last batch is cut short: 250 ids run as [0,100), [100,200) and [200,250).
		for (int count = 0, limit = 100; count < size; count += limit) {
			int end = count + limit;
			if (end > size) { end = size; }
			List<Long> subList = associationIds.subList(count, end);

			APIRequest bulkDeleteRequest = SDPAPIUtil.invokeBulkDelete(associationEntityName, subList.toArray(new Long[0]), url, ServiceDeskUtil.getInstance().getUserId(), false, true, false, null, false);
			// A failed batch raises 4004; batches sent before it have already been deleted.
			if (!SDPAPIUtil.isAPICallSuccessfull(bulkDeleteRequest)) {
				throw new SDPAPIException(4004, "Error while dissociating association");
			}
		}
	}

	/**
	 * Adds the field definitions of an association module (id, source, destination, filters
	 * and, for custom associations, relationship type and inverse flag) into the given map.
	 */

	public Map<String, JSONObject> appendAssociationFieldsIntoMap(TemplateEntity templateEntity, SDModuleDetail moduleDetail, Map<String, JSONObject> fields) throws Exception {
		// The module id is also the relationship's ENTITY_ID; a matching row is required, since
		// the row's values are read without a null check.
		DataObject dataObject = DataAccessUtil.getInstance().get("ModuleRelationship", new Criteria(Column.getColumn("ModuleRelationship", "ENTITY_ID"), moduleDetail.getId(), QueryConstants.EQUAL));
		Row row = dataObject.getFirstRow("ModuleRelationship");

		String tableName = row.getString("TABLENAME");
		Long modRelId = row.getLong("ENTITY_ID");
		Long srcEntityid = row.getLong("SOURCE_MODULEID");
		Long destEntityId = row.getLong("DESTINATION_MODULEID");

		// Building job for instance_id field mapping
		JSONObject fieldObj = new JSONObject();
		fieldObj.put("name", "id");
		// id maps to the association table's INSTANCE_ID and is marked as the identifier.
		fieldObj.put("relational_mapping", tableName + ".INSTANCE_ID");
		fieldObj.put("type", "long");
		fieldObj.put("identifier", true);
		fields.put("id", fieldObj);

		// Building job for source field mapping
		fieldObj = new JSONObject();
		fieldObj.put("name", "source");
		// source and destination are read-only partial references to the records at each end,
		// typed by the module entity names.
		fieldObj.put("relational_mapping", tableName + "." + "SOURCE_INSTANCE_ID");
		fieldObj.put("entity", CustomModuleUtil.getEntityName(srcEntityid));
		fieldObj.put("partial_field", true);
		fieldObj.put("editable", false);

		fields.put("source", fieldObj);

		// Building job for destination field mapping
		fieldObj = new JSONObject();
		fieldObj.put("name", "destination");
		fieldObj.put("relational_mapping", tableName + "." + "DESTINATION_INSTANCE_ID");
		fieldObj.put("entity", CustomModuleUtil.getEntityName(destEntityId));
		fieldObj.put("partial_field", true);
		fieldObj.put("editable", false);

		fields.put("destination", fieldObj);

		// The filter fields are declared only when the relationship row has a filter stored for
		// that side.
		if ((row.get("SOURCE_FILTER")) != null) {
			fieldObj = new JSONObject();
			fieldObj.put("name", "source_filter");
			fieldObj.put("editable", false);
			fields.put("source_filter", fieldObj);
		}

		if ((row.get("DESTINATION_FILTER")) != null) {
			fieldObj = new JSONObject();
			fieldObj.put("name", "destination_filter");
			fieldObj.put("editable", false);
			fields.put("destination_filter", fieldObj);
		}

		ForeignKeyDefinition fkDef = QueryConstructor.getSuitableFK("AssociationType", tableName);
		// relationship_type and is_inverse are added only when the table has a foreign key to
		// AssociationType and the relationship is custom. The first referenced column name of that
		// key is used as the column in the association table.
		if ((fkDef != null) && (fkDef.getFkColumns().size() != 0)
				&& (AssociationUtil.getInstance().isCustomAssociation(AssociationUtil.getInstance().getModuleRelationshipBean(modRelId)))) {
			String colName = fkDef.getFkRefColumns().get(0);

			// Relation ship type field mapping
			fieldObj = new JSONObject();
			fieldObj.put("name", "relationship_type");
			fieldObj.put("relational_mapping", tableName + "." + colName);
			fieldObj.put("entity", "association_type");
			fieldObj.put("partial_field", true);
			fieldObj.put("editable", false);
			fieldObj.put("nullable", false);
			fields.put("relationship_type", fieldObj);

			// Is_inverse field mapping
			fieldObj = new JSONObject();
			fieldObj.put("name", "is_inverse");
			fieldObj.put("partial_field", true);
			fieldObj.put("type", FieldType.BOOLEAN.getTypeAsStr());
			fields.put("is_inverse", fieldObj);
		}
		// The caller's map is filled in place and returned; keys it already held under these names
		// are overwritten.
		return fields;
	}

	/**
	 * Returns the name of the "name" field, else the "title" field, else the identifier field of the entity.
	 */
	public String getNameField(Entity entity) throws Exception {
		Field field = EntityFields.getFieldByName(entity, "name");

		if (field == null) {
			field = EntityFields.getFieldByName(entity, "title");
		}
		// The identifier field is the fallback when the entity has neither a name nor a title
		// field.
		return (field != null) ? field.getName() : entity.getIdentifierField().getName();
	}

	/**
	 * True when both ends are the same module, or when either end is a child module of the other.
	 * For example, source 5 with child 8 and destination 8 gives true.
	 */
	public boolean isSelfAssociation(ModuleRelationship moduleRelationshipBean) throws Exception {
		Long sourceModuleId = moduleRelationshipBean.getSourceModuleID();
		Long destinationModuleId = moduleRelationshipBean.getDestinationModuleID();
		List<Long> sourceModules = CustomModuleUtil.getChildModules(sourceModuleId);
		sourceModules.add(sourceModuleId);
		List<Long> destinationModules = CustomModuleUtil.getChildModules(destinationModuleId);
		destinationModules.add(destinationModuleId);
		return (sourceModules.contains(destinationModuleId) || destinationModules.contains(sourceModuleId));
	}

	public Field getFieldFromSourceModule(ModuleRelationship bean, String fieldName) throws Exception {
		String sourceModuleName = bean.getSourceModule().getString("name");
		Entity sourceEntity = Entity.getByName(sourceModuleName);
		// Every "destination." in the path is removed, so "destination.name" becomes "name". The
		// path is then resolved against the source module's entity.
		fieldName = StringUtils.replace(fieldName, "destination.", "");
		return APIFrameworkUtil.getFieldForXPath(sourceEntity, fieldName);
	}
}
