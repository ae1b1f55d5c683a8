package com.calvodex.zrmeinteg.framework;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.authentication.oauth.util.OauthTokens;
import com.calvodex.zrmeinteg.client.form.ZRConfigurationDefForm;

import java.sql.Connection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.TransactionManager;

import org.json.JSONObject;

/**
 * To handle servicedesk's frame work related operations
 * @see com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler
 */
public abstract class ZRMEFrameWorkHandler {

	/**
	 * Loads the concrete handler by its fully qualified class name through reflection. That class
	 * must be on the classpath, have an accessible no-argument constructor and extend this type.
	 * Otherwise the call throws ClassNotFoundException, InstantiationException or
	 * IllegalAccessException, or a ClassCastException on the cast.
	 */
	public static synchronized ZRMEFrameWorkHandler getZRMEFrameWorkIMPL() throws InstantiationException, IllegalAccessException,
	ClassNotFoundException {

			// Created on the first call only. Every later caller gets the same cached object.
			if(handler == null){
				handler = (ZRMEFrameWorkHandler)Class.forName("com.calvodex.zrmeinteg.framework.ZRSDPFrameWorkImpl").newInstance();
			}

			return handler;
	}
	
	public abstract boolean isScheduleEnabled(String moduleName) throws Exception;
	
	/**
	 * Returns the connected helpdesks
	 * @return HashMap - contains multi support installation/API based helpdesks id's and domain name
	 * @throws Exception
	 */
	public abstract HashMap getApiBasedModulesList() throws Exception;
	
	/**
     * Returns the field details corresponds to the entity id
     * @param entityId entity id
     * @return Map of information user. The field details will be present in the key - FIELD_DETAILS.
     * @throws Exception when unable to fetch the infromation
     */
    public abstract Map getFieldDetails(Long entityId) throws Exception;
    
	/**
	 * In ER the tables are maintained per module and only one entity mapped to the table and the entity name is same as module name.
	 * But in SD erach module has more than one entity mapped and the entity name is like ModuleNameEntity.getName()_InstanceNumber.
	 * For Eg; Request -> WorklogTemplate_2, WorklogTemplate_3 etc.
	 * This method returns the module name fo a specific entity.
	 * @param moduleName - Eg: WorklogTemplate_1, SDLineItemInvItem_2.
	 * @return modeule name
	 */
	public abstract String getApiModuleName(String moduleName);

	public abstract String removeUnsupportedChars(String text);
	/**
	 * Api based Select query generation
	 * @param jsonParam - json request object
	 * @param aliasAllowed - Return query with alias name
	 * @return
	 * @throws Exception
	 */
	public abstract SelectQuery getSelectQueryforApiBased(String moduleName ,JSONObject jsonParam, String aliasAllowed) throws Exception;

	/**
	 * Checks Servicedesk - DB version
	 * @return the major version of current servicedesk
	 * @throws Exception
	 */
	public abstract int getDBVersion() throws Exception;

	/**
	 * In ER the tables are maintained per module and only one entity mapped to the table and the entity name is same as module name.
	 * But in SD erach module has more than one entity mapped and the entity name is like ModuleNameEntity.getName()_InstanceNumber.
	 * For Eg; Request -> WorklogTemplate_2, WorklogTemplate_3, Task-> SDLineItemInvItem_2 etc.
	 * This method returns the column name corresponds to the entity name.
	 * @param entityName entity name of a module
	 * @param columnAlias column alias
	 * @return column name
	 */
	public abstract String getColumnNameByEntity (String entityName, String columnAlias);

	/**
	 * Returns the appropriate entity id based on Module Entity Map
	 * @param entityId
	 * @return Returns the semi-dynamic entity id.
	 * @throws Exception when unable to find a major/minor
	 * version values for the given entity id.
	 */
	public abstract Long getEntityId (Long entityId) throws Exception;

	/**
	 * Returns the appropriate entity id based on Module Entity Map
	 * @param entityName
	 * @return Returns the semi-dynamic entity id.
	 * @throws Exception when unable to find a major/minor
	 * version values for the given entity id.
	 */
	public abstract Long getEntityId (String entityName) throws Exception;

	/**
	 * In ER the tables are maintained per module and only one entity mapped to the table and the entity name is same as module name.
	 * But in SD erach module has more than one entity mapped and the entity name is like ModuleNameEntity.getName()_InstanceNumber.
	 * For Eg; Request -> WorklogTemplate_2, WorklogTemplate_3 etc.
	 * This method returns the column name corresponds to the entity name.
	 * @param entityName - Request, WorklogTemplate_2, Task etc.
	 * @param columnAlias a valid column alias
	 * @return displayName
	 * @throws Exception when the entity is not found.
	 */
	public abstract String getDisplayName(String entityName, String columnAlias) throws  Exception ;


	/**
	 * Returns the api name of the entity by requesting the integration framework.
	 * @return API name of this entity
	 */
	public abstract String getApiName(Long entityId);

	/**
	 * Returns metadata for one module as JSON.
	 */
	public abstract JSONObject getMetaInfo(String moduleName) throws Exception;

