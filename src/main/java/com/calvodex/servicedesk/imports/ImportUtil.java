/*
 * Centralises the import wizard's shared services. The settings file is read once into a static
 * JSONObject and kept for the life of the class, and any missing sample workbooks are written on
 * that first read. Module agents are built by reflection and cached per request in MDHThreadLocal.
 * Sheets are read with Apache POI into string vectors that agents index by header, and uploaded
 * files are checked against TempUploadedFiles by user and context. Project plans are read with
 * MPXJ and added through the v3 add API, and each import leaves an ImportHistory row.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.mpxj.ProjectFile;
import net.sf.mpxj.Task;
import net.sf.mpxj.reader.UniversalProjectReader;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The import wizard's helpers: the module agents and the import settings of each module and entity
 * (conf/import_config.json in the server home), the uploaded files the wizard works on, the rows of
 * a sheet, and the import of a project plan.
 */
public class ImportUtil {

	private static Logger logger = Logger.getLogger(ImportUtil.class.getName());
	private static final String CONFIG_FILE = "import_config.json";
	/**
	 * Prefix of the thread-local key that caches a module's agent; the module name follows it.
	 */
	private static final String AGENT_KEY = "IMPORT_AGENT_";
	private static ImportUtil importUtil = null;
	/**
	 * Parsed settings, null until the first getImportConfig call and guarded by that method's
	 * class lock.
	 */
	private static JSONObject config = null;

	/**
	 * The spreadsheet formats the wizard reads: xls (OLE2) and xlsx (OOXML).
	 */
	public enum FileType {
		xls, xlsx
	}

	public static synchronized ImportUtil getInstance() {
		if (importUtil == null) {
			importUtil = new ImportUtil();
		}
		return importUtil;
	}

	// ------------------------------------------------------------------ settings and agents

