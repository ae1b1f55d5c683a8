/*
 * Runs a spreadsheet import as one request. importRecords checks the input and the caller's
 * access, then reads the uploaded sheet. For each data row it calls importRecord once per entity
 * in the agent's list, counting adds and updates per entity and collecting messages per row.
 * importRecord builds the record input through the agent and chooses add or update by id or by a
 * search rule. writeResults then writes the sheet back with a status column and a message column.
 * The shared instance has no fields, so each request's state lives only in locals.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The v3 convenience operation "import" (<entity path>/import): the rows of an uploaded sheet
 * become records of the entity, and of the entities the module's agent imports with it, through
 * the v3 pipeline.
 */
public class SheetImport {

	/**
	 * Created by the first getInstance call; the class lock keeps concurrent first calls from
	 * making two objects.
	 */
	private static SheetImport sheetImport = null;

	public static synchronized SheetImport getInstance() {
		if (sheetImport == null) {
			sheetImport = new SheetImport();
		}
		return sheetImport;
	}

	/**
	 * input_data: import_module, attachment_id (uploaded for "<upload_to>_import"), file_format
	 * (ImportUtil.FileType), sheet_no (zero-based), mappings {entity: {field: column header}},
	 * import_action ("update": a row naming an existing record updates it; otherwise such a row
	 * fails with 4008), parentEntity and parentEntityId when the request path has no parent.
	 * Every mandatory field of the entity must be mapped (4012). A row with an id updates that
	 * record. Each row's outcome goes to Results.xls (ImportResults/<portal>/<module>/<time>/ in
	 * the server home) and the totals to the response and an ImportHistory row.
	 */
	public APIResult importRecords(APIRequest apiRequest) throws Exception {
		JSONObject input = apiRequest.inputData.getInputJSON();
		// Both keys are checked before anything else, so a request without them fails with 4012
		// before any access check or file read.
		if (input == null || !input.has("import_module") || !input.has("attachment_id")) {
			throw new SDPAPIException(4012, "input_data");
		}
		String module = input.getString("import_module");
		Entity mainEntity = apiRequest.entity;
		String parentEntity = input.optString("parentEntity", null);
		Long parentEntityId = input.has("parentEntityId") ? input.getLong("parentEntityId") : null;
		// A parent taken from the request path replaces any parentEntity and parentEntityId given
		// in input_data.
		if (apiRequest.navigationInfo != null) {
			parentEntity = apiRequest.navigationInfo.getParentEntity().getName();
			parentEntityId = apiRequest.navigationInfo.getParentEntityId();
		}
		ImportAgent agent = ImportUtil.getModuleInstance(module);
		agent.inputFromClient = input;
		// The caller needs all three: the entity must be among the module's allowed entities, the
		// import wizard must be viewable for this parent, and the attachment must be reachable
		// under the upload URL plus "_import". Failing any one gives 4002.
		if (!ImportUtil.getInstance().userAllowedEntities(module).containsKey(mainEntity.getName()) || !agent.isAllowedToViewImportWizard(module, parentEntity, parentEntityId)
				|| !ImportUtil.getInstance().hasAccessToAttachment(new String[] { input.getString("attachment_id") }, agent.getUrlToUploadFile(module) + "_import")) {
			throw new SDPAPIException(4002);
		}
		JSONObject mappings = input.optJSONObject("mappings") == null ? new JSONObject() : input.getJSONObject("mappings");
		JSONObject fields = agent.getFields(mainEntity.getName(), parentEntity, parentEntityId);
		for (String fieldName : fields.keySet()) {
			// Only the main entity's mandatory fields are checked here; entities imported with it
			// are checked record by record in importRecord.
			if (fields.getJSONObject(fieldName).optBoolean("mandatory") && (mappings.optJSONObject(mainEntity.getName()) == null || !mappings.getJSONObject(mainEntity.getName()).has(fieldName))) {
				throw new SDPAPIException(4012, fieldName);
			}
		}
		ArrayList<String> entityList = new ArrayList<String>();
		entityList.add(mainEntity.getName());
		// The list starts with the main entity, and the agent's returned order is the order in
		// which each row's entities are imported, which matters for the skipped-reference cascade
		// in importRecord.
		entityList = agent.getEntitiesToImportWith(entityList, mainEntity.getName(), module);

		File file = AttachmentAPIUtil.getInstance().getUploadedTmpFile(input.getLong("attachment_id"), apiRequest.userId);
		List<Vector<String>> rows;
		try {
			// A missing file_format becomes an empty string, so valueOf throws; that, a
			// non-numeric sheet_no, or a read failure all surface as INVALID_FILE.
			rows = ImportUtil.getInstance().readSheet(file, ImportUtil.FileType.valueOf(input.optString("file_format")), Integer.parseInt(input.optString("sheet_no", "0")));
		} catch (Exception e) {
			throw new SDPAPIException(APICodes.CodeEnum.INVALID_FILE.getCode(), "attachment_id");
		} finally {
			// The temporary upload folder is emptied whether the read succeeded or not; only the
			// file's name is used after this point.
			AttachmentAPIUtil.getInstance().deleteDirectoryContents(file.getParentFile());
		}
		Vector<String> headers = rows.get(0);
		// Only the exact text "update" turns updating on; any other value or no value means a
		// found record fails the row.
		boolean update = "update".equals(input.optString("import_action"));
		JSONObject added = new JSONObject();
		JSONObject updated = new JSONObject();
		int failures = 0;
		List<String[]> outcomes = new ArrayList<String[]>();
		// Row 0 is the header row, so data starts at index 1.
		for (int r = 1; r < rows.size(); r++) {
			List<String> messages = new ArrayList<String>();
			// Shared by all entities of this row, so an entity that gave no record makes later
			// entities that refer to it give none as well.
			Set<String> skipped = new HashSet<String>();
			for (String entityName : entityList) {
				Entity entity = Entity.getByName(entityName);
				// True only when getByName returns the very object the request carries.
				boolean isMain = entity == mainEntity;
				// The main entity keeps the request's own path, which can include a parent; other
				// entities use their top-level plural path.
				String path = isMain ? SDPAPIUtil.constructPath(apiRequest.navigationInfo, mainEntity, null, null, null, false) : "/" + entity.getPluralName();
				Properties entityMappings = new Properties();
				JSONObject entityMapping = mappings.optJSONObject(entityName);
				for (String fieldName : entityMapping == null ? new HashSet<String>() : entityMapping.keySet()) {
					entityMappings.setProperty(fieldName, entityMapping.getString(fieldName));
				}
				try {
					String outcome = importRecord(agent, entity, entityMappings, headers, rows.get(r), isMain ? parentEntity : null, isMain ? parentEntityId : null, path, update, skipped, apiRequest.userId);
					if (outcome != null) {
						// Any non-null outcome other than "added" counts as an update.
						JSONObject counts = "added".equals(outcome) ? added : updated;
						counts.put(entityName, counts.optInt(entityName) + 1);
					} else if (isMain) {
						messages.add(entityName + ": no value in the mapped columns");
					}
				} catch (SDPAPIException e) {
					messages.add(entityName + ": " + e.getMessage() + (e.getFields() == null ? "" : " " + e.getFields()));
				} catch (JSONException e) {
					messages.add(entityName + ": " + e.getMessage());
				}
			}
			// A row counts as one failure however many of its entities failed.
			failures += messages.isEmpty() ? 0 : 1;
			outcomes.add(new String[] { messages.isEmpty() ? "Success" : "Failed", String.join("; ", messages) });
		}
		String resultsPath = writeResults(module, headers, rows, outcomes);
		JSONObject result = new JSONObject();
		result.put("total_records", rows.size() - 1);
		// Example: 11 sheet rows with 3 failed rows give total_records 10 and success_count 7.
		result.put("success_count", rows.size() - 1 - failures);
		result.put("failure_count", failures);
		result.put("added", added);
		result.put("updated", updated);
		result.put("results_path", resultsPath);
		ImportUtil.getInstance().addImportHistory(mainEntity.getName(), file.getName(), new JSONObject().put("status", "completed").put("message", result), parentEntity, parentEntityId);
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("result", false);
		er.setData(result);
		er.addMessages(new EntityMessages());
		return new APIResult(er);
	}