	public abstract void resetCurrentHelpdeskMetainfo();

	/**
	 * Counterpart of resumeTask. It takes only the task name.
	 */
	public abstract void suspendTask(String taskName) throws Exception;

	/**
	 * Returns the column name of a fieldLabel.
	 *
	 * @param moduleName
	 * @param fieldLabel
	 * @return
	 * @throws Exception
	 */
	public abstract String getColumnName(String moduleName, String fieldLabel) throws Exception;

	/**
	 * This method returns the dependent json needed for saving the additional fields.
	 * @param row
	 * @return dependant json
	 * @throws Exception
	 */
	public abstract JSONObject getColumnDetails(Object row) throws Exception;

	/**
	 * Returns the fields json for the given field id
	 * @param fieldId field id
	 * @return Custom/UDF field json
	 * @throws Exception
	 */
	public abstract JSONObject getFieldJson(Long fieldId) throws Exception;

	/**
	 * Gets the scheduler object corresponds to the task name
	 * @param taskName
	 * @return Scheduler
	 * @throws Exception
	 */
	public abstract Scheduler getWorkEngine(String taskName) throws Exception;

	/**
	 * Resume the schedular task
	 *
	 * @param taskName - scheduler task name
	 * @param scheduleType - schedule task type
	 * @param customHelpdeskId E.g : MDM enabled case - For this kind of case we need to pass helpdesk-id
	 * @param scheduleTime - Date to start with the scheduler
	 * @throws Exception
	 */
	public abstract void resumeTask(String taskName, String scheduleType, Long customHelpdeskId, String scheduleTime) throws Exception;

	/**
	 * Returns the next run as a String, while getLastExecutionTimeOfTask returns a Long.
	 */
	public abstract String getNextScheduleTime(String taskName) throws Exception;

	/**
	 * Gets last execution time of a task.
	 * @param taskName
	 * @return Last Execution Time (Long)
	 * @throws Exception
	 */
	public abstract Long getLastExecutionTimeOfTask(String taskName) throws Exception;

	/**
	 * get Data DB Object build on select query
	 * @param selectQuery
	 * @return - DataObject
	 * @throws Exception
	 * @exception occurs when the DB error occurs
	 */
	public abstract DataObject getDataObject(SelectQuery selectQuery) throws Exception;

	/**
	 * Add the dataobject for a table
	 * @param dataObject
	 * @exception error occurred when add the data object
	 */
	public abstract void addDataObject(DataObject dataObject) throws Exception;

	/**
	 * Update operation for a table with dataobject
	 * @param dataObject
	 * @throws Exception
	 */
	public abstract void updateDataObject(DataObject dataObject) throws Exception;

	/**
	 * Delete the record inthe DB based on the delete query
	 * @param deleteQuery
	 * @throws Exception
	 */
	public abstract void deleteData(DeleteQuery deleteQuery) throws Exception;

	/**
	 * Overload that deletes by Criteria rather than by a prepared DeleteQuery.
	 */
	public abstract void deleteData(Criteria criteria) throws Exception;

	/**
	 * Returns a new instance of of DataObject interface.
	 * @return DataObject instance
	 * @throws Exception
	 */
	public abstract DataObject constructDataObject() throws Exception;

	/**
	 * Returns the connection
	 * @return
	 * @throws Exception
	 */
	public abstract Connection getDBConnection() throws Exception;

	/**
	 * Returns the query as string for the select query specified.
	 * @param selectQuery
	 * @return the database query (String)
	 * @throws Exception
	 */
	public abstract  String getSelectQuery(SelectQuery selectQuery) throws Exception;


	public abstract TransactionManager getDBUserTransaction() throws Exception;

	/**
	 * Overload without the deleted-user flag. Whether deleted users are included is left to the
	 * implementation.
	 */
	public abstract HashMap getUserIDforEmailIDList(Set emailLoginList) throws Exception;

	public abstract HashMap getUserIDforEmailIDList(Set emailLoginList, boolean isIncludeDeletedUser) throws Exception;

	/**
	 * Takes a boxed Long user id.
	 */
	public abstract String getUserTimeZone(Long userID) throws Exception;

	/**
	 * Takes a primitive long, so passing a null Long here throws NullPointerException when it is
	 * unboxed.
	 */
	public abstract String getUserPersonalizedTimeFormat(long userID) throws Exception;

    /**
     * Refreshes and loads the active credentials
     * @param request HttpServlet request
     * @return true when succesful
     * @throws Exception when the reload fails.
     */

    public abstract boolean reloadCredentials(HttpServletRequest request) throws Exception;

	/**
	 *
	 * @return current login iser id
	 */
	public abstract Long getUserId() throws Exception ;

	/**
	 * The user id is passed as a String here, whereas getLoginNameFor takes a Long.
	 */
	public abstract String getEmailIDforUserID(String userId) throws Exception;

	public abstract String sendMailNotification(String addr, String subject, String message, boolean zrMail) throws Exception;

	public abstract String getResourceBuldleString(String key) throws Exception;

