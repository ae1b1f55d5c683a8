/*
 * Serves API requests for dynamic custom-module entities by tying records, queries and metadata to
 * one module id: the sub-module id when it is set, otherwise the module id. convertToDO writes
 * that id into the identifier table's foreign-key column to EntityDefinition, and applyEntityScope
 * limits selects on the same column to the module and its child modules. Both rely on
 * getInstancePKColumn, so when no such column is found, nothing is written and no scope is added.
 * GET requests for the "metadata" operation are answered here with module details, meta info, the
 * parent chain and the merged default layouts of the parents and the module itself.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DynamicEntityHandler extends DefaultEntityHandler {

	public DynamicEntityHandler(final Entity entity) {
		super(entity);
	}

	protected Entity getModuleEntity() {
		return Entity.getByName("module");
	}

	protected DataObject convertToDO(final APIRequest apiRequest) throws Exception {
		DynamicEntity dynEntity = (DynamicEntity) entity;
		final Long moduleId = dynEntity.getSubModuleId() != null ? dynEntity.getSubModuleId() : dynEntity.getModuleId();
		final DataObject dob = super.convertToDO(apiRequest);
		// getInstancePKColumn does a foreign-key lookup on each call, and it is called twice here;
		// when it returns null the data object is returned unchanged.
		if (getInstancePKColumn() != null) {
			dob.set(dynEntity.getIdentifierField().getTableName(), getInstancePKColumn(), moduleId);
		}
		return dob;
	}
	
	@Override
	protected Map<String, Field> getDynamicFields(Field udfHolder, List<Long> moduleIds) throws Exception {
		
		APIRequest apiRequest 				= com.calvodex.sdpod.v3api.APIContext.getAPIRequest();
		String contextParam 				= apiRequest != null ? apiRequest.inputData.getContextParam() : null;
		String convenienceOperationName 	= apiRequest != null ? apiRequest.convenienceOperationName : null;
		
		ModuleHandler hdlr				= ((ModuleHandler)getModuleEntity().getHandlerInstance());
		String categoryName				= hdlr.getCategoryName();
		Long categoryId					= CustomModuleUtil.getCategoryId(categoryName);
		
		Boolean isFieldSharable			= (Boolean) AdditionalFieldUtil.getConfig(categoryName, "field_shareable");
		
        // Because contextParam must already equal "all_fields", the parenthesised test reduces to
        // the category's field_shareable config. Only then are fields loaded by category id
        // instead of by the given module ids.
        if( PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS.equals(PreDefaultEntityHandler.DefaultOperations.getOperation(convenienceOperationName)) &&
            "all_fields".equals(contextParam) && (!"all_fields".equals(contextParam) || isFieldSharable) )
        {
            return getDynamicFields(udfHolder, categoryId);
        }
		
		return super.getDynamicFields(udfHolder, moduleIds);
	}

	@Override
	public void applyEntityScope(SelectQuery query) {
		// hierarchyScopingCriteria returns null for entities that are not dynamic or have no
		// foreign-key column; that result is still passed to mergeCriteria.
		Criteria crit = hierarchyScopingCriteria();
		final Criteria baseCrit = query.getCriteria();
		crit = SDPAPIUtil.mergeCriteria(baseCrit, crit);
		query.setCriteria(crit);
	}

	protected Criteria hierarchyScopingCriteria() {
		if (!(entity.isDynamicEntity())) {
			
			return null;
		}
		final DynamicEntity dynEntity = (DynamicEntity) entity;
		final Long subModuleId = dynEntity.getSubModuleId();
		final Long moduleId = subModuleId != null ? subModuleId : dynEntity.getModuleId();
		// For module 10 with children 11 and 12, the list becomes [11, 12, 10], so the IN
		// criterion matches records of the module and its direct or listed descendants.
		final ArrayList<Long> childrensList = CustomModuleUtil.getChildModules(moduleId);
		childrensList.add(moduleId);
		final Field idField = EntityFields.getIdentifierField(dynEntity);
		final String pkColumn = getInstancePKColumn();
		if (pkColumn == null) {
			return null;
		}
		return new Criteria(Column.getColumn(idField.getTableName(), pkColumn),
				childrensList.toArray(), QueryConstants.IN);
	}

	/**
	 * The identifier table's foreign key to EntityDefinition gives the column, and only its first
	 * column is used. A lookup failure falls back to "ENTITY_ID", while a missing foreign key
	 * yields null, which turns off both stamping and scoping.
	 */
	private String getInstancePKColumn() {
		final String idTableName = EntityFields.getIdentifierField(entity).getTableName();
		ForeignKeyDefinition fkDef = null;
		try {
			fkDef = QueryConstructor.getSuitableFK("EntityDefinition", idTableName);
		} catch (final DataAccessException e) {
			return "ENTITY_ID";
		}
		return (fkDef != null) ? fkDef.getFkColumns().get(0) : null;
	}

	protected JSONObject getMetaInfoFor(final APIRequest apiRequest) throws Exception {
		final JSONObject metaData = super.getMetaInfoFor(apiRequest);
		final Long subModuleId = entity instanceof DynamicEntity ? ((DynamicEntity) entity).getSubModuleId() : null;
		// Parent chain and display names are added only for sub-modules; top-level modules keep
		// the superclass metadata as is.
		if (subModuleId != null) {
			final SDModuleDetail moduleDetail = CustomModuleUtil.getModuleDetails(subModuleId);
			final ArrayList<Long> parentModuleList = CustomModuleUtil.getParentModules(subModuleId);
			metaData.put("parents",
					getParentModuleHierarchy(getModuleEntity(), parentModuleList));
			metaData.put("display_name", moduleDetail.getDisplaySingularName());
			metaData.put("display_name_plural", moduleDetail.getDisplayPluralName());
			// Sub-form modules drop the title and description entries from the fields metadata.
			if(moduleDetail.getEntityType() != null && moduleDetail.getEntityType().equals("sub_form")){
				metaData.getJSONObject("fields").remove("title");
				metaData.getJSONObject("fields").remove("description");
			}
		}
		return metaData;
	}

	/**
	 * Nests the modules in list order, each under the previous one's "child" key. For [1, 2, 3]
	 * the result is {1, child: {2, child: {3}}}, and an empty list gives null.
	 */
	private JSONObject getParentModuleHierarchy(final Entity moduleEntity, final List<Long> parentModuleList) throws Exception {
		JSONObject parentModules = null;
		JSONObject currModule = null;
		for (final Long moduleId : parentModuleList) {
			if (parentModules == null) {
				parentModules = SDPAPIUtil.getRefEntityPartialData(moduleEntity, moduleId);
				currModule = parentModules;
				continue;
			}
			currModule.put("child", SDPAPIUtil.getRefEntityPartialData(moduleEntity, moduleId));
			currModule = currModule.getJSONObject("child");
		}
		return parentModules;
	}

	@Override
	protected Object getNameForReferEntity(Object value, Field field) throws Exception {
		// Only non-standalone attachment references get their name resolved by the superclass;
		// every other reference value is returned as given.
		if (field.getRefEntity().equals(Entity.getByName("attachment")) && !field.isStandaloneCRUD()) {
			return super.getNameForReferEntity(value, field);
		}
		return value;
	}

	public String getParentNameForGivenModule(final SDModuleDetail module) {
		return null;
	}

	public boolean fetchFieldsFromDB(final SDModuleDetail module) {
		return false;
	}

	/**
	 * Final, so subclasses always use the new user-defined-field flow.
	 */
	@Override
	protected final boolean isNewUDFFlow() {
		return true;
	}
	
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		// A GET on the "metadata" operation is answered here and never reaches the superclass
		// handler.
		if("metadata".equals(apiRequest.convenienceOperationName) &&  apiRequest.operation == EntityOperation.GET){
			JSONObject metadata = getMetaDataFor(apiRequest);
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiRequest.convenienceOperationName);
			er.setData(metadata);
			er.addMessages(new EntityMessages());
			return new APIResult(er);
		}
		return super.handleOperation(apiRequest);
	}

	protected JSONObject getMetaDataFor(APIRequest apiRequest) throws Exception{
    	JSONObject metadataJson			= new JSONObject();
		DynamicEntity dynamicEntity           = (DynamicEntity) entity;
    	Long moduleId					= dynamicEntity.getSubModuleId() != null ? dynamicEntity.getSubModuleId() : dynamicEntity.getModuleId();
		Entity moduleEntity 			= getModuleEntity();
		ArrayList<Long> parentModuleList = CustomModuleUtil.getParentModules(moduleId);

		// Fetches the module record through the regular GET API; if that call fails,
		// module_details is left out and the rest of the metadata is still built.
		APIRequest req = SDPAPIUtil.invokeGetAPI(moduleEntity.getName(), moduleId, moduleEntity.getPath() + "/" + moduleId, null, Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, null);
		if (SDPAPIUtil.isAPICallSuccessfull(req)) {
			final JSONObject obj = req.result.getResultJSON(EntityOperation.GET).getJSONObject(moduleEntity.getName());
			// Layouts and fields are stripped from the module record because the merged layout is
			// assembled separately below.
			obj.remove("layouts");
			obj.remove("fields");
			metadataJson.put("module_details", obj);
		}
		metadataJson.put("metainfo", getMetaInfoFor(apiRequest));
		// The hierarchy is built before moduleId is appended to parentModuleList, so the module
		// itself is not part of its own parent chain.
		metadataJson.put("hierarchy", getParentModuleHierarchy(moduleEntity, parentModuleList));
		
		JSONArray sections = new JSONArray();
		int sectionRow = 1;
		// After this append, layouts are taken from every parent in list order and then from the
		// module itself.
		parentModuleList.add(moduleId);
		for(Long parentId : parentModuleList){
			JSONObject parentLayout = CustomModuleUtil.getDefaultLayout(moduleEntity, parentId); // get default layout for parents and for own
			if(parentLayout != null && !parentLayout.isNull("sections")){
				for(Object section : parentLayout.getJSONArray("sections")){
					JSONObject secObj = (JSONObject)section;
					// Rows run on across all merged layouts. If a parent has two sections they get
					// rows 1 and 2, and the module's first section gets row 3; the fetched section
					// objects are changed in place.
					secObj.getJSONObject("position").put("row", sectionRow++); // merging layouts so row no should increase
					sections.put(secObj);
				}
			}
		}
		metadataJson.put("layout", new JSONObject().put("sections", sections));
		return metadataJson;
	}

	@Override
	public void validateRelationship(Entity parentEntity, Long parentEntityId, Field refField, Long[] childEntityIds,
			NavigationInfo navigationInfo) throws Exception {
		// Only fields whose names start with "assoc_" are checked; other relationships pass with
		// no validation, and the superclass check is not called.
		if(refField.getName().startsWith("assoc_")) {
			com.calvodex.sdpod.v3api.utils.AssociationUtil.getInstance().validateAssociationField(parentEntity, parentEntityId, refField, childEntityIds, navigationInfo);
		}	
	}
	
}