	/**
	 * Adds or updates the entity's record of one row; "added", "updated", or null when the row
	 * gives no record of it (nothing mapped has a value, or it refers to an entity the row gave no
	 * record of). A new record needs every mandatory field (4012).
	 */
	private String importRecord(ImportAgent agent, Entity entity, Properties mappings, Vector<String> headers, Vector<String> rowData, String parentEntity, Long parentEntityId, String path, boolean update, Set<String> skipped, Long userId) throws Exception {
		// Set only for the main entity, because the caller passes a null parent for the others.
		Field parentField = parentEntity == null ? null : EntityFields.getRelationshipField(entity, Entity.getByName(parentEntity));
		// If any entity this one refers to was skipped earlier in the same row, this one is
		// skipped too. It is added to the set so its own dependents follow.
		for (Field refField : EntityFields.getRefEntityFields(entity)) {
			if (skipped.contains(refField.getRefEntityName())) {
				skipped.add(entity.getName());
				return null;
			}
		}
		JSONObject recordInput = agent.getInputData(parentEntity, parentEntityId, entity, mappings, headers, rowData, path);
		// The record is empty when it holds nothing, or only the parent link. For example, with a
		// parent field present, a length of 1 means the row gave no values of its own.
		if (recordInput.length() == (parentField != null && recordInput.has(parentField.getName()) ? 1 : 0)) {
			skipped.add(entity.getName());
			return null;
		}
		Long id = recordInput.isNull("id") ? null : recordInput.getLong("id");
		// The id chooses between add and update and is not sent as a field value.
		recordInput.remove("id");
		if (id == null) {
			for (Field field : entity.getFields()) {
				// isNull is true for an absent key as well as for JSON null, so a mandatory field
				// without a default must come from the row.
				if (field.isMandatory() && field.getDefaultValue() == null && recordInput.isNull(field.getName())) {
					throw new SDPAPIException(4012, field.getName());
				}
			}
			// A record without an id may still match an existing one. The agent's rule finds it,
			// and under a parent the match is ANDed with the parent id so other parents' records
			// are not hit.
			JSONObject search = agent.getRuleToSearchEntity(entity, recordInput);
			if (search != null) {
				if (parentField != null) {
					RuleParser.combine(search, RuleParser.getCriteriaObject(parentField.getName(), parentEntityId, QueryConstants.EQUAL), "AND");
				}
				EntityBeanObject found = ((DefaultEntityHandler) entity.getHandlerInstance()).searchAndGet(new Rule.Builder().withExpression(RuleParser.fromJSONObject(search)).build());
				id = found == null ? null : found.getId();
				// A match without update mode fails the row with 4008; with update mode the found
				// id falls through to the update call below.
				if (id != null && !update) {
					throw new SDPAPIException(4008, entity.getName());
				}
			}
		}
		if (id == null) {
			SDPAPIUtil.invokeAddAPI(entity.getName(), path, recordInput, userId, true, false, true, false, null, true);
			return "added";
		}
		SDPAPIUtil.invokeUpdateAPI(entity.getName(), id, path, recordInput, userId, true, false, true, false, null, true, false);
		return "updated";
	}

