/*
 * Two concurrent maps hold cache entries. The portal map is keyed by a list of the thread's
 * helpdesk id and the key, so the same key stored under different portals gives separate entries.
 * The common map is keyed by the key alone. Reads and writes of the portal map depend on the
 * portal set in MDHThreadLocal on the calling thread, and tableChanged removes matching entries
 * from both maps.
 */
package com.calvodex.mdh;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.cache.CacheRepository;
import com.adventnet.servicedesk.util.CacheUtil.Entry;

/**
 * The cache repository that CacheManager hands out. The portal cache keeps a value per helpdesk
 * (the one set on the thread when it is stored and read); the common cache keeps one value for
 * all helpdesks. Each entry is dropped when one of the tables it was read from changes. With copy
 * set on a read, a cached DataObject is returned as a copy the caller may change.
 */
public class SDPCacheRepositoryImpl implements CacheRepository {
	private final Map<List<Object>, Entry> portalCache = new ConcurrentHashMap<List<Object>, Entry>();
	private final Map<String, Entry> commonCache = new ConcurrentHashMap<String, Entry>();

	public Object getFromCache(String key) {
		return getFromCache(key, null, false);
	}

	@Override
	public Object getFromCache(String key, List<String> tableNames, boolean copy) {
		// Arrays.asList gives a list whose equals and hashCode follow its elements, so the fresh
		// list built here finds the entry that addToCache stored; a null helpdesk is allowed as a
		// key element.
		return getValue(portalCache.get(Arrays.asList(MDHThreadLocal.getHelpdesk(), key)), copy);
	}

	@Override
	public void addToCache(String key, Object value, List<String> tableNames) {
		portalCache.put(Arrays.asList(MDHThreadLocal.getHelpdesk(), key), new Entry(value, tableNames));
	}

	public Object getFromCommonCache(String key, List<String> tableNames, boolean copy) {
		return getValue(commonCache.get(key), copy);
	}

	public void addToCommonCache(String key, Object value, List<String> tableNames) {
		commonCache.put(key, new Entry(value, tableNames));
	}

	@Override
	public void tableChanged(String tableName) {
		String table = tableName.toUpperCase(Locale.ROOT);
		// The table name is upper-cased before matching; every entry in either map listing that
		// table is removed.
		portalCache.values().removeIf(entry -> entry.tables.contains(table));
		commonCache.values().removeIf(entry -> entry.tables.contains(table));
	}

	private Object getValue(Entry entry, boolean copy) {
		if (entry == null) {
			return null;
		}
		// Only DataObject values are cloned; any other value is returned as stored, even with copy
		// set.
		return copy && entry.value instanceof DataObject ? ((DataObject) entry.value).clone() : entry.value;
	}
}
