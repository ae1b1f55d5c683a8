/*
 * Implements the framework handler against the service desk's own persistence, scheduler and
 * utilities. Module metadata is resolved in two steps, EntityDefinition by API name and then
 * ColumnAliases through EntityFieldMapping, and getMetaInfo caches the result per portal. The
 * current portal comes from the thread-local that loadMDHDetails sets, with the default portal as
 * fallback, and every per-portal method depends on it. resumeTask schedules the upload with the
 * portal's row as task input, which getHelpDeskIDForTask reads back when the task runs. OAuth
 * client ids, secrets and tokens are encrypted on write and decrypted on read.
 */
package com.calvodex.zrmeinteg.framework;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.authentication.oauth.util.OauthTokens;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;
import com.calvodex.zrmeinteg.client.form.ZRConfigurationDefForm;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.config.ZRConfigurator;
import com.calvodex.zrmeinteg.sync.ZRScheduleDataUploader;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.File;
import java.sql.Connection;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.TransactionManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The service desk behind the integration: its portals, users, texts, settings, module metadata
 * (EntityDefinition, ColumnAliases), database, task scheduler, mail and the OAuth credentials of
 * the analytics account (ZROauthCredentials, encrypted).
 */
public class ZRSDPFrameWorkImpl extends ZRMEFrameWorkHandler {

	/**
	 * One hour in milliseconds, 3,600,000; schedule periods are multiples of it.
	 */
	private static final long HOUR = 60L * 60 * 1000;
	/**
	 * Module metadata per helpdesk id, then per module name exactly as passed to getMetaInfo;
	 * resetCurrentHelpdeskMetainfo empties it for one portal.
	 */
	private final Map<Long, Map<String, JSONObject>> metaInfo = new ConcurrentHashMap<Long, Map<String, JSONObject>>();

	private static Criteria eq(String table, String column, Object value) {
		return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
	}

	/**
	 * First row of the table whose column equals value, or null when none matches.
	 */
	private static Row firstRow(String table, String column, Object value) throws Exception {
		return DBUtilities.getInstance().getTheFirstRow(table, eq(table, column, value));
	}

	public boolean isScheduleEnabled(String moduleName) throws Exception {
		// moduleName is used as the task name; a task counts as enabled when the scheduler reports
		// a next run time for it.
		return Scheduler.getInstance().getNextRunTime(moduleName) != null;
	}

	/**
	 * The portals: id to name.
	 */
	public HashMap getApiBasedModulesList() throws Exception {
		HashMap helpdesks = new HashMap();
		// No criteria, so every portal row is read and keyed by ID.
		Iterator<Row> rows = DataAccess.get("HelpDeskDetails", null).getRows("HelpDeskDetails");
		while (rows.hasNext()) {
			Row row = rows.next();
			helpdesks.put(row.getLong("ID"), row.getString("NAME"));
		}
		return helpdesks;
	}

	public Map getFieldDetails(Long entityId) throws Exception {
		JSONArray fields = new JSONArray();
		for (Row row : getFieldRows(entityId)) {
			fields.put(getColumnDetails(row));
		}
		Map details = new HashMap();
		details.put("FIELD_DETAILS", fields);
		return details;
	}

