/*
 * Builds the mobile app settings from the MOBILEAPPCONFIG table in three layers. The whole table
 * is read once into a cached DataObject, and a category's rows are filtered out of it. Each row is
 * then typed through the mobile_app_config entity's field definitions into a JSON object that is
 * cached per category. The session timeout and security helpers all read the SECURITY_SETTINGS
 * JSON, so they share one cache entry, and each reader catches its own exceptions and returns a
 * fallback instead.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Reads the MOBILEAPPCONFIG rows. The full DataObject and the JSON of each category are each
 * cached, and all are registered against the MOBILEAPPCONFIG table.
 */
public class MobileAppConfigUtil {
	
	
	private static final Logger LOGGER = Logger.getLogger(MobileAppConfigUtil.class.getName());
	
	public static final String SECURITY_SETTINGS = "SECURITY_SETTINGS";
	
	public static final String ALLOW_PASTE_OPTION = "allow_paste_option";
	public static final String ALLOW_ATTACHMENT_OPERATIONS = "allow_attachment_operations";
	public static final String ALLOW_SCREEN_CAPTURES = "allow_screen_captures";
	
	public static final String ALLOW_SESSION_TIMEOUT = "allow_session_timeout";
	public static final String SESSION_TIMEOUT_IN_MINS = "session_timeout_in_mins";
	
	/**
	 * Holds the four allow_ keys, which are switched on or off; SESSION_TIMEOUT_IN_MINS, which
	 * carries a number, is not in it.
	 */
	public static final List<String> ENABLEDISABLE_PARAMS_LIST;
	static{
		ENABLEDISABLE_PARAMS_LIST = Arrays.asList(ALLOW_PASTE_OPTION, ALLOW_ATTACHMENT_OPERATIONS, ALLOW_SCREEN_CAPTURES, ALLOW_SESSION_TIMEOUT);
	}
	
	public static DataObject getMobileAppConfigurationsAsDO(String category) {
		// Filters the cached full table rather than querying again, so a category lookup needs no
		// database trip once the cache is filled; a null or empty category leaves the criteria
		// null.
		DataObject mobileAppConfigDO = getMobileAppConfigurationsDOFromCache();
		try {
			Criteria categoryCriteria = null;
			if(category != null && !category.isEmpty()) {
				categoryCriteria = new Criteria(Column.getColumn("MOBILEAPPCONFIG", "CATEGORY"), category, QueryConstants.EQUAL, false);
			}
			mobileAppConfigDO = mobileAppConfigDO.getDataObject("MOBILEAPPCONFIG", categoryCriteria);
		} catch (Exception ex) {
			// On failure the unfiltered DataObject from the cache is returned, since the variable
			// is only reassigned on success.
			ex.printStackTrace();
		}
		return mobileAppConfigDO;
	}

