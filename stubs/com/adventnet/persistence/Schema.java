// Part of the persistence stand-in: cached live-schema lookups and SQL identifier quoting (package internal).
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

final class Schema {

	private static final Logger LOGGER = Logger.getLogger(Schema.class.getName());
	private static final Map<String, TableDefinition> CACHE = new ConcurrentHashMap<String, TableDefinition>();
	private static volatile String cachedFor;

	private Schema() {
	}

	/** The table as the database holds it (cached), or null when unknown or no database is set. */
	static TableDefinition table(String tableName) {
		String url = RelationalAPI.getInstance().getJdbcUrl();
		if (url == null || tableName == null) {
			return null;
		}
		if (!url.equals(cachedFor)) {
			CACHE.clear();
			cachedFor = url;
		}
		String key = tableName.toUpperCase(Locale.ROOT);
		TableDefinition td = CACHE.get(key);
		if (td == null) {
			try {
				td = MetaDataUtil.getTableDefinitionByName(tableName);
			} catch (SQLException e) {
				LOGGER.log(Level.FINE, "No metadata for " + tableName, e);
				return null;
			}
			if (td != null) {
				CACHE.put(key, td);
			}
		}
		return td;
	}

	static void invalidate(String tableName) {
		CACHE.remove(tableName.toUpperCase(Locale.ROOT));
	}

	static ColumnDefinition column(String tableName, String columnName) {
		TableDefinition td = table(tableName);
		return td == null ? null : td.getColumnDefinitionByName(columnName);
	}

	static String tableSql(String tableName) {
		TableDefinition td = table(tableName);
		return quote(td != null ? td.getTableName() : tableName.toUpperCase(Locale.ROOT));
	}

	static String columnSql(String tableName, String columnName) {
		ColumnDefinition cd = column(tableName, columnName);
		return quote(cd != null ? cd.getColumnName() : columnName.toUpperCase(Locale.ROOT));
	}

	static String quote(String identifier) {
		return "\"" + identifier.replace("\"", "\"\"") + "\"";
	}
}
