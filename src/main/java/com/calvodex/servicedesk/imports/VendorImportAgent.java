/*
 * Extends the default vendor import so that a row can also bring in products or vendor services
 * and link them to the vendor. getEntitiesToImportWith adds those entities according to two check
 * boxes from the client, and both cannot be set at once. For the two association entities,
 * getInputData resolves each linked side from the row's mapped cells. getRuleToSearchEntity finds
 * an existing association by matching both names. ASSOCIATEDENTITIESMAP ties each association
 * entity to the entities it joins and drives those lookups.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.ds.query.QueryConstants;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.RuleParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONObject;

public class VendorImportAgent extends DefaultImportAgent{
    /**
     * Keyed by association entity name, and the list order is the order in which getInputData
     * resolves each side. It is filled once in the static block and only read after that.
     */
    private static final HashMap<String,ArrayList<String>> ASSOCIATEDENTITIESMAP = new HashMap<String,ArrayList<String>>();    
    static{
		ArrayList<String> productVendorAssociation = new ArrayList<String>();
    	productVendorAssociation.add("vendor");    //No I18N
    	productVendorAssociation.add("product"); //No I18N
    	ASSOCIATEDENTITIESMAP.put("product_vendor_association",productVendorAssociation);
		
    	ArrayList<String> vendorServiceAssociation = new ArrayList<String>();
    	vendorServiceAssociation.add("vendor");    //No I18N
    	vendorServiceAssociation.add("vendor_service"); //No I18N
    	ASSOCIATEDENTITIESMAP.put("vendor_service_association",vendorServiceAssociation);
	}
	public VendorImportAgent(String module) {
		super(module);
	}
	
	@Override
	public JSONObject getRuleToSearchEntity(Entity entity, JSONObject inputJSON) {
		// An association is matched on the names of both linked records, joined by AND.
		if(entity.getName().equals("product_vendor_association")) {
			//vendor.name = vendorName AND product.name = productName
			JSONObject search = RuleParser.getCriteriaObject("vendor.name", inputJSON.optJSONObject("vendor").optString("name"), QueryConstants.EQUAL); //No I18N
			// " AND ".trim() passes "AND" as the operator that joins the second criterion to the
			// first.
			RuleParser.combine(search, RuleParser.getCriteriaObject("product.name", inputJSON.optJSONObject("product").optString("name"), QueryConstants.EQUAL), " AND ".trim());
			return search;
		}
		else if(entity.getName().equals("vendor_service_association")) {
			//vendor.name = vendorName AND vendor_service.name = vendorServiceName
			JSONObject search = RuleParser.getCriteriaObject("vendor.name", inputJSON.optJSONObject("vendor").optString("name"), QueryConstants.EQUAL); //No I18N
			RuleParser.combine(search, RuleParser.getCriteriaObject("vendor_service.name", inputJSON.optJSONObject("vendor_service").optString("name"), QueryConstants.EQUAL), " AND ".trim());
			return search;
		}
		else {
			return super.getRuleToSearchEntity(entity, inputJSON);
		}
	}
        
	@Override
	public ArrayList<String> getEntitiesToImportWith(ArrayList<String> entityList, String entityName, String module) throws Exception
	{
		// Asking for both products and services is refused with error 4007. getBoolean throws if
		// either flag is missing from inputFromClient.
		if(inputFromClient.getBoolean("checkBoxProduct") && inputFromClient.getBoolean("checkBoxService")){
			throw new SDPAPIException(4007);
		}
		if(inputFromClient.getBoolean("checkBoxProduct") )
   		{
			// Each choice adds the linked entity followed by its association entity. entityList is
			// changed in place and also returned.
			entityList.add("product"); //No I18N
   			entityList.add("product_vendor_association"); //No I18N
   		}
   		if(inputFromClient.getBoolean("checkBoxService"))
   		{
   			entityList.add("vendor_service"); //No I18N
   			entityList.add("vendor_service_association"); //No I18N
   		}
   		return entityList;
	}
	
	@Override
	public String getMappingUrl() {
		// Vendor imports use their own mapping page in place of the base one.
		return "/import/VendorMapFields.jsp";   //No I18N
	}
	
	@Override
    public JSONObject getInputData(String parentEntityName, Long parentEntityId, Entity entity, Properties mappings, Vector headers, Vector rowData,String reqPath) throws Exception
    {
        JSONObject input_data = super.getInputData(parentEntityName, parentEntityId, entity, mappings, headers, rowData,reqPath);
        // Only the two association entities get extra data, and any other entity returns the base
        // input unchanged.
        List<String> associatedEntitiesList = ASSOCIATEDENTITIESMAP.get(entity.getName());
        if(associatedEntitiesList != null){
            for(int i = 0 ; i < associatedEntitiesList.size() ; i++){
            	String associatedEntity = associatedEntitiesList.get(i);
            	appendAssociatedEntityInputData(headers, rowData, associatedEntity, input_data);
            }
        }        
        return input_data;
    }
    /**
     * Reads the cell mapped to the associated entity's unique field, which defaults to "name". It
     * resolves that value to an id through the matching reference field of this.entity and stores
     * {uniqueField: value, id: ...} under that reference field's name.
     */
    protected JSONObject appendAssociatedEntityInputData(Vector headers, Vector rowData, String entityName, JSONObject inputData) throws Exception 
    {    	
    	String uniqueFieldName = "name";
    	if(getReferEntityUniqueFieldMap().get(entityName) != null) {
    		uniqueFieldName = (String) getReferEntityUniqueFieldMap().get(entityName);
    	}
    	JSONObject  associatedEntityMapping  = inputFromClient.optJSONObject("mappings").optJSONObject(entityName);
       	// When the client sent no mapping for this entity, inputData is returned untouched.
       	if (associatedEntityMapping != null)
       	{
    		String columnName = associatedEntityMapping.optString(uniqueFieldName);
    		String entityFieldValueFromMapping = ImportUtil.getInstance().getCellValueFromRow(headers,columnName, rowData);
    		JSONObject jsonObj = new JSONObject();
    		Long entityId = null;
    		jsonObj.put(uniqueFieldName,entityFieldValueFromMapping);
    		List<Field> refEntityFields = EntityFields.getRefEntityFields(this.entity);
    		String referFieldName = ""; //No I18N
    		for(Field refField : refEntityFields)
    		{    			
    			// The first reference field that points at entityName is used. If no field does,
    			// entityId stays null.
    			if(refField.getRefEntityName().equals(entityName))
    			{
    				entityId = getRefEntityId(Entity.getByName(entityName), refField, null, jsonObj);    				
    				referFieldName = refField.getName();
    				break;
    			}
    		}
    		// A name that does not resolve adds nothing, so that side is absent from the input and
    		// no id-less object is stored.
    		if(entityId != null)
    		{
    			jsonObj.put("id", entityId); //No I18N
        		inputData.put(referFieldName, jsonObj);
    		}
    					
    	}
    	return inputData;
    }
}
