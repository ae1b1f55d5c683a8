/*
 * Central helper for the current user, their roles, the product edition and the server settings,
 * reached mostly through a lazily created singleton plus some static methods. The user comes from
 * MDHThreadLocal, so answers depend on the calling thread. Edition, module and server checks read
 * GlobalConfig through GlobalConfigUtil, which in turn reads the whole-table cache kept here by
 * getGlobalConfigCache. Role checks walk logins, accounts, authorized roles and implied roles, and
 * cache each user's role names by id. Date helpers apply the user's stored formats, with
 * fallbacks.
 */
package com.adventnet.servicedesk.utils;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.TimeZoneUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;

/**
 * The current user and what the program knows of users, the product's edition and its server
 * settings. The edition and build are GlobalConfig settings of the category PRODUCT: EDITION is
 * Standard, MSP or SCP; BUILD_TYPE is ServiceDesk or AssetExplorer.
 */
public class ServiceDeskUtil {
	/**
	 * Only getProductSetting logs, when a product setting can not be read.
	 */
	private static Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());
	private static ServiceDeskUtil instance = null;

	/** Timesheets are not part of this build. */
	public static final boolean IS_TIMESHEET_ENABLED = false;

	/**
	 * Fallbacks used when the user's DATEFORMAT or TIMEFORMAT column is null or empty.
	 */
	private static final String DEFAULT_DATE_FORMAT = "dd/MM/yyyy";
	private static final String DEFAULT_TIME_FORMAT = "dd/MM/yyyy hh:mm a";
	/**
	 * The tables a cached role set is registered against in CacheUtil, matching those getUserRoles
	 * reads.
	 */
	private static final List<String> ROLE_TABLES = Arrays.asList("AaaLogin", "AaaAccount", "AaaAuthorizedRole", "AaaRole", "AaaImpliedRole");

	private ServiceDeskUtil() {
	}

	public static synchronized ServiceDeskUtil getInstance() {
		if (instance == null) {
			instance = new ServiceDeskUtil();
		}
		return instance;
	}

	public static SDAuthorizationUtil getSDAuthorizationUtil() {
		return SDAuthorizationUtil.getInstance();
	}

	// ------------------------------------------------------------------ edition

	private static String getProductSetting(String parameter, String defaultValue) {
		// Any failure is logged and turned into the default, so edition and build checks never
		// throw; a failed read makes isMSPLicense false because the default is "Standard".
		try {
			return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, "PRODUCT", defaultValue);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Could not read the product setting " + parameter, e);
			return defaultValue;
		}
	}

	public static boolean isMSPLicense() {
		// Compared ignoring case, so a stored "msp" also counts.
		return "MSP".equalsIgnoreCase(getProductSetting("EDITION", "Standard"));
	}

	public static boolean isSCPLicense() {
		return "SCP".equalsIgnoreCase(getProductSetting("EDITION", "Standard"));
	}

	public static boolean isMSPOrSCP() {
		// Reads the EDITION setting up to twice, once for each check.
		return isMSPLicense() || isSCPLicense();
	}

	public boolean isAssetBuild() {
		// An unset BUILD_TYPE counts as ServiceDesk; a value that matches neither name makes both
		// isAssetBuild and isServiceDeskBuild false.
		return "AssetExplorer".equalsIgnoreCase(getProductSetting("BUILD_TYPE", "ServiceDesk"));
	}

	public boolean isServiceDeskBuild() {
		return "ServiceDesk".equalsIgnoreCase(getProductSetting("BUILD_TYPE", "ServiceDesk"));
	}

	/**
	 * A module is enabled unless its MODULE_ENABLED setting is "false". No module ("") is always
	 * enabled.
	 */
	public boolean isModuleEnabled(String module) throws Exception {
		if (module == null || module.isEmpty()) {
			return true;
		}
		// Only the word false, in any case, disables a module: an unset value or "no" leaves it
		// enabled.
		return !"false".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue(module, "MODULE_ENABLED"));
	}

	public boolean isRestrictedAccess() throws Exception {
		// Only "true", in any case, turns restricted access on; an unset value means off.
		return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("RESTRICTED_ACCESS", "SECURITY_SETTINGS"));
	}

	// ------------------------------------------------------------------ settings

	/**
	 * Every GlobalConfig row, cached until the table changes.
	 */
	public DataObject getGlobalConfigCache() throws DataAccessException {
		DataObject globalConfigDO = (DataObject) CacheUtil.getFromCache("GLOBAL_CONFIG_DO");
		if (globalConfigDO == null) {
			// On a miss the whole table is loaded with no criteria and registered against
			// GlobalConfig, so later GlobalConfigUtil reads are served from memory.
			globalConfigDO = DataAccess.get("GlobalConfig", null);
			CacheUtil.addToCache("GLOBAL_CONFIG_DO", globalConfigDO, Collections.singletonList("GlobalConfig"));
		}
		return globalConfigDO;
	}

	public String getScheme() throws Exception {
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("SCHEME", "SERVER_SETTINGS");
	}

	/**
	 * Host and port the service desk is reached at, such as localhost:8080.
	 */
	public String getSDWebUrl() throws Exception {
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("WEB_URL", "SERVER_SETTINGS");
	}

	public boolean isOutgoingMailConfigured() throws Exception {
		String server = GlobalConfigUtil.getInstance().getGlobalConfigValue("SMTP_SERVER", "OUTGOING_MAIL");
		// A server name made only of spaces counts as not configured.
		return server != null && !server.trim().isEmpty();
	}

	// ------------------------------------------------------------------ users

	public Long getUserId() {
		// Every current-user method in this class reaches the thread's user through here.
		return MDHThreadLocal.getUserId();
	}

	/**
	 * The user signed in on the request, whose credential the security filter set on the thread
	 * serving it.
	 */
	public Long getLoggedInUserID(HttpServletRequest request) {
		// The request argument is not read; the id returned is the one held for the current
		// thread.
		return getUserId();
	}

	private Row getUserRow(Long userId) throws DataAccessException {
		// A null id returns null without querying.
		return userId == null ? null : DBUtilities.getInstance().getTheFirstRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL));
	}

	public String getUserName() throws DataAccessException {
		return getUserName(getUserId());
	}

	public String getUserName(Long userId) throws DataAccessException {
		Row user = getUserRow(userId);
		// Only FIRST_NAME is returned, not a full name.
		return user == null ? null : user.getString("FIRST_NAME");
	}

	public String getUserEMailID(Long userId) throws DataAccessException {
		Row user = getUserRow(userId);
		String email = user == null ? null : user.getString("EMAILID");
		// An address that is empty or only spaces is reported as null, as if unset.
		return email == null || email.trim().isEmpty() ? null : email;
	}

	/**
	 * The user whose e-mail address is mailId, in any letter case; null when nobody has it.
	 */
	public Long getUserIdForMail(String mailId) throws DataAccessException {
		// The false argument makes the match ignore case; if several users share an address, only
		// the first row is used.
		Row user = DBUtilities.getInstance().getTheFirstRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "EMAILID"), mailId, QueryConstants.EQUAL, false));
		return user == null ? null : user.getLong("USER_ID");
	}

	/**
	 * The user's login (AaaLogin row), or null for a user who can not sign in.
	 */
	public Row hasLogin(Long userId) throws DataAccessException {
		// Callers test the returned row against null to tell whether the user has a login.
		return DBUtilities.getInstance().getTheFirstRow("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
	}

	/**
	 * The user the program acts as on its own: the user named "System".
	 */
	public Long getSystemUser() throws DataAccessException {
		Long systemUser = (Long) CacheUtil.getFromCache("SYSTEM_USER_ID");
		if (systemUser == null) {
			// Matches FIRST_NAME "System" exactly and takes the first such row.
			Row user = DBUtilities.getInstance().getTheFirstRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "System", QueryConstants.EQUAL));
			systemUser = user == null ? null : user.getLong("USER_ID");
			// Cached against AaaUser. The check above can not tell a cached null from a cache
			// miss, so when there is no System user the lookup runs on each call.
			CacheUtil.addToCache("SYSTEM_USER_ID", systemUser, Collections.singletonList("AaaUser"));
		}
		return systemUser;
	}

	public String getDomainName(Long domainId) throws DataAccessException {
		Row domain = DBUtilities.getInstance().getTheFirstRow("DomainInfo", new Criteria(Column.getColumn("DomainInfo", "DOMAINID"), domainId, QueryConstants.EQUAL));
		return domain == null ? null : domain.getString("DOMAINNAME");
	}

	/**
	 * Technician of the portal the thread works on.
	 */
	public boolean isTechnician() throws Exception {
		// MDHUsers decides technician status for the portal the thread works on.
		return MDHUsers.getInstance().isPortalTechnician(getUserId());
	}

	public boolean isUserContainsRole(String role) throws Exception {
		return isUserContainsRole(role, getUserId());
	}

	/**
	 * True when one of the user's roles is role or implies it, directly or through other roles.
	 */
	public boolean isUserContainsRole(String role, Long userId) throws Exception {
		// A null id, as for a thread with no user, gives false without a lookup.
		return userId != null && getUserRoles(userId).contains(role);
	}

	@SuppressWarnings("unchecked")
	public Set<String> getUserRoles(Long userId) throws Exception {
		// Cached per user id in an LRU cache; only a null from the cache triggers the walk, and an
		// empty set is stored like any other.
		Set<String> roles = (Set<String>) CacheUtil.getFromLRUCache("USER_ROLES", userId);
		if (roles == null) {
			roles = new HashSet<String>();
			List<Object> loginIds = getColumnValues(DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL)), "AaaLogin", "LOGIN_ID");
			// No login means no roles, and the empty set is still cached below.
			if (!loginIds.isEmpty()) {
				List<Object> accountIds = getColumnValues(DataAccess.get("AaaAccount", new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginIds.toArray(), QueryConstants.IN)), "AaaAccount", "ACCOUNT_ID");
				if (!accountIds.isEmpty()) {
					// The user's directly granted role ids seed a stack of roles still to visit.
					Deque<Object> pending = new ArrayDeque<Object>(getColumnValues(DataAccess.get("AaaAuthorizedRole", new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), accountIds.toArray(), QueryConstants.IN)), "AaaAuthorizedRole", "ROLE_ID"));
					// The implied-role table is read whole, once, and filtered in memory for each
					// role, avoiding a query per step.
					DataObject impliedDO = DataAccess.get("AaaImpliedRole", null);
					DataObject roleDO = MDHUsers.getInstance().getRoleDOFromCache();
					// Ids already visited; this stops cycles and repeats, so if A implies B and B
					// implies A, each is visited once.
					Set<Object> seen = new HashSet<Object>();
					while (!pending.isEmpty()) {
						Object roleId = pending.pop();
						if (seen.add(roleId)) {
							Row role = roleDO.getRow("AaaRole", new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), roleId, QueryConstants.EQUAL));
							// A role id with no AaaRole row adds no name, but its implied roles
							// are still followed.
							if (role != null) {
								roles.add(role.getString("NAME"));
							}
							Iterator<Row> implied = impliedDO.getRows("AaaImpliedRole", new Criteria(Column.getColumn("AaaImpliedRole", "ROLE_ID"), roleId, QueryConstants.EQUAL));
							while (implied.hasNext()) {
								// Pushing makes the walk depth first. For example, a direct role
								// Admin implying Technician, which in turn implies Requester,
								// yields {Admin, Technician, Requester}.
								pending.push(implied.next().get("IMPLIEDROLE_ID"));
							}
						}
					}
				}
			}
			// Registered against ROLE_TABLES, which ties the cached set to the tables it was built
			// from.
			CacheUtil.addToLRUCache("USER_ROLES", userId, roles, ROLE_TABLES);
		}
		return roles;
	}

	/**
	 * Values come back in row order, with duplicates and nulls kept.
	 */
	private static List<Object> getColumnValues(DataObject dataObject, String tableName, String columnName) {
		List<Object> values = new ArrayList<Object>();
		Iterator<Row> rows = dataObject.getRows(tableName);
		while (rows.hasNext()) {
			values.add(rows.next().get(columnName));
		}
		return values;
	}

	// ------------------------------------------------------------------ dates

	public static String getDateFormatForUser(Long userId) throws DataAccessException {
		String format = getUserSetting(userId, "DATEFORMAT");
		return format != null ? format : DEFAULT_DATE_FORMAT;
	}

	public static String getTimeFormatForUser(Long userId) throws DataAccessException {
		String format = getUserSetting(userId, "TIMEFORMAT");
		return format != null ? format : DEFAULT_TIME_FORMAT;
	}

	private static String getUserSetting(Long userId, String columnName) throws DataAccessException {
		Row user = getInstance().getUserRow(userId);
		String value = user == null ? null : user.getString(columnName);
		// An empty column counts as unset, so the caller's default applies.
		return value == null || value.isEmpty() ? null : value;
	}

	/**
	 * time (milliseconds) as date and time in the user's format and time zone; defaultValue when
	 * time is null or not positive.
	 */
	public static String getTimeAsString(Long userId, Long time, String defaultValue) throws DataAccessException {
		// Zero or negative times are treated as no time; for example, 0 returns defaultValue
		// unchanged.
		if (time == null || time <= 0) {
			return defaultValue;
		}
		// TimeZoneUtil formats the time in the user's zone, using the user's time format or the
		// default one.
		return TimeZoneUtil.getDatePersonalized(time, getTimeFormatForUser(userId), userId);
	}

	public static String getTimeAsString(Long time, String defaultValue) throws DataAccessException {
		return getTimeAsString(getInstance().getUserId(), time, defaultValue);
	}

	// ------------------------------------------------------------------ text and log

	/**
	 * value without its HTML tags, with the common entities turned back into characters.
	 */
	public String getHTMLStrippedValue(String value) {
		if (value == null) {
			return null;
		}
		// (?s) lets a tag span lines, and [^>]* stops at the first >, so "<b>x</b>" becomes "x".
		// &amp; is decoded last, so "&amp;lt;" ends as "&lt;" and is not decoded twice.
		return value.replaceAll("(?s)<[^>]*>", "").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
				.replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
	}

	/**
	 * Records an entry of the system log (SystemLog) for the current user and portal.
	 */
	public void populateSystemLog(String module, String entity, String message, String description, int logType, int operation) throws DataAccessException {
		DataObject dataObject = new WritableDataObject();
		Row row = new Row("SystemLog");
		row.set("MODULE", module);
		row.set("ENTITY", entity);
		row.set("MESSAGE", message);
		row.set("DESCRIPTION", description);
		row.set("LOGTYPE", logType);
		row.set("OPERATION", operation);
		// The user and helpdesk are taken from the current thread's context.
		row.set("USERID", getUserId());
		row.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
		// Time of the call in epoch milliseconds.
		row.set("LOGTIME", System.currentTimeMillis());
		dataObject.addRow(row);
		DataAccess.add(dataObject);
	}
}