	/**
	 * Results.xls: the sheet's rows with each row's status and messages; returns its folder name.
	 */
	private String writeResults(String module, Vector<String> headers, List<Vector<String>> rows, List<String[]> outcomes) throws Exception {
		Long helpdesk = MDHThreadLocal.getHelpdesk();
		// A null or -1 helpdesk writes under "esm_dir" instead of a numbered folder.
		String instance = helpdesk != null && helpdesk != -1 ? helpdesk.toString() : "esm_dir";
		File moduleDir = new File(SDDataManager.getInstance().getRootDir() + "ImportResults" + File.separator + instance + File.separator + SecurityUtil.getInstance().removeDirectoryTraversalChars(module));
		// The folder is named by the current time in milliseconds, raised by one until unused. For
		// example, a second import in the same millisecond gets time plus 1.
		long folder = System.currentTimeMillis();
		while (new File(moduleDir, String.valueOf(folder)).exists()) {
			folder++;
		}
		File resultsDir = new File(moduleDir, String.valueOf(folder));
		resultsDir.mkdirs();
		try (Workbook workbook = new HSSFWorkbook(); OutputStream out = new FileOutputStream(new File(resultsDir, "Results.xls"))) {
			Sheet sheet = workbook.createSheet("Results");
			for (int r = 0; r < rows.size(); r++) {
				Row row = sheet.createRow(r);
				Vector<String> values = rows.get(r);
				// The column count comes from the header row, so each row is written with as many
				// cells as there are headers.
				for (int c = 0; c < headers.size(); c++) {
					row.createCell(c).setCellValue(values.get(c));
				}
				// Two columns follow the sheet's own: row 0 gets the titles, and data row r gets
				// outcomes[r - 1], since outcomes has no entry for the header row.
				row.createCell(headers.size()).setCellValue(r == 0 ? "Status" : outcomes.get(r - 1)[0]);
				row.createCell(headers.size() + 1).setCellValue(r == 0 ? "Message" : outcomes.get(r - 1)[1]);
			}
			workbook.write(out);
		}
		// Only the timestamp folder name is returned, not the full path.
		return resultsDir.getName();
	}
}
