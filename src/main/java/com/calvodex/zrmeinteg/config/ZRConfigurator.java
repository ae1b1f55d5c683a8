/*
 * Keeps one portal's analytics setup consistent across the database, the analytics server and
 * local files. Every read goes through getZRConfiguredValues, which loads all of the current
 * portal's rows at once and decrypts the secret ones. Every write goes through
 * updateZReportsConfigurationDetails, which encrypts them. saveConfigDetails first proves the
 * credentials against the server by finding or creating the workspace, and only then stores
 * parameters, updates the upload tool's files and clears the cached client. The per-portal caches
 * of workspace name, on-premises URL and pending OAuth form live in the singleton and must be
 * cleared whenever the stored values change.
 */
package com.calvodex.zrmeinteg.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.zoho.client.report.ReportClient;
import com.adventnet.zoho.client.report.ServerException;
import com.calvodex.servicedesk.authentication.oauth.util.OauthTokens;
import com.calvodex.zrmeinteg.client.form.ZRConfigurationDefForm;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.IntegrationException;
import com.calvodex.zrmeinteg.common.ReportClientWrapper;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.calvodex.zrmeinteg.sync.DataSyncer;
import com.calvodex.zrmeinteg.sync.SyncOperations;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.net.ssl.SSLException;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The configuration of the advanced analytics integration, per portal, in the table
 * ZReportsConfiguration (category, parameter, value): the account and its credentials, the
 * workspace, the upload schedule (EveryDay) and retention (EveryMonth), the shared users and the
 * state of the sync. The auth tokens are stored encrypted. Also the integration's properties
 * (zreports/conf/zrutil.properties), the upload's own settings (zreports/uploadtool/conf/
 * zrUploadTool.properties) and the analytics servers to choose from (GlobalConfig ZReports
 * CLIENT_GRIDS).
 */
public class ZRConfigurator {

	private static final String TABLE = "ZReportsConfiguration";
	/**
	 * Parameters whose PARAMVALUE is stored encrypted; the read in getZRConfiguredValues and the
	 * write in updateZReportsConfigurationDetails both test this list, so a new secret parameter
	 * must be added here to be handled on both sides.
	 */
	private static final List<String> SECRET_PARAMS = Arrays.asList("ATKey", "ZRLog_ATKey");
	/**
	 * Built lazily by getInstance, so all portals share one object and keep their own state in the
	 * maps below, keyed by helpdesk id.
	 */
	private static ZRConfigurator zrConfigurator = null;

	private ZRMEFrameWorkHandler zrHandler = null;
	/**
	 * zrutil.properties, loaded on the first getPropertyValue and kept for the life of the
	 * instance; later edits to the file are not read.
	 */
	private Properties properties = null;
	/**
	 * Workspace name per helpdesk id; filled by getZRDatabaseName and emptied by
	 * resetZRDatabaseName, which saveConfigDetails and removeConfigurationDetails call after
	 * changing ZRDatabaseName.
	 */
	private final Map<Long, String> dbNames = new ConcurrentHashMap<Long, String>();
	/**
	 * On-premises server URL per helpdesk id; getZropUrlByCache fills it only with non-null
	 * values.
	 */
	private final Map<Long, String> zropUrls = new ConcurrentHashMap<Long, String>();
	/**
	 * The form waiting for its OAuth authorization to finish, per helpdesk id;
	 * setZrConfigFormCache puts it and saveConfigDetailsCache takes it out, so it is used once.
	 */
	private final Map<Long, ZRConfigurationDefForm> formCache = new ConcurrentHashMap<Long, ZRConfigurationDefForm>();

	private ZRConfigurator() throws Exception {
		zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
	}

	public static synchronized ZRConfigurator getInstance() throws Exception {
		if (zrConfigurator == null) {
			zrConfigurator = new ZRConfigurator();
		}
		return zrConfigurator;
	}

	/**
	 * Limits every query and delete of this class to the rows of the portal the current thread
	 * works on, so that portal must be set before any call.
	 */
	private static Criteria portalCriteria() throws Exception {
		return new Criteria(Column.getColumn(TABLE, "HELPDESKID"), ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getCurrentHelpdeskID(), QueryConstants.EQUAL);
	}

