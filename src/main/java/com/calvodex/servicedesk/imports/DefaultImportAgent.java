/*
 * Serves the import wizard for any module from its import settings and entity metadata. It gates
 * the wizard on licences and add roles, builds v3 request paths and lists the fields a column can
 * map to. It also turns a sheet row into an entity input, resolving reference cells to record ids
 * by searching the referred entity. getInputData remembers the entity it last built input for, so
 * an instance carries state; ImportUtil keeps one agent per module in the request's thread-local.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The agent of modules without one of their own: the module's settings (ImportUtil.getConfig)
 * and the entities' metadata decide everything.
 */
public class DefaultImportAgent extends ImportAgent {

	private static Logger logger = Logger.getLogger(DefaultImportAgent.class.getName());

	/**
	 * The module whose settings the lookups read, except where a method takes its own module
	 * argument.
	 */
	protected final String module;

	/**
	 * The entity whose row input getInputData built last.
	 */
	protected Entity entity;

	public DefaultImportAgent(String module) {
		this.module = module;
	}

	/**
	 * Every licence the module names must be enabled, then isAuthorizedToViewImportWizard decides.
	 */
	@Override
	public boolean isAllowedToViewImportWizard(String module, String parentEntity, Long parentEntityId) throws Exception {
		String[] licensesToCheck = ImportUtil.getLicensesToCheck(module);
		// A module with no licences listed (null) skips the loop and goes straight to the role
		// check.
		for (int i = 0; licensesToCheck != null && i < licensesToCheck.length; i++) {
			if (!ServiceDeskUtil.getInstance().isModuleEnabled(licensesToCheck[i])) {
				return false;
			}
		}
		return isAuthorizedToViewImportWizard(parentEntity, parentEntityId);
	}

	/**
	 * Allowed when the user may import at least one of the module's entities.
	 */
	public Boolean isAuthorizedToViewImportWizard(String parentEntity, Long parentEntityId) {
		try {
			// Any failure of the lookup is logged and treated as not allowed.
			return !ImportUtil.getInstance().userAllowedEntities(module).isEmpty();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Unexpected error occurred in import auth check", e);
			return false;
		}
	}

	@Override
	public String getUrlToUploadFile(String module) {
		return (String) ImportUtil.getConfig(module, "upload_to");
	}

	/**
	 * "<plural name>/<operation>", or under the parent record "<parent plural name>/<id>/<the
	 * parent's field referring to the entity>/<operation>"; an upload is "for=import".
	 */
	@Override
	public String getReqPathForConvenienceOperation(String entity, String parentEntity, Long parentEntityId, String convenienceOperationName) {
		// For example, if the entity's plural name is tasks, this gives tasks/import. Under
		// project record 5, whose field referring to tasks is named tasks, an upload gives
		// projects/5/tasks/upload?for=import.
		Entity target = Entity.getByName(entity);
		String path = target.getPluralName();
		if (parentEntity != null) {
			Entity parent = Entity.getByName(parentEntity);
			// The parent's path replaces the entity's own plural name, and the relationship field
			// is looked up from the parent's side.
			path = parent.getPluralName() + "/" + parentEntityId + "/" + EntityFields.getRelationshipField(parent, target).getName();
		}
		path = path + "/" + convenienceOperationName;
		return "upload".equals(convenienceOperationName) ? path + "?for=import" : path;
	}

	@Override
	public String getModuleDisplayName(SDResourceBundle bnd) {
		return bnd.getString((String) ImportUtil.getConfig(module, "display_name"));
	}

	@Override
	public String getMappingUrl() {
		return "/import/MapFields.jsp";
	}

	/**
	 * Each field the client may write, and the id (a row with an id updates that record); the
	 * field that links the record to the parent record is set by the import, not mapped.
	 */
	@Override
	public JSONObject getFields(String entityName, String parentEntity, Long parentEntityId) {
		Entity target = Entity.getByName(entityName);
		Field parentField = getParentField(target, parentEntity);
		JSONObject fields = new JSONObject();
		for (Field field : target.getFields()) {
			// Skipped fields are the parent link, fields without a column, collections, UDF
			// holders, auto-filled fields, and read-only fields other than the identifier. The
			// identifier is kept so that a row can name the record to update.
			if (field == parentField || field.getColumnName() == null || field.isCollection() || field.isUDFHolder() || field.getAuto() != null || (field.isReadOnly() && !field.isIdentifier())) {
				continue;
			}
			JSONObject fieldConfig = new JSONObject();
			fieldConfig.put("display_name", SDPAPIUtil.getI18NString(field.getDisplayValue()));
			fieldConfig.put("type", field.getType());
			fieldConfig.put("mandatory", field.isMandatory());
			fields.put(field.getName(), fieldConfig);
		}
		return fields;
	}

