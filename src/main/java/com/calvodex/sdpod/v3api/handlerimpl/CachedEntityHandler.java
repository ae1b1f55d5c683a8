/*
 * A default handler that also keeps a whole-table DataObject in the cache, keyed by the entity's
 * name under one cache name shared by all entities.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * A handler for small entities read often (modules, list view filters): all rows of the
 * entity's table are kept in the cache until one of the entity's cache tables changes.
 */
public class CachedEntityHandler extends DefaultEntityHandler {

	private static final String CACHE_KEY = "V3_ENTITY_DO";

	public CachedEntityHandler(Entity entity) {
		super(entity);
	}

	/**
	 * Every row of the entity's table; callers read from it and do not change it.
	 */
	public DataObject getFromCache() throws Exception {
		DataObject dob = (DataObject) CacheUtil.getFromCache(CACHE_KEY, entity.getName());
		// On a miss the full table is read with no criteria and cached, bound to the entity's
		// cache tables so a change to any of them drops the entry.
		if (dob == null) {
			dob = DataAccess.get(getTableName(), null);
			CacheUtil.addToCache(CACHE_KEY, entity.getName(), dob, entity.getCacheTables());
		}
		return dob;
	}
}