	/**
	 * Every parameter of the current portal with its value (auth tokens decrypted); the error-log
	 * account's auth token ZRLog_ATKey defaults to the one of zrutil.properties.
	 */
	public static HashMap getZRConfiguredValues() throws Exception {
		HashMap values = new HashMap();
		Iterator<Row> rows = DataAccess.get(TABLE, portalCriteria()).getRows(TABLE);
		while (rows.hasNext()) {
			Row row = rows.next();
			String value = row.getString("PARAMVALUE");
			// Decryption is skipped for a null value, so a stored parameter without a value maps
			// to null without calling decrypt.
			values.put(row.getString("PARAMETER"), value != null && SECRET_PARAMS.contains(row.getString("PARAMETER")) ? CryptoUtil.decrypt(value) : value);
		}
		// putIfAbsent also fills a key mapped to null, so a ZRLog_ATKey row without a value falls
		// back to the property too; ATKey itself has no such fallback.
		values.putIfAbsent("ZRLog_ATKey", getInstance().getPropertyValue("ZRLog_ATKey"));
		return values;
	}

	public static String getZReportsConfigDetails(String paramname) throws Exception {
		// Loads every parameter of the portal to return one, so reading several values costs one
		// query each.
		return (String) getZRConfiguredValues().get(paramname);
	}

	/**
	 * Sets the parameter of the current portal; a null value removes it.
	 */
	public void updateZReportsConfigurationDetails(String category, String parameter, String value) throws Exception {
		// Through this method a portal holds at most one row per parameter: the key is HELPDESKID
		// plus PARAMETER, and CATEGORY is simply overwritten on each update.
		Criteria criteria = portalCriteria().and(new Criteria(Column.getColumn(TABLE, "PARAMETER"), parameter, QueryConstants.EQUAL));
		if (value == null) {
			DataAccess.delete(criteria);
			return;
		}
		// Encryption comes after the null check, so deleting a secret never encrypts anything.
		if (SECRET_PARAMS.contains(parameter)) {
			value = CryptoUtil.encrypt(value);
		}
		DataObject dataObject = DataAccess.get(TABLE, criteria);
		Row row = dataObject.getFirstRow(TABLE);
		// An existing row is updated in place; otherwise a new row is added with the current
		// portal's id.
		if (row != null) {
			row.set("CATEGORY", category);
			row.set("PARAMVALUE", value);
			dataObject.updateRow(row);
			DataAccess.update(dataObject);
		} else {
			row = new Row(TABLE);
			row.set("HELPDESKID", zrHandler.getCurrentHelpdeskID());
			row.set("CATEGORY", category);
			row.set("PARAMETER", parameter);
			row.set("PARAMVALUE", value);
			dataObject = new WritableDataObject();
			dataObject.addRow(row);
			DataAccess.add(dataObject);
		}
	}