	private static Field getParentField(Entity target, String parentEntity) {
		return parentEntity == null ? null : EntityFields.getRelationshipField(target, Entity.getByName(parentEntity));
	}

	@Override
	public ArrayList<String> getEntitiesToImportWith(ArrayList<String> entityList, String entityName, String module) throws Exception {
		return entityList;
	}

	/**
	 * Each mapped field of the entity gets its cell (blank cells are left out); a reference field's
	 * cell names the referred record by its unique field (getReferEntityUniqueFieldMap, else
	 * "name"), and one naming no record is refused with 4001. Under a parent record, the record is
	 * linked to it.
	 */
	@Override
	public JSONObject getInputData(String parentEntityName, Long parentEntityId, Entity entity, Properties mappings, Vector headers, Vector rowData, String reqPath) throws Exception {
		this.entity = entity;
		JSONObject input = new JSONObject();
		// Mappings map a field name to the header of its column. Unknown field names, and blank or
		// unmatched cells, are passed over and never reach the input.
		for (String fieldName : mappings.stringPropertyNames()) {
			Field field = entity.getFieldByName(fieldName);
			String value = ImportUtil.getInstance().getCellValueFromRow(headers, mappings.getProperty(fieldName), rowData);
			if (field == null || value == null) {
				continue;
			}
			if (field.getRefEntity() == null) {
				input.put(fieldName, value);
				continue;
			}
			// For example, a cell "Hardware" in a reference field whose entity has no unique-field
			// setting searches for name = Hardware. The input then gets
			// {"name":"Hardware","id":<found id>}.
			Object uniqueFieldName = getReferEntityUniqueFieldMap().get(field.getRefEntityName());
			JSONObject refJSON = new JSONObject().put(uniqueFieldName == null ? "name" : (String) uniqueFieldName, value);
			Long refId = getRefEntityId(field.getRefEntity(), field, null, refJSON);
			if (refId == null) {
				// The 4001 error, carrying the field name, stops the whole row.
				throw new SDPAPIException(4001, fieldName);
			}
			input.put(fieldName, refJSON.put("id", refId));
		}
		// The parent link is put last, so it overrides any value mapped to the same field name.
		Field parentField = getParentField(entity, parentEntityName);
		if (parentField != null) {
			input.put(parentField.getName(), new JSONObject().put("id", parentEntityId));
		}
		return input;
	}

	/**
	 * The field that names each referred entity's records in a sheet, by entity name: the
	 * module's "refer_entity_unique_fields" setting.
	 */
	protected Map getReferEntityUniqueFieldMap() {
		JSONObject uniqueFields = (JSONObject) ImportUtil.getConfig(module, "refer_entity_unique_fields");
		// An absent setting gives an empty map, so every reference is then matched by its name
		// field.
		return uniqueFields == null ? new HashMap<String, Object>() : uniqueFields.toMap();
	}

	/**
	 * The id of the refEntity record whose fields have the values of refJSON (and that the extra
	 * rule matches, when given); null when there is none.
	 */
	protected Long getRefEntityId(Entity refEntity, Field refField, JSONObject additionalRule, JSONObject refJSON) throws Exception {
		JSONObject search = null;
		// Each key of refJSON adds one equality criterion, and all are joined with AND. For
		// example, {"name":"X","site":"Y"} becomes name = X AND site = Y.
		for (String key : refJSON.keySet()) {
			JSONObject criteria = RuleParser.getCriteriaObject(key, refJSON.get(key), QueryConstants.EQUAL);
			search = search == null ? criteria : RuleParser.combine(search, criteria, "AND");
		}
		if (additionalRule != null) {
			search = search == null ? additionalRule : RuleParser.combine(search, additionalRule, "AND");
		}
		// When there is nothing to match (an empty refJSON and no extra rule), the method returns
		// null without searching, which getInputData reports as 4001.
		if (search == null) {
			return null;
		}
		Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(search)).build();
		// The referred entity's handler must be a DefaultEntityHandler for the cast to hold. A
		// search matching no record gives null.
		EntityBeanObject found = ((DefaultEntityHandler) refEntity.getHandlerInstance()).searchAndGet(rule);
		return found == null ? null : found.getId();
	}

	/**
	 * The record with the row's name.
	 */
	@Override
	public JSONObject getRuleToSearchEntity(Entity entity, JSONObject inputJSON) {
		// Returns null when the entity has no name field or the row gave no name (blank cells are
		// never put), so such inputs yield no search rule.
		if (entity.getFieldByName("name") == null || inputJSON.optString("name", null) == null) {
			return null;
		}
		return RuleParser.getCriteriaObject("name", inputJSON.getString("name"), QueryConstants.EQUAL);
	}
}
