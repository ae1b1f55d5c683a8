/*
 * Keeps values in two static stores: CACHE, one concurrent map for plain keys and key-and-sub-key
 * pairs, and LRU_CACHES, one access-ordered map per key. Both hold Entry objects, and
 * tableChanged, registered when the class loads, sweeps both.
 */
package com.adventnet.servicedesk.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.cache.CacheManager;

/**
 * In-process cache of the product. An entry is stored under a key, or under a key and a sub key,
 * with the tables its value was built from; a change to any of those tables drops the entry.
 * Entries stored without tables stay until they are replaced. The LRU caches keep at most
 * LRU_SIZE entries per key and drop the least recently used one beyond that.
 */
public class CacheUtil {
	private static final int LRU_SIZE = 1000;
	/**
	 * Plain entries use the String key and sub-key entries a two-element list, so the two kinds
	 * never collide; ConcurrentHashMap rejects a null key.
	 */
	private static final Map<Object, Entry> CACHE = new ConcurrentHashMap<Object, Entry>();
	private static final Map<String, Map<Object, Entry>> LRU_CACHES = new ConcurrentHashMap<String, Map<Object, Entry>>();

	static {
		CacheManager.addTableListener(CacheUtil::tableChanged);
	}

	/**
	 * A cached value with the (upper-cased) tables it was built from; SDPCacheRepositoryImpl keeps
	 * its entries the same way.
	 */
	public static class Entry {
		public final Object value;
		public final Set<String> tables = new HashSet<String>();

		public Entry(Object value, List<String> tableNames) {
			this.value = value;
			// A null list leaves tables empty, so no table change ever drops the entry.
			if (tableNames != null) {
				for (String table : tableNames) {
					tables.add(table.toUpperCase(Locale.ROOT));
				}
			}
		}
	}

	public static Object getFromCache(String key) {
		return getValue(CACHE.get(key));
	}

	public static Object getFromCache(String key, Object subKey) {
		// Lists compare by their elements, so a new list of an equal key and sub key finds the
		// stored entry.
		return getValue(CACHE.get(Arrays.asList(key, subKey)));
	}

	/**
	 * With copy set, a cached DataObject is returned as a copy the caller may change.
	 */
	public static Object getFromCache(String key, Object subKey, boolean copy) {
		Object value = getFromCache(key, subKey);
		return copy && value instanceof DataObject ? ((DataObject) value).clone() : value;
	}

	public static void addToCache(String key, Object value, List<String> tableNames) {
		CACHE.put(key, new Entry(value, tableNames));
	}

	public static void addToCache(String key, Object subKey, Object value, List<String> tableNames) {
		CACHE.put(Arrays.asList(key, subKey), new Entry(value, tableNames));
	}

	public static Object getFromLRUCache(String key, Object subKey) {
		Map<Object, Entry> lru = LRU_CACHES.get(key);
		return lru == null ? null : getValue(lru.get(subKey));
	}

	public static void addToLRUCache(String key, Object subKey, Object value, List<String> tableNames) {
		// The true flag orders by access, so every get moves the entry to the newest end; the map
		// is synchronized because reads also reorder it.
		LRU_CACHES.computeIfAbsent(key, k -> Collections.synchronizedMap(new LinkedHashMap<Object, Entry>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<Object, Entry> eldest) {
				return size() > LRU_SIZE;
			}
		})).put(subKey, new Entry(value, tableNames));
	}

	private static Object getValue(Entry entry) {
		return entry == null ? null : entry.value;
	}

	private static void tableChanged(String tableName) {
		String table = tableName.toUpperCase(Locale.ROOT);
		// Both sides are upper-cased with Locale.ROOT, so matching ignores case without
		// locale-specific mappings.
		CACHE.values().removeIf(entry -> entry.tables.contains(table));
		for (Map<Object, Entry> lru : LRU_CACHES.values()) {
			// Iterating a synchronized map's views requires holding its lock, so removeIf runs
			// inside this block.
			synchronized (lru) {
				lru.values().removeIf(entry -> entry.tables.contains(table));
			}
		}
	}
}