	/**
	 * Checks the account with the analytics server (its workspace is made when missing) and stores
	 * the configuration. The form's client (isOauth) gets stored OAuth credentials, a new auth
	 * token (isResetATKey) replaces the stored one; otherwise the stored credentials are used.
	 * Credentials the server refuses give IntegrationException 6001, an untrusted certificate 6013.
	 */
	public void saveConfigDetails(ZRConfigurationDefForm zrConfigForm, boolean isQuickSetup, HttpServletRequest request) throws Exception {
		String emailID = zrConfigForm.getRootUserEmailID();
		String dbName = zrConfigForm.getZrDatabaseName();
		// Checked before any server call or write, so a form without an account or a workspace
		// leaves the stored configuration untouched.
		if (emailID == null || emailID.trim().isEmpty() || dbName == null || dbName.trim().isEmpty()) {
			throw new Exception("The account e-mail address and the workspace name are needed");
		}
		String credentialID = getZReportsConfigDetails("CredentialID");
		// A token typed into the form counts only when the form is not an OAuth one; otherwise the
		// stored ATKey is used. Example: isResetATKey true, isOauth false and a typed token mean
		// the client is built from that token, and the token is stored at the end.
		String atKey = zrConfigForm.isResetATKey() && !zrConfigForm.isOauth() ? zrConfigForm.getRootUserATKey() : getZReportsConfigDetails("ATKey");
		// The proxy flag is read once; it is used to build the client and is also stored as
		// USEPROXY.
		boolean useProxy = zrHandler.getProxyDetails() != null;
		ReportClientWrapper wrapper = ReportClientWrapper.getInstance();
		ReportClient reportClient;
		// The client is chosen in this order: the form's OAuth client (no refresh token yet), a
		// token, then the stored OAuth credentials with their refresh token. With none of them the
		// save fails before the server is contacted.
		if (zrConfigForm.isOauth()) {
			reportClient = wrapper.getInstantReportClient(zrConfigForm.getClientID(), zrConfigForm.getClientSecret(), null, zrConfigForm.getURL(), zrConfigForm.getAccountsURL(), useProxy);
		} else if (atKey != null && !atKey.isEmpty()) {
			reportClient = wrapper.getInstantReportClient(atKey, zrConfigForm.getURL(), zrConfigForm.getAccountsURL(), useProxy);
		} else if (credentialID != null) {
			JSONObject credentials = zrHandler.getZROauthCredentials(credentialID, true);
			reportClient = wrapper.getInstantReportClient(credentials.getString("clientid"), credentials.getString("clientsecret"), credentials.optString("refreshtoken", null),
					zrConfigForm.getURL(), zrConfigForm.getAccountsURL(), useProxy);
		} else {
			throw new IntegrationException(IntegrationException.INVALID_CREDENTIALS);
		}
		// The workspace check runs before anything is stored, so credentials the server refuses
		// raise an IntegrationException and no parameter of the earlier configuration changes.
		String dbID = getOrCreateWorkspace(reportClient, emailID, dbName);
		if (zrConfigForm.isOauth()) {
			// With an OAuth form the credentials row is updated when one exists, else added. The
			// token is then removed, so the status check and the client builders rely on
			// CredentialID alone.
			credentialID = String.valueOf(zrHandler.updateZROauthCredentials(zrConfigForm, null, credentialID, credentialID != null));
			updateZReportsConfigurationDetails("Config", "CredentialID", credentialID);
			updateZReportsConfigurationDetails("Config", "ATKey", null);
		} else if (zrConfigForm.isResetATKey() && atKey != null && !atKey.isEmpty()) {
			updateZReportsConfigurationDetails("Config", "ATKey", atKey);
		}
		updateZReportsConfigurationDetails("Config", "EmailID", emailID);
		updateZReportsConfigurationDetails("Config", "ZRDatabaseName", dbName);
		updateZReportsConfigurationDetails("Config", "DBID", dbID);
		updateZReportsConfigurationDetails("Config", "URL", zrConfigForm.getURL());
		updateZReportsConfigurationDetails("Config", "ACCOUNTSURL", zrConfigForm.getAccountsURL());
		updateZReportsConfigurationDetails("Config", "ZROP", String.valueOf(zrConfigForm.isZROP()));
		updateZReportsConfigurationDetails("Config", "TemplateEmailId", zrConfigForm.getTemplateEmailId());
		updateZReportsConfigurationDetails("Config", "FromDate", String.valueOf(zrConfigForm.getFromDate()));
		updateZReportsConfigurationDetails("Config", "isSSOEnabled", String.valueOf(zrConfigForm.getIsSSOEnabled()));
		updateZReportsConfigurationDetails("Config", "orgId", zrConfigForm.getOrgID());
		updateZReportsConfigurationDetails("Config", "USEPROXY", String.valueOf(useProxy));
		// The upload tool's files are set up only after every parameter is stored, and its
		// TIMEZONE follows the server's zone.
		IntegCommonUtil.getInstance().copyingAdvancedAnalyticsConfigFiles();
		updateTimeZoneCodeInZRUploadTool();
		// Clearing the cached client, the workspace name and the on-premises URL makes the next
		// calls read the values just saved instead of the earlier configuration's.
		wrapper.resetReportClient();
		resetZRDatabaseName();
		zropUrls.remove(zrHandler.getCurrentHelpdeskID());
		zrHandler.populateUserAuditLog(String.valueOf(zrHandler.getUserId()), "ZAnalytics_Integ", "Advanced analytics configuration saved" + (isQuickSetup ? " by the quick setup" : ""), 1, 1);
	}

	/**
	 * The id of the account's workspace dbName, made when missing.
	 */
	private String getOrCreateWorkspace(ReportClient reportClient, String emailID, String dbName) throws Exception {
		try {
			String userURI = reportClient.getURI(emailID);
			// A missing workspace is created, so an unknown name becomes a new empty workspace on
			// the server rather than an error.
			if (!reportClient.isDbExist(userURI, dbName, null)) {
				reportClient.createBlankDb(userURI, dbName, "Service desk data", null);
			}
			// The id comes from the account's catalog list, matched by exact, case-sensitive name;
			// this covers a workspace that already existed as well as one just created.
			NodeList databases = reportClient.getDatabaseMetadata(userURI, "ZOHO_CATALOG_LIST", null).getElementsByTagName("ZOHO_DATABASE");
			for (int i = 0; i < databases.getLength(); i++) {
				Element database = (Element) databases.item(i);
				if (dbName.equals(database.getAttribute("ZOHO_DATABASE_NAME"))) {
					return database.getAttribute("ZOHO_DBID");
				}
			}
			// This plain Exception is not caught by the handlers below and reaches the caller as
			// it is.
			throw new Exception("The workspace " + dbName + " is not listed by the analytics server");
		} catch (SSLException e) {
			throw new IntegrationException(IntegrationException.SSL_HANDSHAKE_FAILED, e);
		} catch (ServerException e) {
			ZRLogger.log(Level.INFO, "The analytics server refused the request", e);
			throw new IntegrationException(IntegrationException.INVALID_CREDENTIALS, e);
		}
	}