	public static DataObject getMobileAppConfigurationsDOFromCache() {
		try {
			// A cache miss runs one query for the ID, CATEGORY, PARAMETER and PARAMVALUE columns
			// of every row and caches the result under its own key.
			DataObject configurationDO = (DataObject) CacheUtil.getFromCache("MOBILE_APP_SECURITY_CONFIG_DO");
			if(configurationDO == null) {
				SelectQuery sq = new SelectQueryImpl(Table.getTable("MOBILEAPPCONFIG"));
				sq.addSelectColumn(Column.getColumn("MOBILEAPPCONFIG", "ID"));
				sq.addSelectColumn(Column.getColumn("MOBILEAPPCONFIG", "CATEGORY"));
				sq.addSelectColumn(Column.getColumn("MOBILEAPPCONFIG", "PARAMETER"));
				sq.addSelectColumn(Column.getColumn("MOBILEAPPCONFIG", "PARAMVALUE"));
				configurationDO = DataAccessUtil.getInstance().get(sq);
				CacheUtil.addToCache("MOBILE_APP_SECURITY_CONFIG_DO", configurationDO, Arrays.asList("MOBILEAPPCONFIG"));
			}
			return configurationDO;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// An empty object without the MOBILEAPPCONFIG table, which the containsTable check in
		// getMobileAppConfigurationsAsJson tolerates.
		return new WritableDataObject();
	}
	
	public static JSONObject getMobileAppConfigurationsAsJson(String category) {
		JSONObject configJson = new JSONObject();
		try {
			
			// SECURITY_SETTINGS, matched case-insensitively, keeps its own cache key. Every other
			// category is cached under a key of its own name.
			String cacheName = MobileAppConfigUtil.SECURITY_SETTINGS.equalsIgnoreCase(category) ? "MOBILE_APP_SECURITY_CONFIG" : "MOBILE_APP_CONFIG_" + category;
			configJson = (JSONObject) CacheUtil.getFromCache(cacheName);
			// Built only on a cache miss; if any step throws, nothing is cached and the next call
			// builds it again.
			if(configJson == null) {
				JSONObject configurationJson = new JSONObject();
				DataObject mobileAppConfigDO = getMobileAppConfigurationsAsDO(category);
				
				Entity mobileAppConfigEntity = Entity.getByName("mobile_app_config");
				
				if(mobileAppConfigDO.containsTable("MOBILEAPPCONFIG")) {
					Iterator configRows = mobileAppConfigDO.getRows("MOBILEAPPCONFIG");
					while(configRows.hasNext()) {
						Row configRow = (Row) configRows.next();
						
						// The lowercased parameter is both the JSON key and the field name looked
						// up in the mobile_app_config entity.
						String field = configRow.getString("PARAMETER").toLowerCase();
						Field apiField = EntityFields.getFieldByName(mobileAppConfigEntity, field);
						FieldType type = apiField.getFieldType();
						
						String value = configRow.getString("PARAMVALUE");
						
						// Converts by field type: a BOOLEAN field holding "true" becomes true, a
						// LONG field holding "30" becomes 30L, and any other type keeps the raw
						// string.
						configurationJson.put(field , (Object) (type == FieldType.BOOLEAN ? Boolean.parseBoolean(value) : (type == FieldType.LONG ? Long.parseLong(value) : value) ) );
					}
				}
				CacheUtil.addToCache(cacheName, configurationJson, Arrays.asList("MOBILEAPPCONFIG"));
				configJson = configurationJson;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return configJson;
	}
	
	public static boolean isMobileAppSessionTimeoutEnabled() {
		// optBoolean gives false when the key is absent, so the true default applies only when
		// reading throws.
		boolean enabled = true;
		try {
			JSONObject mobileAppConfigJson = getMobileAppConfigurationsAsJson(SECURITY_SETTINGS);
			enabled = mobileAppConfigJson.optBoolean(ALLOW_SESSION_TIMEOUT);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return enabled;
	}
	
	public static long mobileAppSessionTimeoutInMins() {
		// Likewise optLong gives 0 for an absent key, so 30 is kept only if reading throws.
		long minutes = 30L;
		try {
			JSONObject mobileAppConfigJson = getMobileAppConfigurationsAsJson(SECURITY_SETTINGS);
			minutes = mobileAppConfigJson.optLong(SESSION_TIMEOUT_IN_MINS);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return minutes;
	}
	
	public static JSONObject getSecurityPropsForMobileApp() throws SDPAPIException {
		JSONObject securityProps = new JSONObject();
		try {
			
			JSONObject mobileAppConfigurationsAsJson = getMobileAppConfigurationsAsJson(SECURITY_SETTINGS);
			// Copies just the three allow_ flags, each false when absent; the session timeout
			// settings are not included.
			securityProps.put(ALLOW_PASTE_OPTION, mobileAppConfigurationsAsJson.optBoolean(ALLOW_PASTE_OPTION) );
			securityProps.put(ALLOW_ATTACHMENT_OPERATIONS, mobileAppConfigurationsAsJson.optBoolean(ALLOW_ATTACHMENT_OPERATIONS) );
			securityProps.put(ALLOW_SCREEN_CAPTURES, mobileAppConfigurationsAsJson.optBoolean(ALLOW_SCREEN_CAPTURES) );
			
		}catch(Exception ex) {
			ex.printStackTrace();
			// Any failure is turned into an SDPAPIException for the caller instead of a partial
			// object.
			throw new SDPAPIException(4004);
		}
		
		return securityProps;
	}

}