	/**
	 * The replacements are positional. The uploader passes product name and support mail id in
	 * that order for its IntegrationException keys.
	 */
	public abstract String getResourceBuldleString(String key, Object[] msgReplacements) throws Exception;

	/**
	 * The uploader uses this for log text, while the localized variant supplies the message shown
	 * to the user.
	 */
	public abstract String getUSResourceBuldleString(String key) throws Exception;

	public abstract String getRequestSDBundle(HttpServletRequest request, String key) throws Exception;

	/**
	 * Request-scoped counterpart of the replacement overload.
	 */
	public abstract String getRequestSDBundle(HttpServletRequest request, String key, Object[] msgReplacements) throws Exception;

	public abstract HashMap getProxyDetails() throws Exception;

	/**
	 * Returns the ID if the current active database
	 * @return Active database ID
	 * @throws Exception Throws exception when not able to get the database ID
	 */
	public abstract String getActiveDatabase() throws Exception;
	public abstract String getMETrackerID() throws Exception;

	/**
	 * Module and event ids are plain ints. The user id is a String.
	 */
	public abstract void populateAuditLog(String userID, String operation, String operation_detail, int moduleId, int event_id) throws Exception;

	/**
	 * Same parameters as populateAuditLog.
	 */
	public abstract void populateUserAuditLog(String userID, String operation, String operation_detail, int moduleId, int event_id) throws Exception;

	public abstract String getRootDir() throws Exception;

	public abstract String getBuildNo() throws Exception;

	public abstract HashSet getIgnoreTableList() throws Exception;

	/**
	 * Returns a boxed Boolean. Unboxing a null result throws NullPointerException.
	 */
	public abstract Boolean isModuleEnabled(String moduleName) throws Exception;


    /**
     * Populates additional fields map to the newly added fields which are missed during reglar data refresh
     * @param loginName - Current helpdesk login name
     * @throws Exception Throws when not update the module additional fields params
     */
    public abstract void populateModuleAdditionalFields(String loginName) throws Exception;

	/**
	 * Updates the msp configuration fields
	 * @param msg
	 * @param currentHelpdeskName
	 * @param apiModuleName
	 * @param fieldName
	 * @param colName
	 * @param tableName
	 * @throws Exception
	 */
	public abstract void updateforAA(String msg,String currentHelpdeskName,String apiModuleName,String fieldName, String colName,String tableName) throws Exception;

	/**
	 *
	 * @return Current helpdesk id (MDM)
	 */
	public abstract Long getCurrentHelpdeskID();

    /**
     * To get the folder in ZI
     * @param fileName
     * @return
     */
    public abstract String getESMDir(String subFolder, String fileName);
    
    /**
     * Declares no checked exception, unlike most lookups here.
     */
    public abstract String getHelpDeskName(Long helpDeskId);
    /**
     * Load the connected servicedesk urls
     */
    public abstract void loadMDHDetails(Long helpDeskID);

    /**
     * Declares no checked exception.
     */
    public abstract String getMDHDynamicTableName(String excludedTableName);
    /**
     * The uploader calls this when the task's user object carries no helpdesk id.
     */
    public abstract Long getHelpDeskIDForTask(DataObject taskDO) throws Exception;

    /**
     * The generator is typed as Object, so the compiler does not check what is passed.
     */
    public abstract JSONObject getZROauthCredentials(Object generator,boolean isAllClientDetailsReq) throws Exception;
    
    public abstract JSONObject generateOAUTHJson(ZRConfigurationDefForm zrConfigForm) throws Exception;
    
    /**
     * Returns Object, so callers must cast the result. The generator parameter is unchecked at
     * compile time as well.
     */
    public abstract Object updateZROauthCredentials(ZRConfigurationDefForm zrConfigForm, OauthTokens oauthTokens , Object oauthGenerator , boolean isUpdate) throws Exception ;
    
    /**
     * Takes the same untyped generator object as the update and fetch methods.
     */
    public abstract void deleteOauthCredentials(Object oauthGenerator) throws Exception;
    
    public abstract boolean isCustomConfiguration(Long customHelpdeskId) throws Exception;
    
    public abstract String decryptPassword(String encryptedValue) throws Exception;
    
    public abstract String removeURLCharacters(String input);
    
    public abstract String removeOSCommandInjectionChars(String input) throws Exception;    
    
    public abstract String getSDWebURL() throws Exception;
    
    public abstract String getLoginNameFor(Long userID) throws Exception;

    public abstract void logRemoteCommand(String command) throws Exception;

	/**
	 * Returns Object, so callers must cast the result.
	 */
	public abstract Object getResponseObject(HashMap parameters) throws Exception;

	/**
	 * Declares no checked exception.
	 */
	public abstract String getBaseTable(String moduleName);
	/**
	 * 
	 * @param updateQuery a valid UpdateQuery
	 * @throws Exception
	 */
	public abstract void executeUpdateQuery(UpdateQuery updateQuery) throws Exception;

	
	/**
	 * Cached implementation shared by all callers of getZRMEFrameWorkIMPL. It stays null until the
	 * first successful load.
	 */
	private static ZRMEFrameWorkHandler handler = null;

}
