// Stand-in for the maker's cache manager: holds the repository registered at boot and spreads table-change notices.
package com.adventnet.persistence.cache;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CacheManager {

	private static final Logger LOGGER = Logger.getLogger(CacheManager.class.getName());
	private static volatile CacheRepository cacheRepository;
	private static final List<Consumer<String>> TABLE_LISTENERS = new CopyOnWriteArrayList<Consumer<String>>();

	private CacheManager() {
	}

	/** The repository registered at boot, or null before it. */
	public static CacheRepository getCacheRepository() {
		return cacheRepository;
	}

	public static void setCacheRepository(CacheRepository repository) {
		cacheRepository = repository;
	}

	/** listener receives the table name (as the writer wrote it) after each write to that table. */
	public static void addTableListener(Consumer<String> listener) {
		TABLE_LISTENERS.add(listener);
	}

	/**
	 * Called by the persistence layer after every committed write to tableName; tells the
	 * repository and every listener. A failing listener is logged and the others still run.
	 */
	public static void tableChanged(String tableName) {
		CacheRepository repository = cacheRepository;
		if (repository != null) {
			try {
				repository.tableChanged(tableName);
			} catch (RuntimeException e) {
				LOGGER.log(Level.WARNING, "Cache repository failed on change of " + tableName, e);
			}
		}
		for (Consumer<String> listener : TABLE_LISTENERS) {
			try {
				listener.accept(tableName);
			} catch (RuntimeException e) {
				LOGGER.log(Level.WARNING, "Table listener failed on change of " + tableName, e);
			}
		}
	}
}
