/*
 * Imports the options of one selectable additional field, where parentEntityId is the id of that
 * field. Every public method gets the field bean through getUdfField, which reuses a bean held in
 * the API thread-local under "udf_field_<id>" and otherwise loads it. getFields and getInputData
 * both read the field's "options_additional_attribute_config". getFields turns each configured
 * attribute into a mappable column, and getInputData reads the mapped cells of a row back into an
 * "additional_attributes" object. isAllowedToViewImportWizard checks the field type and the module
 * licences before it runs the role check, and getReqPathForConvenienceOperation builds paths under
 * the field's options.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldConstants;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;

import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class UDFOptionImportAgent extends DefaultImportAgent {
	public UDFOptionImportAgent(String module) {
		super(module);
	}

	/**
	 * Instance logger used by getUdfField and by the role check to record a failure before it is
	 * rethrown or turned into false.
	 */
	protected Logger logger = Logger.getLogger(UDFOptionImportAgent.class.getName());
	
	/**
	 * A field already cached in the API thread-local under "udf_field_<id>" is reused. Otherwise
	 * it is loaded. Errors are logged and rethrown; a field that is not found is SDPAPIException
	 * 4001.
	 */
	private EntityBeanObject getUdfField(String entityName, long udfId) throws Exception {
		EntityBeanObject udfField = null;
		try {
			// A bean found in the thread-local is returned as it is, without the emptiness check
			// that a freshly loaded bean gets.
			udfField = (EntityBeanObject)APIContext.getThreadLocal().get("udf_field_"+udfId);
			if (udfField == null) {
				udfField = EntityBeanUtil.getTempObject(Entity.getByName(entityName), Long.valueOf(udfId));
				// A null or empty result becomes error 4001, so callers never receive an empty
				// bean. The catch below logs that error and rethrows it unchanged.
				if( udfField == null || udfField.isEmpty()) throw new SDPAPIException(4001);
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"Exception",e);
			throw e;
		}
		return udfField;
	}
	@Override
	public JSONObject getInputData(String parentEntityName, Long parentEntityId, Entity entity, Properties mappings, Vector headers, Vector rowData, String reqPath) throws Exception {
	
		JSONObject input_data = super.getInputData(parentEntityName,parentEntityId,entity, mappings, headers, rowData,reqPath);
		// This runs once per row, and the thread-local lookup lets a field that is already held
		// there skip the load.
		EntityBeanObject udfField = getUdfField(parentEntityName,parentEntityId);
		Entity parentEntity = Entity.getByName(parentEntityName);
		
		// When the row carries an option id, that id is passed as a one-element array to the
		// parent handler's validateRelationship, together with the udf_field "options" relation.
		if( !input_data.isNull("id")) { //No I18N
			((AbstractEntityHandler) parentEntity.getHandlerInstance()).validateRelationship(parentEntity,parentEntityId,EntityFields.getFieldByName(Entity.getByName("udf_field"),"options"),new Long[]{input_data.getLong("id")},null);
		}
		
		JSONObject additional_attribute = udfField.optJSONObject("options_additional_attribute_config");
		if( additional_attribute != null && !additional_attribute.isEmpty() ) {
			JSONObject additional_attributes = new JSONObject();
			// An attribute is written only when it is configured on the field and also present in
			// mappings. A configured attribute with no mapping is left out, while a mapped one
			// whose cell is null becomes an explicit JSON null.
			for (Object keyObj : additional_attribute.keySet()) {
				String keyStr = (String)keyObj;
				if (mappings.containsKey(keyStr)) {
					String importedFieldName = mappings.getProperty(keyStr);
					String cellValue = ImportUtil.getInstance().getCellValueFromRow(headers,importedFieldName, rowData);
					if(cellValue == null ){ additional_attributes.put(keyStr,JSONObject.NULL); }//intended null
					else{ additional_attributes.put(keyStr,cellValue); }
				}
			}
			// The object is added even when no attribute was mapped. For example, config {color}
			// with no mapping for color gives "additional_attributes": {}.
			input_data.put("additional_attributes",additional_attributes);	/*No Need to NLS*/
		}
		
		return input_data;
	}
	@Override
	public JSONObject getFields(String entityName, String parentEntity, Long parentEntityId) {
		JSONObject fields = super.getFields(entityName,parentEntity, parentEntityId);
		JSONObject name = fields.getJSONObject("name"); /*No Need to NLS*/
		// The option name is set to mandatory, whatever the base definition says.
		name.put("mandatory",true);											/*No Need to NLS*/
		
		EntityBeanObject udfField;
		try {
			udfField = getUdfField(parentEntity,parentEntityId);
		} catch (Exception e) {
			// getFields declares no checked exception, so a failed lookup, such as error 4001,
			// surfaces as IllegalStateException.
			throw new IllegalStateException(e);
		}
		JSONObject additionalAttributes = udfField.optJSONObject("options_additional_attribute_config");
		if( additionalAttributes != null && !additionalAttributes.isEmpty() ) {
			for (Object keyObj : additionalAttributes.keySet()) {
				String key = (String)keyObj;
				JSONObject fieldConfig = new JSONObject();
				fieldConfig.put("display_name",key);						/*No Need to NLS*/
				// Each config entry must be an object with a "type" string, or getString throws. A
				// missing "mandatory" defaults to false through optBoolean.
				fieldConfig.put("type",additionalAttributes.getJSONObject(key).getString("type")); /*No Need to NLS*/
				fieldConfig.put("mandatory",additionalAttributes.getJSONObject(key).optBoolean("mandatory")); /*No Need to NLS*/
				fields.put(key,fieldConfig);
			}
			// The generic additional_attributes column is replaced by one column per attribute.
			// For example, config {size:{type:...}} yields a field "size" whose display_name is
			// "size".
			fields.remove("additional_attributes"); /*No Need to NLS*/
		}
		
		return fields;
	}
	
	@Override
	public boolean isAllowedToViewImportWizard(String module, String parentEntity, Long parentEntityId) throws Exception {
		EntityBeanObject udfField = getUdfField(parentEntity,parentEntityId);
		String udfModule = udfField.optJSONObject("category").optString("name");	/*No Need to NLS*/
		
		// A field type outside SELECTABLE_FIELD_TYPES hides the wizard before any licence or role
		// is checked.
		if(!AdditionalFieldConstants.SELECTABLE_FIELD_TYPES.contains(udfField.optString("field_type"))){	/*No Need to NLS*/
			return false;			
		}
		
		// Every licence returned for the field's category module must be enabled. A null array
		// skips the licence check.
		String licensesToCheck[] = ImportUtil.getLicensesToCheck(udfModule);
		if(licensesToCheck!=null)
		{
		for (int i=0; i<licensesToCheck.length; i++)
		{
			if(!ServiceDeskUtil.getInstance().isModuleEnabled(licensesToCheck[i]))
			{
				return false;
			}
		}
		}
		return isAuthorizedToViewImportWizard(parentEntity, parentEntityId);
	}
	
	@Override
	public Boolean isAuthorizedToViewImportWizard(String parentEntity, Long parentEntityId) {
		// Access is granted only when the user holds at least one role configured for the field's
		// category. No configured roles, or any exception during the check, gives false.
		boolean isAuthenticated = false;
		try{
			EntityBeanObject udfField = getUdfField(parentEntity, parentEntityId);
			String category = udfField.getJSONObject("category").getString("name");	/*No Need to NLS*/
			JSONArray definedRoles = (JSONArray) AdditionalFieldUtil.getConfig(category,"roles");	/*No Need to NLS*/
			if(definedRoles != null){
				for(int i=0; i < definedRoles.length(); i++){
					String role =  definedRoles.getString(i);
					if(ServiceDeskUtil.getInstance().isUserContainsRole(role)){
						isAuthenticated = true; break;
					}
				}
			}
		}catch(Exception e){
			logger.log(Level.SEVERE,"Unexpected error occurred in import auth check",e);
			return false;
		}
		return isAuthenticated;
	}

	@Override
	public String getReqPathForConvenienceOperation(String entity,String parentEntity, Long parentEntityId,String convenienceOperationName) {
		// With a parent given, the paths point at that field's options. For example, upload on
		// field 12 gives "<plural>/12/options/upload?for=import", and any other operation name is
		// appended after "/options/".
		if( parentEntity == null ) {
			return super.getReqPathForConvenienceOperation(entity, parentEntity,parentEntityId, convenienceOperationName);
		}
		if ("upload".equals(convenienceOperationName)) { /*No Need to NLS*/
			return Entity.getByName(parentEntity).getPluralName()+"/"+parentEntityId+"/options/upload?for=import";	
		}
		return Entity.getByName(parentEntity).getPluralName()+"/"+parentEntityId+"/options/"+convenienceOperationName;	/*No Need to NLS*/
	}
}
