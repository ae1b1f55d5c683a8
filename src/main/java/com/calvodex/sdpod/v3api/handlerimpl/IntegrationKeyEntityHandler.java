/*
 * Generates, stores and shows integration keys for the integration key entity. On add, convertToDO
 * creates a random key, keeps the plain value on the request, writes only the encrypted value to
 * the row, and fills in a missing technician and status. add then copies that plain value into its
 * own response. Reads come from one cached DataObject that holds both tables. Authorization adds
 * one rule to the inherited check: the key's own technician may GET it.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Integration keys (IntegrationKeyDefinition, their roles in IntegrationKeyRoles). A key is made
 * when the record is added: stored encrypted, shown in plain only in the response of that add. The
 * key's technician may read it besides the roles the entity names.
 */
public class IntegrationKeyEntityHandler extends CachedEntityHandler {

	/**
	 * Cache entry that holds the merged definitions and roles DataObject, registered against the
	 * entity's cache tables.
	 */
	private static final String CACHE_KEY = "INTEGRATION_KEY_ENTITY_DO";
	/**
	 * Name of the transient request value that carries the plain key from convertToDO to add
	 * within one request.
	 */
	private static final String PLAIN_KEY = "INTEGRATION_KEY_PLAIN";

	public IntegrationKeyEntityHandler(Entity entity) {
		super(entity);
	}

	/**
	 * Every key, still encrypted, with every role row; callers do not change it.
	 */
	@Override
	public DataObject getFromCache() throws Exception {
		DataObject dob = (DataObject) CacheUtil.getFromCache(CACHE_KEY);
		// On a cache miss both tables are read in full and merged, so a single object answers key
		// and role lookups.
		if (dob == null) {
			dob = DataAccess.get(getTableName(), null);
			dob.merge(DataAccess.get("IntegrationKeyRoles", null));
			CacheUtil.addToCache(CACHE_KEY, dob, entity.getCacheTables());
		}
		return dob;
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject bean, APIRequest apiRequest) throws Exception {
		if (super.isAuthorized(info, definedRoles, bean, apiRequest)) {
			return true;
		}
		// The fallback applies only to GET with a bean present. Every other operation depends only
		// on the inherited check.
		JSONObject technician = bean != null && info.originalEntityOperation == EntityOperation.GET ? bean.optJSONObject("technician") : null;
		// Compared as strings: userId 5 becomes "5" and matches a technician of {"id":"5"}.
		return technician != null && String.valueOf(apiRequest.userId).equals(technician.optString("id"));
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dob = super.convertToDO(apiRequest);
		if (apiRequest.operation == EntityOperation.ADD) {
			Row row = dob.getFirstRow(getTableName());
			// A 36-character UUID in upper case, hyphens kept.
			String key = UUID.randomUUID().toString().toUpperCase();
			// Saved before encryption, because the row only ever holds the encrypted form.
			apiRequest.setTransientValue(PLAIN_KEY, key);
			row.set("INTEGRATIONKEY", CryptoUtil.encrypt(key));
			if (row.get("TECHNICIANID") == null) {
				row.set("TECHNICIANID", apiRequest.userId);
			}
			if (row.get("STATUS") == null) {
				row.set("STATUS", "active");
			}
		}
		return dob;
	}

	@Override
	protected APIResult add(APIRequest apiRequest) throws Exception {
		APIResult result = super.add(apiRequest);
		((JSONObject) result.er.getData()).put("key", apiRequest.getTransientValue(PLAIN_KEY));
		return result;
	}
}