	/**
	 * Stores the tokens of a completed OAuth authorization with the client of the form kept by
	 * setZrConfigFormCache, then saves that form's configuration with them.
	 */
	public void saveConfigDetailsCache(String emailID, OauthTokens oauthTokens) throws Exception {
		// remove rather than get: the form serves one authorization only, and a second call
		// without a new setZrConfigFormCache fails with NOT_CONFIGURED.
		ZRConfigurationDefForm zrConfigForm = formCache.remove(zrHandler.getCurrentHelpdeskID());
		if (zrConfigForm == null) {
			throw new IntegrationException(IntegrationException.NOT_CONFIGURED);
		}
		zrConfigForm.setRootUserEmailID(emailID);
		String credentialID = getZReportsConfigDetails("CredentialID");
		// The tokens are stored and ATKey removed before the save. With isOauth and isResetATKey
		// cleared below, saveConfigDetails then finds no token and builds its client from these
		// stored credentials, refresh token included.
		credentialID = String.valueOf(zrHandler.updateZROauthCredentials(zrConfigForm, oauthTokens, credentialID, credentialID != null));
		updateZReportsConfigurationDetails("Config", "CredentialID", credentialID);
		updateZReportsConfigurationDetails("Config", "ATKey", null);
		zrConfigForm.setOauth(false);
		zrConfigForm.setResetATKey(false);
		// The status is set to OAUTHSUCCESS only when this save returns without an exception.
		saveConfigDetails(zrConfigForm, false, null);
		DataSyncer.getInstance().updateSyncStatus("OAUTHSUCCESS", zrHandler.getResourceBuldleString("sdp.admin.zreports.configuration.saved"));
	}

	public void setZrConfigFormCache(ZRConfigurationDefForm zrConfigForm) {
		formCache.put(zrHandler.getCurrentHelpdeskID(), zrConfigForm);
	}

	public String getZRDatabaseName() throws Exception {
		Long helpdeskId = zrHandler.getCurrentHelpdeskID();
		String dbName = dbNames.get(helpdeskId);
		// Only a non-null name is cached, so an unconfigured portal queries the table on every
		// call until it has a name.
		if (dbName == null) {
			dbName = getZReportsConfigDetails("ZRDatabaseName");
			if (dbName != null) {
				dbNames.put(helpdeskId, dbName);
			}
		}
		return dbName;
	}

	/**
	 * The configured workspace name, else the one a new configuration of the portal gets.
	 */
	public String getAADBName() {
		try {
			String dbName = getZRDatabaseName();
			if (dbName == null) {
				Long helpdeskId = zrHandler.getCurrentHelpdeskID();
				// Example: a portal named IT Desk with id 5, on a license that is not MSP, gets
				// the prefix followed by _IT_Desk_5; under an MSP license every portal gets the
				// bare prefix.
				dbName = ServiceDeskUtil.isMSPLicense() ? ZRMEHandlerConstant.ME_SERVICEDESK_PLUS_ANALYTICS
						: ZRMEHandlerConstant.ME_SERVICEDESK_PLUS_ANALYTICS + "_" + zrHandler.getHelpDeskName(helpdeskId).replace(" ", "_") + "_" + helpdeskId;
			}
			// Configured and default names alike are cut to their first 50 characters; a shorter
			// name is returned whole.
			return dbName.substring(0, Math.min(dbName.length(), 50));
		} catch (Exception e) {
			ZRLogger.log(Level.INFO, "Exception in getting the workspace name", e);
			return null;
		}
	}

	/**
	 * Must follow every change of ZRDatabaseName for the current portal; otherwise
	 * getZRDatabaseName keeps returning the old name.
	 */
	public void resetZRDatabaseName() {
		dbNames.remove(zrHandler.getCurrentHelpdeskID());
	}

