/*
 * Defines the contract each module's import agent fulfils for the wizard: access checks, upload
 * and operation paths, the mappable fields, and building and matching the input of each
 * spreadsheet row. ImportUtil creates subclasses by reflection through a public constructor taking
 * the module name, so every implementation needs one.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONObject;

/**
 * What the import wizard asks of a module: who may use it, where files are uploaded and records
 * imported, which fields columns map to, and how one row becomes the input of each entity's record.
 * ImportUtil.getModuleInstance gives the module's agent.
 */
public abstract class ImportAgent {

	/**
	 * The input the client sent with the request (its input_data: mappings, the switches of the
	 * import).
	 */
	protected JSONObject inputFromClient;

	/**
	 * Returns true when the user may open the wizard for the module, optionally under a parent
	 * record. DefaultImportAgent requires the module's licences and at least one entity the user
	 * may add records to.
	 */
	public abstract boolean isAllowedToViewImportWizard(String module, String parentEntity, Long parentEntityId) throws Exception;

	/**
	 * The entity name of the upload path; uploads are checked for "<name>_import".
	 */
	public abstract String getUrlToUploadFile(String module);

	/**
	 * The v3 path (no /api/v3) of a convenience operation ("upload", "import") on the entity's
	 * records, under the parent record when one is given.
	 */
	public abstract String getReqPathForConvenienceOperation(String entity, String parentEntity, Long parentEntityId, String convenienceOperationName);

	/**
	 * The module's name as shown to the user, resolved through the given bundle.
	 */
	public abstract String getModuleDisplayName(SDResourceBundle bnd);

	/**
	 * The page where the columns are mapped to fields.
	 */
	public abstract String getMappingUrl();

	/**
	 * The fields a column can be mapped to: {field name: {display_name, type, mandatory}}.
	 */
	public abstract JSONObject getFields(String entityName, String parentEntity, Long parentEntityId);

	/**
	 * The entities whose records each row gives, in the order they are written; entityList holds
	 * the entity chosen.
	 */
	public abstract ArrayList<String> getEntitiesToImportWith(ArrayList<String> entityList, String entityName, String module) throws Exception;

	/**
	 * The input of one row for a record of the entity; mappings gives each field's column.
	 */
	public abstract JSONObject getInputData(String parentEntityName, Long parentEntityId, Entity entity, Properties mappings, Vector headers, Vector rowData, String reqPath) throws Exception;

	/**
	 * The search rule (RuleParser form) that finds the record a row's input stands for; null when
	 * the input cannot name one.
	 */
	public abstract JSONObject getRuleToSearchEntity(Entity entity, JSONObject inputJSON);
}