	/**
	 * The import settings; on first read, the sample file of each entity that names one and has
	 * none in the server home yet is written (its header row).
	 */
	private static synchronized JSONObject getImportConfig() {
		// A read failure leaves config null, so the next call tries again. After a successful
		// read, the sample files are written once, with config already set.
		if (config == null) {
			try {
				config = new JSONObject(new String(Files.readAllBytes(new File(SDDataManager.getInstance().getConfDir() + CONFIG_FILE).toPath()), StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new IllegalStateException("The import settings " + CONFIG_FILE + " could not be read", e);
			}
			writeSampleFiles(config.getJSONObject("modules"));
		}
		return config;
	}

	/**
	 * The settings of a module; null for a module that has none.
	 */
	private static JSONObject getModuleConfig(String module) {
		// Both a null module and a module missing from "modules" give null; a settings file
		// without "modules" throws from getJSONObject.
		return module == null ? null : getImportConfig().getJSONObject("modules").optJSONObject(module);
	}

	/**
	 * A setting of the module (agent, display_name, upload_to, sample_file_name ...); null when
	 * not set.
	 */
	public static Object getConfig(String module, String key) {
		JSONObject moduleConfig = getModuleConfig(module);
		return moduleConfig == null ? null : moduleConfig.opt(key);
	}

	/**
	 * The settings of one entity of the module (display_name, sample_file_name); empty when there
	 * are none.
	 */
	public JSONObject getEntityConfig(String module, String entityName) {
		JSONObject entities = (JSONObject) getConfig(module, "entities");
		JSONObject entityConfig = entities == null ? null : entities.optJSONObject(entityName);
		// An empty object rather than null lets callers use opt lookups on the result directly.
		return entityConfig == null ? new JSONObject() : entityConfig;
	}

	/**
	 * True when the module is a custom module (a module stored in EntityDefinition).
	 */
	public static boolean isDynamicEntity(String module) {
		Entity entity = Entity.getByName(module);
		return entity != null && entity.isDynamicEntity();
	}

	/**
	 * The licensed modules that must be enabled for the module (or field category); null when
	 * none is named.
	 */
	public static String[] getLicensesToCheck(String module) {
		// Licences live in a top-level "licenses" object keyed by module, not in the module's own
		// settings.
		JSONArray licenses = getImportConfig().getJSONObject("licenses").optJSONArray(module);
		if (licenses == null) {
			return null;
		}
		String[] names = new String[licenses.length()];
		for (int i = 0; i < names.length; i++) {
			names[i] = licenses.getString(i);
		}
		return names;
	}

	/**
	 * The agent of the module (the class its "agent" setting names, else DefaultImportAgent). One
	 * agent serves a request: the security filter clears it with the request's other values.
	 */
	public static ImportAgent getModuleInstance(String module) throws Exception {
		JSONObject moduleConfig = getModuleConfig(module);
		if (moduleConfig == null) {
			throw new IllegalArgumentException("No import settings for the module " + module);
		}
		// Acts as a per-request cache. The first call in a request builds the agent, and later
		// calls reuse it together with any state it has collected, such as
		// DefaultImportAgent.entity.
		ImportAgent agent = (ImportAgent) MDHThreadLocal.getAdditionalInfo(AGENT_KEY + module);
		if (agent == null) {
			String agentClass = moduleConfig.optString("agent", DefaultImportAgent.class.getName());
			// Reflection needs a public constructor taking the module name. A class that is not an
			// ImportAgent fails the cast with ClassCastException.
			agent = (ImportAgent) Class.forName(agentClass).getConstructor(String.class).newInstance(module);
			MDHThreadLocal.setAdditionalInfo(AGENT_KEY + module, agent);
		}
		return agent;
	}

	/**
	 * The entities imported with entityName: the module agent's choice.
	 */
	public ArrayList<String> getEntitiesToImportWith(ArrayList<String> entityList, String entityName, String module) throws Exception {
		return getModuleInstance(module).getEntitiesToImportWith(entityList, entityName, module);
	}

	/**
	 * The module's entities the user may import (those whose records the user may add), with
	 * their display names.
	 */
	public Map<String, String> userAllowedEntities(String module) throws Exception {
		Map<String, String> allowed = new LinkedHashMap<String, String>();
		JSONObject entities = (JSONObject) getConfig(module, "entities");
		if (entities == null) {
			return allowed;
		}
		for (String entityName : entities.keySet()) {
			Entity entity = Entity.getByName(entityName);
			// An unknown entity is never allowed. An entity with no ADD roles is open to all
			// users; otherwise any single role is enough.
			JSONArray roles = entity == null ? null : entity.getRoles(EntityOperation.ADD);
			boolean permitted = entity != null && (roles == null || roles.isEmpty());
			for (int i = 0; !permitted && roles != null && i < roles.length(); i++) {
				permitted = ServiceDeskUtil.getInstance().isUserContainsRole(roles.getString(i));
			}
			if (permitted) {
				// Entries follow the iteration order of the entities keys, and the display name
				// falls back to the entity name.
				allowed.put(entityName, entities.getJSONObject(entityName).optString("display_name", entityName));
			}
		}
		return allowed;
	}

	// ------------------------------------------------------------------ uploaded files

	/**
	 * True when every id names a file the user uploaded for this context ("<entity>_<for>").
	 */
	public boolean hasAccessToAttachment(String[] attachmentIds, String context) throws Exception {
		// A set collapses repeated ids, so ["7","7"] counts as one file and passes when file 7
		// matches. A non-numeric id throws NumberFormatException.
		Set<Long> ids = new HashSet<Long>();
		for (String attachmentId : attachmentIds) {
			ids.add(Long.valueOf(attachmentId.trim()));
		}
		Criteria criteria = new Criteria(Column.getColumn("TempUploadedFiles", "ATTACHMENTID"), ids.toArray(), QueryConstants.IN);
		criteria = criteria.and(new Criteria(Column.getColumn("TempUploadedFiles", "USERID"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL));
		criteria = criteria.and(new Criteria(Column.getColumn("TempUploadedFiles", "CONTEXT"), context, QueryConstants.EQUAL));
		DataObject dob = DataAccess.get("TempUploadedFiles", criteria);
		// Each row must meet all three conditions, so a count equal to the number of distinct ids
		// means every id belongs to the user and to this context.
		return dob.size("TempUploadedFiles") == ids.size();
	}

	// ------------------------------------------------------------------ sheets

	/**
	 * The rows of a sheet (zero-based number) as text, the header row first; a blank cell is null
	 * and blank rows are left out. A file that is no workbook gives 5002, a workbook of the other
	 * format UNMATCHED_FILE_CONTENT_TYPE, a missing sheet or one without a header row 5001.
	 */
	List<Vector<String>> readSheet(File file, FileType fileType, int sheetNo) throws Exception {
		Workbook workbook;
		try {
			// Opened read-only with no password; anything POI cannot open is reported as 5002.
			workbook = WorkbookFactory.create(file, null, true);
		} catch (IOException | RuntimeException e) {
			throw new ExcelException(5002, "Not a workbook: " + e.getMessage());
		}
		try {
			// The declared type must match the content: xls needs an HSSF (OLE2) workbook and xlsx
			// any non-HSSF one; otherwise UNMATCHED_FILE_CONTENT_TYPE is thrown.
			if ((fileType == FileType.xls) != (workbook instanceof HSSFWorkbook)) {
				throw new IOException("UNMATCHED_FILE_CONTENT_TYPE");
			}
			if (sheetNo < 0 || sheetNo >= workbook.getNumberOfSheets()) {
				throw new ExcelException(5001, "No sheet " + sheetNo);
			}
			Sheet sheet = workbook.getSheetAt(sheetNo);
			DataFormatter formatter = new DataFormatter();
			List<Vector<String>> rows = new ArrayList<Vector<String>>();
			// The header row fixes the width. getLastCellNum is one past the last cell, so headers
			// in columns A to C give 3. A missing or empty first row leaves no width, and the
			// sheet ends in 5001.
			int width = sheet.getRow(sheet.getFirstRowNum()) == null ? 0 : sheet.getRow(sheet.getFirstRowNum()).getLastCellNum();
			for (int r = sheet.getFirstRowNum(); r <= sheet.getLastRowNum() && width > 0; r++) {
				org.apache.poi.ss.usermodel.Row row = sheet.getRow(r);
				Vector<String> values = new Vector<String>();
				boolean blank = true;
				for (int c = 0; c < width; c++) {
					Cell cell = row == null ? null : row.getCell(c);
					// Each cell is its displayed text, trimmed. Cells past the header width are
					// ignored and short rows are padded with null, so every vector has the
					// header's length.
					String value = cell == null ? "" : formatter.formatCellValue(cell).trim();
					values.add(value.isEmpty() ? null : value);
					blank &= value.isEmpty();
				}
				// For example, a row of "x", "" and " " becomes [x, null, null] and is kept, while
				// a row of only blanks is dropped wherever it falls.
				if (!blank) {
					rows.add(values);
				}
			}
			if (rows.isEmpty()) {
				throw new ExcelException(5001, "No header row in sheet " + sheetNo);
			}
			return rows;
		} finally {
			// Closed on every path, including the type and sheet errors.
			workbook.close();
		}
	}

	/**
	 * The column names (header row) of a sheet; see readSheet.
	 */
	public Vector<String> getHeadersFromFile(File file, FileType fileType, int sheetNo) throws Exception {
		// The whole sheet is read just to return its first row.
		return readSheet(file, fileType, sheetNo).get(0);
	}

	/**
	 * The row's value in the column with this header; null when there is no such column or the
	 * cell is blank.
	 */
	public String getCellValueFromRow(Vector headers, String columnName, Vector rowData) {
		// Matching is exact and the first column with the header wins. For example, headers [Name,
		// Site], column Site and row [a, b] give b.
		int index = columnName == null ? -1 : headers.indexOf(columnName);
		return index < 0 || index >= rowData.size() ? null : (String) rowData.get(index);
	}

	/**
	 * Writes the sample file of each entity that names one and has none yet: a workbook whose
	 * header row holds the fields the entity's records are imported with.
	 */
	private static void writeSampleFiles(JSONObject modules) {
		for (String module : modules.keySet()) {
			JSONObject moduleConfig = modules.getJSONObject(module);
			JSONObject entities = moduleConfig.optJSONObject("entities");
			for (String entityName : entities == null ? new ArrayList<String>() : entities.keySet()) {
				// An entity's own sample_file_name overrides the module's; with neither, the
				// entity is skipped.
				String fileName = entities.getJSONObject(entityName).optString("sample_file_name", moduleConfig.optString("sample_file_name", null));
				File sample = new File(SDDataManager.getInstance().getRootDir() + "import" + File.separator + module + File.separator + fileName);
				// An existing file is left as it is, so deleting it from the server home makes the
				// next first read of the settings write it again.
				if (fileName == null || sample.exists() || Entity.getByName(entityName) == null) {
					continue;
				}
				sample.getParentFile().mkdirs();
				// The fields come from DefaultImportAgent even for modules with their own agent.
				// No parent is given, so no relationship field is left out as a parent link.
				JSONObject fields = new DefaultImportAgent(module).getFields(entityName, null, null);
				// Names ending in .xlsx get an OOXML workbook and any other name an xls one; the
				// sheet is named after the entity.
				try (Workbook workbook = fileName.endsWith(".xlsx") ? new XSSFWorkbook() : new HSSFWorkbook(); OutputStream out = new FileOutputStream(sample)) {
					org.apache.poi.ss.usermodel.Row header = workbook.createSheet(entityName).createRow(0);
					int column = 0;
					// Headers follow the entity's field order and hold display names, one column
					// for each field that getFields kept.
					for (Field field : Entity.getByName(entityName).getFields()) {
						if (fields.has(field.getName())) {
							header.createCell(column++).setCellValue(fields.getJSONObject(field.getName()).getString("display_name"));
						}
					}
					workbook.write(out);
				} catch (IOException e) {
					// A failed write is logged, and the remaining sample files are still
					// attempted.
					logger.log(Level.WARNING, "The sample file " + sample + " could not be written", e);
				}
			}
		}
	}

	// ------------------------------------------------------------------ project plans

	/**
	 * Imports a project plan (MS Project .mpp, or a plan saved as MS Project XML) uploaded for
	 * "project_mpp_import": a project with the plan's title (or input_data's "title") and dates,
	 * and one task for each task of the plan; an ImportHistory row records it. Refused (4002) when
	 * the attachment is not the user's.
	 */
	public JSONObject handleMppImport(JSONObject inputData) throws Exception {
		String attachmentId = inputData.optString("attachment_id");
		// optString gives an empty string when attachment_id is absent, which is refused before
		// any lookup.
		if (attachmentId.isEmpty() || !hasAccessToAttachment(new String[] { attachmentId }, "project_mpp_import")) {
			throw new SDPAPIException(4002);
		}
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		File planFile = AttachmentAPIUtil.getInstance().getUploadedTmpFile(Long.valueOf(attachmentId), userId);
		ProjectFile plan;
		try {
			plan = new UniversalProjectReader().read(planFile);
		} finally {
			// The upload's temporary folder is emptied whether or not the plan reads, so a failed
			// import needs a fresh upload.
			AttachmentAPIUtil.getInstance().deleteDirectoryContents(planFile.getParentFile());
		}
		if (plan == null) {
			throw new IOException("The plan " + planFile.getName() + " could not be read");
		}
		// A title in inputData wins, even an empty one. An empty or blank title then falls back to
		// the file name without its last extension; for example, plan.v2.mpp gives plan.v2.
		String title = inputData.optString("title", plan.getProjectProperties().getProjectTitle());
		if (title == null || title.trim().isEmpty()) {
			title = planFile.getName().replaceFirst("\\.[^.]*$", "");
		}
		JSONObject project = new JSONObject().put("title", title);
		putTime(project, "scheduled_start_time", plan.getProjectProperties().getStartDate());
		putTime(project, "scheduled_end_time", plan.getProjectProperties().getFinishDate());
		APIRequest added = SDPAPIUtil.invokeAddAPI("project", null, project, userId, true, false, true, false, null, true);
		// The new project's id comes back as a string in the add response's data.
		Long projectId = Long.valueOf(((JSONObject) added.er.getData()).getString("id"));
		int tasks = 0;
		for (Task task : plan.getTasks()) {
			// Task 0 is the plan itself (its summary task)
			if (task.getName() == null || task.getID() == null || task.getID() == 0) {
				continue;
			}
			JSONObject taskJSON = new JSONObject().put("title", task.getName()).put("project", new JSONObject().put("id", projectId));
			putTime(taskJSON, "scheduled_start_time", task.getStart());
			putTime(taskJSON, "scheduled_end_time", task.getFinish());
			if (task.getPercentageComplete() != null) {
				// Truncated to a whole number, so 42.7 becomes 42.
				taskJSON.put("percentage_completion", task.getPercentageComplete().intValue());
			}
			SDPAPIUtil.invokeAddAPI("project_task", null, taskJSON, userId, true, false, true, false, null, true);
			// Counts only the tasks passed to the add call, not the skipped ones.
			tasks++;
		}
		JSONObject status = new JSONObject().put("status", "success").put("message", new JSONObject().put("project_id", projectId).put("tasks_added", tasks));
		// The history records the entity as project with no parent, under the uploaded file's
		// name.
		addImportHistory("project", planFile.getName(), status, null, null);
		return status;
	}

	/**
	 * Records an import: its entity, file, user, time, status (JSON) and the parent record it was
	 * under.
	 */
	void addImportHistory(String entityName, String fileName, JSONObject status, String parentEntity, Long parentEntityId) throws Exception {
		Row row = new Row("ImportHistory");
		row.set("ENTITY", entityName);
		row.set("FILENAME", fileName);
		row.set("IMPORTEDBY", ServiceDeskUtil.getInstance().getUserId());
		// Epoch milliseconds from the server clock.
		row.set("IMPORTEDTIME", System.currentTimeMillis());
		row.set("IMPORTSTATUS", status.toString());
		row.set("PARENTENTITY", parentEntity);
		row.set("PARENTENTITYID", parentEntityId);
		DataObject dob = new WritableDataObject();
		dob.addRow(row);
		DataAccess.add(dob);
	}

	private static void putTime(JSONObject json, String key, java.time.LocalDateTime time) {
		if (time != null) {
			// Plan times carry no zone, so they are read in the server's default zone. For
			// example, a 09:00 start on a UTC server is stored as 09:00 UTC in epoch milliseconds.
			json.put(key, time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
		}
	}
}
