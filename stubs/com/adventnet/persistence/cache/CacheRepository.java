// Stand-in for the maker's cache repository contract: the methods callers use on CacheManager.getCacheRepository().
package com.adventnet.persistence.cache;

import java.util.List;

public interface CacheRepository {

	/**
	 * The value cached under key, or null. tableNames are the tables the value was read from;
	 * copy asks for a copy the caller may change (IntegrationKeyUtil passes true).
	 */
	Object getFromCache(String key, List<String> tableNames, boolean copy);

	/** Caches value under key; the entry is dropped when one of tableNames changes. */
	void addToCache(String key, Object value, List<String> tableNames);

	/**
	 * Called by CacheManager.tableChanged after every write to tableName (compare names
	 * case-insensitively): entries read from that table must be dropped.
	 */
	default void tableChanged(String tableName) {
	}
}
