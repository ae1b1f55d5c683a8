/*
 * Runs a finished SQL statement on a connection from RelationalAPI, closes it, logs the number of
 * changed rows, and reports the written table to CacheManager so cached reads of that table follow
 * the change.
 */
package com.calvodex.servicedesk.utils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.cache.CacheManager;

/**
 * Runs SQL statements that the program builds itself, as they are written.
 */
public class SDQueryExecutor {
	private static Logger logger = Logger.getLogger(SDQueryExecutor.class.getName());
	/**
	 * Captures the table name after a leading INSERT INTO, UPDATE or DELETE FROM in any case, e.g.
	 * "update Foo set ..." gives Foo; dotted names keep their prefix.
	 */
	private static final Pattern WRITTEN_TABLE = Pattern.compile("^\\s*(?:INSERT\\s+INTO|UPDATE|DELETE\\s+FROM)\\s+([\\w.]+)", Pattern.CASE_INSENSITIVE);

	/**
	 * Executes an INSERT, UPDATE or DELETE statement and returns the number of rows it changed.
	 * The table it writes is then reported to the caches.
	 */
	public static int execUpdate(String sql) throws SQLException {
		int count;
		// try-with-resources closes the statement, then the connection, even when executeUpdate
		// throws.
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement stmt = con.createStatement()) {
			count = stmt.executeUpdate(sql);
		}
		logger.log(Level.FINE, "{0} rows changed by {1}", new Object[] { count, sql });
		Matcher matcher = WRITTEN_TABLE.matcher(sql);
		// Other statement forms report no table, so no cache hears of them.
		if (matcher.find()) {
			CacheManager.tableChanged(matcher.group(1));
		}
		return count;
	}
}