	public String getServerURL() throws Exception {
		return getZReportsConfigDetails("URL");
	}

	public String getAccountsURL() throws Exception {
		return getZReportsConfigDetails("ACCOUNTSURL");
	}

	/**
	 * The tables of the configured workspace: ZOHO_TABLE elements with ZOHO_TABLE_NAME and
	 * ZOHO_ROW_COUNT.
	 */
	public NodeList getWorkspaceMetadata(ReportClient reportClient) throws Exception {
		// The URI is built from the stored EmailID and the cached workspace name, so a stale name
		// cache points at the old workspace.
		return reportClient.getDatabaseMetadata(reportClient.getURI(getZReportsConfigDetails("EmailID"), getZRDatabaseName()), "ZOHO_CATALOG_INFO", null).getElementsByTagName("ZOHO_TABLE");
	}

	private void updateToolProperties(Map<String, String> values) throws Exception {
		// The file lives under the root dir; missing folders are created so the first write works
		// on a fresh install.
		File file = new File(zrHandler.getRootDir() + "zreports" + File.separator + "uploadtool" + File.separator + "conf" + File.separator + "zrUploadTool.properties");
		file.getParentFile().mkdirs();
		Properties toolProps = new Properties();
		// Read, merge, write: keys already in the file but not in values are kept, keys in values
		// overwrite, and a missing file starts empty.
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				toolProps.load(in);
			}
		}
		toolProps.putAll(values);
		try (OutputStream out = new FileOutputStream(file)) {
			toolProps.store(out, "Settings of the analytics upload");
		}
	}

	/**
	 * Sets the upload's proxy: HOST, PORT, USERNAME and PASSWORD of zrProxyConfig.
	 */
	public void updateProxyInUploadTool(HashMap zrProxyConfig) throws Exception {
		Map<String, String> values = new HashMap<String, String>();
		// All four keys are always written, and a missing one becomes an empty string, so a proxy
		// without a user clears the PROXY_USERNAME and PROXY_PASSWORD of an earlier one. Example:
		// HOST h and PORT 3128 give PROXY_HOST=h, PROXY_PORT=3128, PROXY_USERNAME= and
		// PROXY_PASSWORD=.
		for (String key : new String[] { "HOST", "PORT", "USERNAME", "PASSWORD" }) {
			Object value = zrProxyConfig.get(key);
			values.put("PROXY_" + key, value == null ? "" : String.valueOf(value));
		}
		updateToolProperties(values);
	}

	/**
	 * Sets the time zone the upload writes times in to the server's.
	 */
	public void updateTimeZoneCodeInZRUploadTool() throws Exception {
		// The id of the JVM's default time zone, such as Europe/Berlin, replaces TIMEZONE and
		// leaves the other settings alone.
		updateToolProperties(Map.of("TIMEZONE", TimeZone.getDefault().getID()));
	}

	/**
	 * The upload's setting (zrUploadTool.properties); null when it has none.
	 */
	public String getToolProperty(String name) throws Exception {
		// Read from disk on every call, unlike zrutil.properties, so changes made by
		// updateToolProperties show at once.
		File file = new File(zrHandler.getRootDir() + "zreports" + File.separator + "uploadtool" + File.separator + "conf" + File.separator + "zrUploadTool.properties");
		Properties toolProps = new Properties();
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				toolProps.load(in);
			}
		}
		return toolProps.getProperty(name);
	}

	/**
	 * The users the workspace is shared with, as last read from the server: e-mail address to the
	 * service desk's user id (null for addresses of no user).
	 */
	public HashMap getZRSharedUsers() throws Exception {
		// SharedUsers is the comma-joined list written by refreshUsersInfoAndLicenseDetails.
		// Splitting it into a set drops duplicates, and an empty or missing value gives an empty
		// map.
		String sharedUsers = getZReportsConfigDetails("SharedUsers");
		HashSet emails = new HashSet();
		if (sharedUsers != null && !sharedUsers.isEmpty()) {
			emails.addAll(Arrays.asList(sharedUsers.split(",")));
		}
		return zrHandler.getUserIDforEmailIDList(emails);
	}

	/**
	 * Reads from the analytics server who the workspace is shared with and the server's plan and
	 * version.
	 */
	public void refreshUsersInfoAndLicenseDetails() throws Exception {
		ReportClient reportClient = ReportClientWrapper.getInstance().getReportClient();
		String emailID = getZReportsConfigDetails("EmailID");
		// Shares are read for the workspace URI and stored joined with commas, the form
		// getZRSharedUsers splits.
		List<String> users = reportClient.getShareInfo(reportClient.getURI(emailID, getZRDatabaseName()), null);
		updateZReportsConfigurationDetails("Config", "SharedUsers", String.join(",", users));
		// Plan and version are read for the account URI, not the workspace; String.valueOf stores
		// a key the server leaves out as the text null.
		Map<String, Object> plan = reportClient.getPlanInfo(reportClient.getURI(emailID), null);
		updateZReportsConfigurationDetails("Config", "Plan", String.valueOf(plan.get("plan")));
		updateZReportsConfigurationDetails("Config", "APLUSVersion", String.valueOf(plan.get("version")));
	}

	/**
	 * Whether the account has the workspace zrDatabaseName, asked with the given auth token, or
	 * the stored OAuth credentials without one. False also when the server can't be asked.
	 */
	public boolean isDatabaseExists(String accountMailID, String atKey, String isZohoUser, String zropURL, String accountsUrl, String zrDatabaseName) {
		try {
			boolean useProxy = zrHandler.getProxyDetails() != null;
			// Only for a server flagged by isZohoUser without an accounts URL: the accounts URL
			// becomes the server URL followed by /iam.
			if ("true".equalsIgnoreCase(isZohoUser) && accountsUrl == null) {
				accountsUrl = zropURL + "/iam";
			}
			ReportClient reportClient;
			// Without a token the stored CredentialID is used; when none is stored the lookup
			// throws, and the catch turns that into false.
			if (atKey != null && !atKey.isEmpty()) {
				reportClient = ReportClientWrapper.getInstance().getInstantReportClient(atKey, zropURL, accountsUrl, useProxy);
			} else {
				JSONObject credentials = zrHandler.getZROauthCredentials(getZReportsConfigDetails("CredentialID"), true);
				reportClient = ReportClientWrapper.getInstance().getInstantReportClient(credentials.getString("clientid"), credentials.getString("clientsecret"),
						credentials.optString("refreshtoken", null), zropURL, accountsUrl, useProxy);
			}
			return reportClient.isDbExist(reportClient.getURI(accountMailID), zrDatabaseName, null);
		} catch (Exception e) {
			ZRLogger.log(Level.INFO, "Exception in checking whether the workspace exists", e);
			return false;
		}
	}

	public boolean isZROP() throws Exception {
		// parseBoolean makes a missing ZROP parameter read as false.
		return Boolean.parseBoolean(getZReportsConfigDetails("ZROP"));
	}

	/**
	 * True when an account with credentials (auth token or OAuth) is configured.
	 */
	public boolean getZRIntegrationStatus() throws Exception {
		HashMap values = getZRConfiguredValues();
		// EmailID plus either an ATKey or a CredentialID is enough; saveConfigDetails removes
		// ATKey when it stores OAuth credentials, so usually only one of the two is present.
		return values.get("EmailID") != null && (values.get("ATKey") != null || values.get("CredentialID") != null);
	}

	/**
	 * True when cloud analytics servers are offered (CLIENT_GRIDS).
	 */
	public boolean enableZAInteg() throws Exception {
		// isConfig is false, so only the offered servers count and the configured one does not; an
		// empty or unreadable CLIENT_GRIDS gives false.
		return getClientGrids(false).length() > 0;
	}

	/**
	 * Keeps the data of the last month months in the workspace at each upload; 0 or none keeps all.
	 */
	public void saveZRRetentionSchedule(String month) throws Exception {
		// Negative values are refused, text that is not a number throws NumberFormatException from
		// parseInt, and null or empty removes EveryMonth. Example: 6 is stored as 6 and 0 as 0.
		if (month != null && !month.isEmpty() && Integer.parseInt(month) < 0) {
			throw new IllegalArgumentException("The retention can not be negative: " + month);
		}
		updateZReportsConfigurationDetails("Schedule", "EveryMonth", month == null || month.isEmpty() ? null : month);
	}

	/**
	 * Stores the upload schedule as EveryDay: At@H:mm, Repeat:hours, or None when scheduleTime is
	 * null.
	 */
	public void saveSchedule(String typeOfSchedule, String scheduleTime) throws Exception {
		// Examples: At with 9:30 stores At@9:30 as given, without checking the format; Repeat with
		// 06 stores Repeat:6 after parseInt. Any other type stores None, and a Repeat time that is
		// not a number throws.
		String everyDay = "None";
		if (scheduleTime != null && "At".equalsIgnoreCase(typeOfSchedule)) {
			everyDay = "At@" + scheduleTime;
		} else if (scheduleTime != null && "Repeat".equalsIgnoreCase(typeOfSchedule)) {
			everyDay = "Repeat:" + Integer.parseInt(scheduleTime);
		}
		updateZReportsConfigurationDetails("Schedule", "EveryDay", everyDay);
	}

	/**
	 * Removes the portal's configuration: its upload schedule, OAuth credentials and every stored
	 * parameter. The workspace on the analytics server stays.
	 */
	public void removeConfigurationDetails(HttpServletRequest request) throws Exception {
		Long helpdeskId = zrHandler.getCurrentHelpdeskID();
		// The task is removed first so no upload starts for a portal whose configuration is being
		// deleted. CredentialID is read before the rows go, since it is lost with them.
		zrHandler.suspendTask(SyncOperations.getTaskName(helpdeskId));
		zrHandler.deleteOauthCredentials(getZReportsConfigDetails("CredentialID"));
		// Deletes every row of the portal in one call, schedule and shared users included.
		DataAccess.delete(portalCriteria());
		// The caches are cleared after the delete so no later call for this portal sees the
		// removed configuration.
		ReportClientWrapper.getInstance().resetReportClient();
		resetZRDatabaseName();
		zropUrls.remove(helpdeskId);
		formCache.remove(helpdeskId);
		zrHandler.populateUserAuditLog(String.valueOf(zrHandler.getUserId()), "ZAnalytics_Integ", "Advanced analytics configuration removed", 1, 3);
	}

	/**
	 * The integration's property (zreports/conf/zrutil.properties); null when it has none.
	 */
	public String getPropertyValue(String property_name) {
		// Loaded once; a failed read is logged and leaves an empty set, so every property then
		// reads null.
		if (properties == null) {
			Properties props = new Properties();
			try (InputStream in = new FileInputStream(zrHandler.getRootDir() + "zreports" + File.separator + "conf" + File.separator + "zrutil.properties")) {
				props.load(in);
			} catch (Exception e) {
				ZRLogger.log(Level.INFO, "Exception in reading zrutil.properties", e);
			}
			properties = props;
		}
		return properties.getProperty(property_name);
	}

	/**
	 * The cloud analytics servers (GlobalConfig ZReports CLIENT_GRIDS: serverUrl, accountsUrl,
	 * templateUserName). With isConfig the configured one comes first, with its stored client
	 * (clientid, clientsecret, refreshtoken), so that the servers count from 1.
	 */
	public JSONArray getClientGrids(boolean isConfig) {
		JSONArray grids = new JSONArray();
		try {
			// CLIENT_GRIDS holds the text of a JSON array; with no setting the list of offered
			// servers is empty.
			String setting = GlobalConfigUtil.getInstance().getGlobalConfigValue("CLIENT_GRIDS", "ZReports");
			JSONArray offered = setting == null ? new JSONArray() : new JSONArray(setting);
			if (isConfig) {
				HashMap values = getZRConfiguredValues();
				// Missing parameters become empty strings, so the configured entry always has all
				// three keys.
				JSONObject configured = new JSONObject().put("serverUrl", values.getOrDefault("URL", "")).put("accountsUrl", values.getOrDefault("ACCOUNTSURL", ""))
						.put("templateUserName", values.getOrDefault("TemplateEmailId", ""));
				if (values.get("CredentialID") != null) {
					JSONObject credentials = zrHandler.getZROauthCredentials(values.get("CredentialID"), true);
					// The stored client's keys are copied into the configured entry. Example: two
					// offered servers with isConfig give three entries, the configured one at
					// index 0.
					for (String key : credentials.keySet()) {
						configured.put(key, credentials.get(key));
					}
				}
				grids.put(configured);
			}
			grids.putAll(offered);
		} catch (Exception e) {
			ZRLogger.log(Level.INFO, "Exception in reading the analytics servers", e);
		}
		return grids;
	}

	/**
	 * The page of the configured workspace on the analytics server zrOpURL (the configured server
	 * when null).
	 */
	public String getZohoAnalyticsClientURL(String zrOpURL) {
		try {
			// Example: a server URL S and a stored DBID 123 give S/workspace/123.
			return (zrOpURL != null ? zrOpURL : getServerURL()) + "/workspace/" + getZReportsConfigDetails("DBID");
		} catch (Exception e) {
			ZRLogger.log(Level.INFO, "Exception in building the workspace URL", e);
			return null;
		}
	}

	/**
	 * Finds the configured workspace again (making it when it is gone), stores its id and uploads
	 * all the data again from the configured date.
	 */
	public void repopulateZReportsandSync() throws Exception {
		// Fails early with NOT_CONFIGURED when no account or credentials are stored.
		if (!getZRIntegrationStatus()) {
			throw new IntegrationException(IntegrationException.NOT_CONFIGURED);
		}
		// The id is refreshed before the upload, so a workspace deleted on the server is created
		// again and the sync writes to its new id.
		refreshWorkspaceID();
		String fromDate = getZReportsConfigDetails("FromDate");
		// FromDate is stored as the text of a long; without one, -1 is passed.
		SyncOperations.getInstance().doInitialSync(fromDate == null ? -1 : Long.parseLong(fromDate));
	}

	/**
	 * Finds the configured workspace again, making it when it is gone, and stores its id.
	 */
	public void refreshWorkspaceID() throws Exception {
		ReportClient reportClient = ReportClientWrapper.getInstance().getReportClient();
		// Uses the cached client and the cached workspace name, so a name change without
		// resetZRDatabaseName would look up the old workspace.
		updateZReportsConfigurationDetails("Config", "DBID", getOrCreateWorkspace(reportClient, getZReportsConfigDetails("EmailID"), getZRDatabaseName()));
	}

	/**
	 * The on-premises analytics server the portal is configured with; null for none or the cloud.
	 */
	public String getZROPIntegratedURL() {
		try {
			// Any failure is logged and reads as null, the same as a cloud or missing
			// configuration.
			return isZROP() ? getServerURL() : null;
		} catch (Exception e) {
			ZRLogger.log(Level.INFO, "Exception in reading the analytics server", e);
			return null;
		}
	}

	public String getZropUrlByCache() {
		Long helpdeskId = zrHandler.getCurrentHelpdeskID();
		String url = zropUrls.get(helpdeskId);
		// Null results are not cached, so a cloud portal reads its configuration on every call;
		// saveConfigDetails and removeConfigurationDetails drop the cached URL.
		if (url == null) {
			url = getZROPIntegratedURL();
			if (url != null) {
				zropUrls.put(helpdeskId, url);
			}
		}
		return url;
	}

	/**
	 * How many portals are configured with an on-premises (isOP) or a cloud analytics server.
	 */
	public int getIntegHelpDesksCount(boolean isOP) {
		try {
			// Counts ZROP rows across all portals, since no HELPDESKID criteria is added. Each
			// configured portal has one such row, so the row count is the portal count. A failure
			// counts as 0.
			return DataAccess.get(TABLE, new Criteria(Column.getColumn(TABLE, "PARAMETER"), "ZROP", QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn(TABLE, "PARAMVALUE"), String.valueOf(isOP), QueryConstants.EQUAL))).size(TABLE);
		} catch (Exception e) {
			ZRLogger.log(Level.INFO, "Exception in counting the configured portals", e);
			return 0;
		}
	}

	/**
	 * True when the account belongs to an organization of the analytics server.
	 */
	public boolean isZROrgUser() throws Exception {
		String orgId = getZReportsConfigDetails("orgId");
		// The text null is treated like a missing or empty orgId.
		return orgId != null && !orgId.isEmpty() && !"null".equals(orgId);
	}

	/**
	 * Drops the session the portal holds with the on-premises server, so that the next request
	 * signs in afresh.
	 */
	public void logOutZROPUser(long accountId) throws Exception {
		// Only the cached client is reset; accountId is used for nothing but the audit entry.
		ReportClientWrapper.getInstance().resetReportClient();
		zrHandler.populateUserAuditLog(String.valueOf(accountId), "ZAnalytics_Integ", "Signed out of the analytics server", 1, 5);
	}

	public boolean isDisableSSO() throws Exception {
		// A missing isSSOEnabled parses as false, so SSO counts as disabled until a save stores
		// true.
		return !Boolean.parseBoolean(getZReportsConfigDetails("isSSOEnabled"));
	}

	/**
	 * Removes the stored auth token of the on-premises server URL (any server when null).
	 */
	public void deleteAuthToken(String URL) throws Exception {
		// The URL must match the stored URL exactly, as text; a different one changes nothing.
		if (URL == null || URL.equals(getServerURL())) {
			updateZReportsConfigurationDetails("Config", "ATKey", null);
			ReportClientWrapper.getInstance().resetReportClient();
		}
	}
}