	private List<Row> getFieldRows(Long entityId) throws Exception {
		List<Object> ids = new ArrayList<Object>();
		// Two queries: the entity's field ids from EntityFieldMapping, then their ColumnAliases
		// rows with an IN criteria.
		Iterator<Row> mappings = DataAccess.get("EntityFieldMapping", eq("EntityFieldMapping", "ENTITY_ID", entityId)).getRows("EntityFieldMapping");
		while (mappings.hasNext()) {
			ids.add(mappings.next().get("FIELD_ID"));
		}
		List<Row> fields = new ArrayList<Row>();
		// An entity without mapped fields returns an empty list without running the IN query on an
		// empty array.
		if (!ids.isEmpty()) {
			Iterator<Row> rows = DataAccess.get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), ids.toArray(), QueryConstants.IN)).getRows("ColumnAliases");
			rows.forEachRemaining(fields::add);
		}
		return fields;
	}

	/**
	 * The field of the entity whose API name or label is name, or null.
	 */
	private Row getFieldRow(String entityName, String name) throws Exception {
		for (Row row : getFieldRows(getEntityId(entityName))) {
			// Matches the API name or the admin label, ignoring case; when two fields share a
			// name, the first in query order wins.
			if (name.equalsIgnoreCase(row.getString("API_NAME")) || name.equalsIgnoreCase(row.getString("ADMINLABEL"))) {
				return row;
			}
		}
		return null;
	}

	public String getApiModuleName(String moduleName) {
		// Strips one trailing underscore followed by digits. Example: request_12 gives request,
		// and request_a stays unchanged.
		return moduleName == null ? null : moduleName.replaceAll("_\\d+$", "");
	}

	/**
	 * Keeps letters, digits, blanks and _ - ( ) . as the analytics server takes in names.
	 */
	public String removeUnsupportedChars(String text) {
		// Example: Cost ($) becomes Cost (); letters and digits of any script are kept.
		return text == null ? null : text.replaceAll("[^\\p{L}\\p{N} _\\-().]", "");
	}

	/**
	 * The columns named (API names) in the "fields" array of jsonParam, from the module's base
	 * table; aliased with the API names when aliasAllowed is "true".
	 */
	public SelectQuery getSelectQueryforApiBased(String moduleName, JSONObject jsonParam, String aliasAllowed) throws Exception {
		String table = getBaseTable(moduleName);
		SelectQuery query = new SelectQueryImpl(Table.getTable(table));
		JSONArray fields = jsonParam.optJSONArray("fields");
		for (int i = 0; fields != null && i < fields.length(); i++) {
			// Each name goes through getColumnName, which throws for an unknown field, so one bad
			// name fails the whole query. With no fields array the query selects no columns.
			Column column = Column.getColumn(table, getColumnName(moduleName, fields.getString(i)));
			if ("true".equalsIgnoreCase(aliasAllowed)) {
				column.setColumnAlias(fields.getString(i));
			}
			query.addSelectColumn(column);
		}
		return query;
	}

	/**
	 * The major version: the build number in thousands.
	 */
	public int getDBVersion() throws Exception {
		// Integer division. Example: build 14306 gives 14; a build number that is not numeric
		// throws NumberFormatException.
		return Integer.parseInt(getBuildNo()) / 1000;
	}

	public String getColumnNameByEntity(String entityName, String columnAlias) {
		// Any failure, an unknown entity included, gives null, unlike getColumnName, which throws.
		try {
			Row field = getFieldRow(entityName, columnAlias);
			return field == null ? null : field.getString("COLUMNNAME");
		} catch (Exception e) {
			return null;
		}
	}

	public Long getEntityId(Long entityId) throws Exception {
		// Only checks that the entity exists, then returns the same id.
		if (firstRow("EntityDefinition", "ENTITY_ID", entityId) == null) {
			throw new Exception("No entity with the id " + entityId);
		}
		return entityId;
	}

	public Long getEntityId(String entityName) throws Exception {
		// The name is reduced by getApiModuleName first, so request_12 finds the entity request.
		Row row = firstRow("EntityDefinition", "API_NAME", getApiModuleName(entityName));
		if (row == null) {
			throw new Exception("No entity named " + entityName);
		}
		return row.getLong("ENTITY_ID");
	}

	public String getDisplayName(String entityName, String columnAlias) throws Exception {
		Row field = getFieldRow(entityName, columnAlias);
		if (field == null) {
			throw new Exception("No field " + columnAlias + " in " + entityName);
		}
		return field.getString("ADMINLABEL");
	}

	public String getApiName(Long entityId) {
		try {
			Row row = firstRow("EntityDefinition", "ENTITY_ID", entityId);
			return row == null ? null : row.getString("API_NAME");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * API name, display name, base table and fields of the module; kept per portal until
	 * resetCurrentHelpdeskMetainfo.
	 */
	public JSONObject getMetaInfo(String moduleName) throws Exception {
		// The portal's map is created on first use. Entries are keyed by moduleName as given, so
		// request and request_12 are cached separately although they resolve to the same entity.
		Map<String, JSONObject> portalInfo = metaInfo.computeIfAbsent(getCurrentHelpdeskID(), id -> new ConcurrentHashMap<String, JSONObject>());
		JSONObject info = portalInfo.get(moduleName);
		if (info == null) {
			// getEntityId throws for an unknown module, so nothing is cached for it.
			Row entity = firstRow("EntityDefinition", "ENTITY_ID", getEntityId(moduleName));
			info = new JSONObject().put("api_name", entity.getString("API_NAME")).put("display_name", entity.getString("DISPLAY_NAME"))
					.put("base_table", getBaseTable(moduleName)).put("fields", getFieldDetails(entity.getLong("ENTITY_ID")).get("FIELD_DETAILS"));
			portalInfo.put(moduleName, info);
		}
		return info;
	}

	public void resetCurrentHelpdeskMetainfo() {
		metaInfo.remove(getCurrentHelpdeskID());
	}

	public void suspendTask(String taskName) throws Exception {
		Scheduler.getInstance().removeTask(taskName);
	}

	public String getColumnName(String moduleName, String fieldLabel) throws Exception {
		Row field = getFieldRow(moduleName, fieldLabel);
		if (field == null) {
			throw new Exception("No field " + fieldLabel + " in " + moduleName);
		}
		return field.getString("COLUMNNAME");
	}

	/**
	 * row is a ColumnAliases row.
	 */
	public JSONObject getColumnDetails(Object row) throws Exception {
		// Throws ClassCastException for anything but a Row.
		Row field = (Row) row;
		return new JSONObject().put("id", field.get("COLUMNALIASESID")).put("api_name", field.getString("API_NAME")).put("display_name", field.getString("ADMINLABEL"))
				.put("field_type", field.getString("FIELD_TYPE")).put("table_name", field.getString("TABLENAME")).put("column_name", field.getString("COLUMNNAME"));
	}

	public JSONObject getFieldJson(Long fieldId) throws Exception {
		// Null when no ColumnAliases row has this id.
		Row field = firstRow("ColumnAliases", "COLUMNALIASESID", fieldId);
		return field == null ? null : getColumnDetails(field);
	}

	public Scheduler getWorkEngine(String taskName) throws Exception {
		// taskName is not used; every task shares the one scheduler.
		return Scheduler.getInstance();
	}

	/**
	 * Schedules the regular upload of the portal: "At" every day at scheduleTime (H:mm, server
	 * time), "Repeat" every scheduleTime hours; any other type once, now. The task's input is the
	 * portal's row.
	 */
	public void resumeTask(String taskName, String scheduleType, Long customHelpdeskId, String scheduleTime) throws Exception {
		// A null customHelpdeskId means the portal the thread works on.
		Long helpdeskId = customHelpdeskId != null ? customHelpdeskId : getCurrentHelpdeskID();
		long now = System.currentTimeMillis();
		long firstRun = now;
		long period = 0;
		if ("At".equalsIgnoreCase(scheduleType)) {
			// Takes today's date in the JVM's zone with the hour and minute of scheduleTime and
			// the seconds zeroed. Example: at 10:00, 9:30 has passed, so the first run is tomorrow
			// at 9:30 and then every 86,400,000 ms; at 8:00 the first run is today at 9:30.
			ZonedDateTime next = ZonedDateTime.now().with(LocalTime.parse(scheduleTime, DateTimeFormatter.ofPattern("H:mm")));
			if (next.toInstant().toEpochMilli() <= now) {
				next = next.plusDays(1);
			}
			firstRun = next.toInstant().toEpochMilli();
			period = 24 * HOUR;
		} else if ("Repeat".equalsIgnoreCase(scheduleType)) {
			// Example: 6 gives a period of 21,600,000 ms and a first run six hours from now, not
			// at once. A value that is not a number throws NumberFormatException.
			period = Long.parseLong(scheduleTime) * HOUR;
			firstRun = now + period;
		}
		HashMap userObject = new HashMap();
		userObject.put("UploadType", "Regular");
		// The portal's HelpDeskDetails row becomes the task input; getHelpDeskIDForTask reads its
		// ID back when the task runs.
		DataObject taskInput = DataAccess.get("HelpDeskDetails", eq("HelpDeskDetails", "ID", helpdeskId));
		getWorkEngine(taskName).scheduleTask(taskName, ZRScheduleDataUploader.class.getName(), userObject, taskInput, firstRun, period);
	}

	public String getNextScheduleTime(String taskName) throws Exception {
		Long next = Scheduler.getInstance().getNextRunTime(taskName);
		// Null when the scheduler reports no next run for the task.
		return next == null ? null : ServiceDeskUtil.getTimeAsString(next, null);
	}

	public Long getLastExecutionTimeOfTask(String taskName) throws Exception {
		return Scheduler.getInstance().getLastRunTime(taskName);
	}

	public DataObject getDataObject(SelectQuery selectQuery) throws Exception {
		return DataAccess.get(selectQuery);
	}

	public void addDataObject(DataObject dataObject) throws Exception {
		DataAccess.add(dataObject);
	}

	public void updateDataObject(DataObject dataObject) throws Exception {
		DataAccess.update(dataObject);
	}

	public void deleteData(DeleteQuery deleteQuery) throws Exception {
		DataAccess.delete(deleteQuery);
	}

	public void deleteData(Criteria criteria) throws Exception {
		DataAccess.delete(criteria);
	}

	public DataObject constructDataObject() throws Exception {
		return new WritableDataObject();
	}

	public Connection getDBConnection() throws Exception {
		return RelationalAPI.getInstance().getConnection();
	}

	public String getSelectQuery(SelectQuery selectQuery) throws Exception {
		return QueryConstructor.getSQL(selectQuery);
	}

	/**
	 * The persistence layer commits each operation by itself and offers no user transaction.
	 */
	public TransactionManager getDBUserTransaction() throws Exception {
		throw new UnsupportedOperationException("The persistence layer has no user transactions; each operation commits by itself");
	}

	public HashMap getUserIDforEmailIDList(Set emailLoginList) throws Exception {
		return getUserIDforEmailIDList(emailLoginList, false);
	}

	/**
	 * E-mail address to user id (null for an address no user has). Users are not deleted here, so
	 * the flag changes nothing.
	 */
	public HashMap getUserIDforEmailIDList(Set emailLoginList, boolean isIncludeDeletedUser) throws Exception {
		HashMap userIds = new HashMap();
		// Each entry is cast to String, so the set must hold only strings.
		for (Object email : emailLoginList) {
			userIds.put(email, ServiceDeskUtil.getInstance().getUserIdForMail((String) email));
		}
		return userIds;
	}

	public String getUserTimeZone(Long userID) throws Exception {
		// A null id or an unknown user gives null, not an exception.
		Row user = userID == null ? null : firstRow("AaaUser", "USER_ID", userID);
		return user == null ? null : user.getString("TIMEZONE");
	}

	public String getUserPersonalizedTimeFormat(long userID) throws Exception {
		return ServiceDeskUtil.getTimeFormatForUser(userID);
	}

	/**
	 * True when the security filter signed a user in on the request.
	 */
	public boolean reloadCredentials(HttpServletRequest request) throws Exception {
		Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
		if (userId != null) {
			// The user id is set on MDHThreadLocal only when one is found.
			MDHThreadLocal.setUserId(userId);
		}
		return userId != null;
	}

	public Long getUserId() throws Exception {
		return ServiceDeskUtil.getInstance().getUserId();
	}

	public String getEmailIDforUserID(String userId) throws Exception {
		return ServiceDeskUtil.getInstance().getUserEMailID(Long.valueOf(userId));
	}

	/**
	 * Sends an HTML mail through the outgoing mail server. An address that is not a valid e-mail
	 * address (zrMail false) is replaced by the current user's. Returns the address the mail went to.
	 */
	public String sendMailNotification(String addr, String subject, String message, boolean zrMail) throws Exception {
		// With zrMail true the mail goes to addr unchanged; with false it goes to the current
		// user's address and addr is ignored.
		String to = zrMail ? addr : ServiceDeskUtil.getInstance().getUserEMailID(getUserId());
		if (to == null) {
			throw new Exception("No valid address to send the mail to");
		}
		NotificationFactory.getInstance().sendMailNotification(to, subject, message, null, "text/html");
		return to;
	}

	public String getResourceBuldleString(String key) throws Exception {
		return new SDResourceBundle(getUserId()).getString(key);
	}

	public String getResourceBuldleString(String key, Object[] msgReplacements) throws Exception {
		return new SDResourceBundle(getUserId()).getString(key, msgReplacements);
	}

	public String getUSResourceBuldleString(String key) throws Exception {
		return new SDResourceBundle(Locale.US).getString(key);
	}

	public String getRequestSDBundle(HttpServletRequest request, String key) throws Exception {
		return new SDResourceBundle(request).getString(key);
	}

	public String getRequestSDBundle(HttpServletRequest request, String key, Object[] msgReplacements) throws Exception {
		return new SDResourceBundle(request).getString(key, msgReplacements);
	}

	/**
	 * The proxy of outgoing connections as HOST, PORT, USERNAME and PASSWORD; null when none is set.
	 */
	public HashMap getProxyDetails() throws Exception {
		// Maps the HTTP client's proxyHost, proxyPort, proxyUsername and proxyPassword to the keys
		// that updateProxyInUploadTool reads.
		HashMap<String, String> proxy = HttpClientUtil.fetchProxyDetails();
		if (proxy == null) {
			return null;
		}
		HashMap details = new HashMap();
		details.put("HOST", proxy.get("proxyHost"));
		details.put("PORT", proxy.get("proxyPort"));
		details.put("USERNAME", proxy.get("proxyUsername"));
		details.put("PASSWORD", proxy.get("proxyPassword"));
		return details;
	}

	public String getActiveDatabase() throws Exception {
		// The connection is closed after reading, and the product name is returned in lower case.
		try (Connection connection = getDBConnection()) {
			return connection.getMetaData().getDatabaseProductName().toLowerCase();
		}
	}

	/**
	 * The installation's id at the maker (GlobalConfig PRODUCT METRACKER_ID); null when it has none.
	 */
	public String getMETrackerID() throws Exception {
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("METRACKER_ID", "PRODUCT");
	}

	/**
	 * An entry of the system log: module AdvancedAnalytics, the operation as entity, moduleId as
	 * log type and event_id as operation.
	 */
	public void populateAuditLog(String userID, String operation, String operation_detail, int moduleId, int event_id) throws Exception {
		// userID follows By in the entry's detail text.
		ServiceDeskUtil.getInstance().populateSystemLog("AdvancedAnalytics", operation, operation_detail, "By " + userID, moduleId, event_id);
	}

	public void populateUserAuditLog(String userID, String operation, String operation_detail, int moduleId, int event_id) throws Exception {
		// A numeric id is replaced by its login name; any other text, and null, is passed on as it
		// is. Example: 42 is logged under the login name of user 42, while admin is logged as
		// admin.
		String loginName = userID != null && userID.matches("\\d+") ? getLoginNameFor(Long.valueOf(userID)) : userID;
		populateAuditLog(loginName, operation, operation_detail, moduleId, event_id);
	}

	public String getRootDir() throws Exception {
		return SDDataManager.getInstance().getRootDir();
	}

	public String getBuildNo() throws Exception {
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("BUILD_NUMBER", "PRODUCT");
	}

	/**
	 * The tables no upload may read (IGNORE_TABLES of the integration's properties).
	 */
	public HashSet getIgnoreTableList() throws Exception {
		// The list is split on commas with any blanks around them, so A, B ,C gives A, B and C.
		return new HashSet(Arrays.asList(ZRConfigurator.getInstance().getPropertyValue("IGNORE_TABLES").split("\\s*,\\s*")));
	}

	public Boolean isModuleEnabled(String moduleName) throws Exception {
		return ServiceDeskUtil.getInstance().isModuleEnabled(moduleName);
	}

	/**
	 * Writes the active additional fields (ColumnAliases.IS_UDF) of each table into the modules
	 * copy file (zreports/reference/ZRMEModulesCopy.xml), under a module element of the table.
	 */
	public void populateModuleAdditionalFields(String loginName) throws Exception {
		// getESMDir only concatenates, so the second argument carries its own leading separator.
		String path = getESMDir(getRootDir() + "zreports", File.separator + "reference" + File.separator + "ZRMEModulesCopy.xml");
		// Earlier entries are cleared first, so a field made inactive since the last run drops out
		// of the file.
		IntegCommonUtil.getInstance().removingEntriesInZRMEModules_Copyfile();
		Document doc = IntegCommonUtil.getInstance().getAsXMLDoc(path);
		Map<String, Element> modules = new HashMap<String, Element>();
		Iterator<Row> rows = DataAccess.get("ColumnAliases", eq("ColumnAliases", "IS_UDF", Boolean.TRUE).and(eq("ColumnAliases", "INACTIVE", Boolean.FALSE))).getRows("ColumnAliases");
		while (rows.hasNext()) {
			Row row = rows.next();
			// One module element per table, created with that table's first active field and
			// appended to the root.
			Element module = modules.computeIfAbsent(row.getString("TABLENAME"), table -> {
				Element element = doc.createElement("module");
				element.setAttribute("table", table);
				doc.getDocumentElement().appendChild(element);
				return element;
			});
			Element field = doc.createElement("field");
			field.setAttribute("column", row.getString("COLUMNNAME"));
			// Labels keep only the characters removeUnsupportedChars allows.
			field.setAttribute("label", removeUnsupportedChars(row.getString("ADMINLABEL")));
			module.appendChild(field);
		}
		IntegCommonUtil.getInstance().WriteIntoXMLFile(doc, path);
		// The audit entry counts tables, not fields.
		populateAuditLog(loginName, "ZAnalytics_Integ", "Additional fields of " + modules.size() + " tables listed for the upload", 1, 1);
	}

	/**
	 * Records in the system log that a field of the module changed for the analytics upload.
	 */
	public void updateforAA(String msg, String currentHelpdeskName, String apiModuleName, String fieldName, String colName, String tableName) throws Exception {
		populateAuditLog(currentHelpdeskName, "ZAnalytics_Integ", msg + ": " + apiModuleName + "." + fieldName + " (" + tableName + "." + colName + ")", 1, 2);
	}

	/**
	 * The portal the thread works on; the default portal when none is set.
	 */
	public Long getCurrentHelpdeskID() {
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		// loadMDHDetails sets MDHThreadLocal; a thread that never called it works on the default
		// portal.
		return helpdeskId != null ? helpdeskId : MDHSettings.getInstance().getDefaultHelpdeskId();
	}

	/**
	 * One folder serves every portal here: subFolder followed by fileName.
	 */
	public String getESMDir(String subFolder, String fileName) {
		return subFolder + fileName;
	}

	public String getHelpDeskName(Long helpDeskId) {
		try {
			return MDHSettings.getInstance().getHelpdeskName(helpDeskId);
		} catch (Exception e) {
			return null;
		}
	}

	public void loadMDHDetails(Long helpDeskID) {
		MDHThreadLocal.setHelpdeskId(helpDeskID);
	}

	/**
	 * Every portal shares the tables here, so the name stays as it is.
	 */
	public String getMDHDynamicTableName(String excludedTableName) {
		return excludedTableName;
	}

	/**
	 * The portal whose row (HelpDeskDetails) is the task's input; the default portal without one.
	 */
	public Long getHelpDeskIDForTask(DataObject taskDO) throws Exception {
		Object helpdeskId = taskDO == null ? null : taskDO.getFirstValue("HelpDeskDetails", "ID");
		// The first ID value in the task's data object must be a Long.
		return helpdeskId != null ? (Long) helpdeskId : MDHSettings.getInstance().getDefaultHelpdeskId();
	}

	/**
	 * generator is the credential id. clientid and clientsecret, plus refreshtoken, accesstoken
	 * and expirytime (those stored) when isAllClientDetailsReq.
	 */
	public JSONObject getZROauthCredentials(Object generator, boolean isAllClientDetailsReq) throws Exception {
		// generator may be a Long or its text, since Long.valueOf(String.valueOf(...)) accepts
		// both; a null generator gives NumberFormatException.
		Row row = firstRow("ZROauthCredentials", "CREDENTIALID", Long.valueOf(String.valueOf(generator)));
		if (row == null) {
			throw new Exception("No OAuth credentials with the id " + generator);
		}
		JSONObject credentials = new JSONObject().put("clientid", CryptoUtil.decrypt(row.getString("CLIENTID"))).put("clientsecret", CryptoUtil.decrypt(row.getString("CLIENTSECRET")));
		if (isAllClientDetailsReq) {
			// Tokens are added only when stored, so callers read them with optString, as
			// saveConfigDetails does.
			if (row.getString("REFRESHTOKEN") != null) {
				credentials.put("refreshtoken", CryptoUtil.decrypt(row.getString("REFRESHTOKEN")));
			}
			if (row.getString("ACCESSTOKEN") != null) {
				credentials.put("accesstoken", CryptoUtil.decrypt(row.getString("ACCESSTOKEN"))).put("expirytime", row.getLong("EXPIRYTIME"));
			}
		}
		return credentials;
	}

	/**
	 * What the OAuth authorization of the account needs: client, accounts server, analytics
	 * server, account e-mail and the scopes.
	 */
	public JSONObject generateOAUTHJson(ZRConfigurationDefForm zrConfigForm) throws Exception {
		return new JSONObject().put("clientId", zrConfigForm.getClientID()).put("clientSecret", zrConfigForm.getClientSecret())
				.put("accountsUrl", zrConfigForm.getAccountsURL()).put("serverUrl", zrConfigForm.getURL()).put("emailId", zrConfigForm.getRootUserEmailID())
				.put("fromDate", zrConfigForm.getFromDate())
				.put("scope", "ZROP.modeling.all,ZROP.metadata.all,ZROP.usermanagement.all,ZROP.share.all,ZROP.data.all");
	}

	/**
	 * Stores the form's client and the tokens (encrypted); updates the credential generator
	 * (its id) when isUpdate, else adds new ones. Returns the credential id.
	 */
	public Object updateZROauthCredentials(ZRConfigurationDefForm zrConfigForm, OauthTokens oauthTokens, Object oauthGenerator, boolean isUpdate) throws Exception {
		DataObject dataObject;
		Row row;
		// Updates only when asked to and an id is given; otherwise a new row is created for the
		// current portal.
		if (isUpdate && oauthGenerator != null) {
			dataObject = DataAccess.get("ZROauthCredentials", eq("ZROauthCredentials", "CREDENTIALID", Long.valueOf(String.valueOf(oauthGenerator))));
			row = dataObject.getFirstRow("ZROauthCredentials");
		} else {
			dataObject = new WritableDataObject();
			row = new Row("ZROauthCredentials");
			row.set("HELPDESKID", getCurrentHelpdeskID());
		}
		row.set("CLIENTID", CryptoUtil.encrypt(zrConfigForm.getClientID()));
		row.set("CLIENTSECRET", CryptoUtil.encrypt(zrConfigForm.getClientSecret()));
		row.set("ACCOUNTSURL", zrConfigForm.getAccountsURL());
		// Without tokens, an update keeps the tokens already stored and rewrites only the client
		// and the accounts URL.
		if (oauthTokens != null) {
			row.set("ACCESSTOKEN", oauthTokens.getAccessToken() == null ? null : CryptoUtil.encrypt(oauthTokens.getAccessToken()));
			row.set("REFRESHTOKEN", oauthTokens.getRefreshToken() == null ? null : CryptoUtil.encrypt(oauthTokens.getRefreshToken()));
			row.set("EXPIRYTIME", oauthTokens.getExpiryTime());
		}
		if (isUpdate && oauthGenerator != null) {
			dataObject.updateRow(row);
			DataAccess.update(dataObject);
		} else {
			dataObject.addRow(row);
			DataAccess.add(dataObject);
		}
		// Returns CREDENTIALID as it stands on the row after the write.
		return row.getLong("CREDENTIALID");
	}

	public void deleteOauthCredentials(Object oauthGenerator) throws Exception {
		// A null id does nothing, so removing a configuration that never used OAuth succeeds.
		if (oauthGenerator != null) {
			DataAccess.delete(eq("ZROauthCredentials", "CREDENTIALID", Long.valueOf(String.valueOf(oauthGenerator))));
		}
	}

	/**
	 * True when the portal has a configuration of its own.
	 */
	public boolean isCustomConfiguration(Long customHelpdeskId) throws Exception {
		// Any row of the portal counts, whatever parameter it holds.
		return DataAccess.get("ZReportsConfiguration", eq("ZReportsConfiguration", "HELPDESKID", customHelpdeskId)).size("ZReportsConfiguration") > 0;
	}

	/**
	 * The plain text of a value encrypted with the installation's key; null and "" stay as they are.
	 */
	public String decryptPassword(String encryptedValue) throws Exception {
		return encryptedValue == null || encryptedValue.isEmpty() ? encryptedValue : CryptoUtil.decrypt(encryptedValue);
	}

	public String removeURLCharacters(String input) {
		return SecurityUtil.getInstance().removeURLCharacters(input);
	}

	/**
	 * Removes what a shell treats as command syntax: ; & | ` $ < > ( ) { } quotes, backslash and
	 * line breaks.
	 */
	public String removeOSCommandInjectionChars(String input) throws Exception {
		// Example: a|b$(c) becomes abc; a null input stays null.
		return input == null ? null : input.replaceAll("[;&|`$<>(){}'\"\\\\\\r\\n]", "");
	}

	public String getSDWebURL() throws Exception {
		return ServiceDeskUtil.getInstance().getSDWebUrl();
	}

	public String getLoginNameFor(Long userID) throws Exception {
		Row login = ServiceDeskUtil.getInstance().hasLogin(userID);
		// Null for a user without a login.
		return login == null ? null : login.getString("NAME");
	}

	public void logRemoteCommand(String command) throws Exception {
		SecurityUtil.logRemoteCommand("AdvancedAnalytics", command);
	}

	public Object getResponseObject(HashMap parameters) throws Exception {
		return IntegCommonUtil.getInstance().getResponseObject(parameters);
	}

	/**
	 * The table of the module's category (EntityCategories.BASE_TABLE); null for an unknown module.
	 */
	public String getBaseTable(String moduleName) {
		try {
			// Two lookups, the module's entity by API name and then its category; any failure
			// gives null.
			Row entity = firstRow("EntityDefinition", "API_NAME", getApiModuleName(moduleName));
			Row category = entity == null ? null : firstRow("EntityCategories", "CATEGORY_ID", entity.getLong("CATEGORY_ID"));
			return category == null ? null : category.getString("BASE_TABLE");
		} catch (Exception e) {
			return null;
		}
	}

	public void executeUpdateQuery(UpdateQuery updateQuery) throws Exception {
		DataAccess.update(updateQuery);
	}
}
