/*
 * Boots the notification tests' database the way the application starts, then runs plain
 * parameterised SQL on it. `boot` must run first. `exec` and `longValue` each open their own
 * connection and bind their arguments in order from parameter 1. `exec` also tells the persistence
 * cache which table it wrote, so cached reads of that table are refreshed.
 */
package com.calvodex.servicedesk.notification.util;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.server.SDStartupListener;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/** The database of the issue-7 tests (booted like the web app) and plain SQL on it. */
public class NotifTestDB {

	public static void boot() {
		// A URL already set is kept, so a run can point the tests at another database. Otherwise
		// an in-memory H2 database is used; DB_CLOSE_DELAY=-1 keeps it alive between connections.
		if (System.getProperty("sd.db.url") == null) {
			System.setProperty("sd.db.url", "jdbc:h2:mem:servicedesk;DB_CLOSE_DELAY=-1");
		}
		SDStartupListener.boot();
		MDHThreadLocal.setHelpdeskId(1L);
	}

	public static Long userId(String login) throws Exception {
		return longValue("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", login);
	}

	/** Runs an INSERT/UPDATE/DELETE; returns the generated key of an insert, if any. */
	public static Long exec(String sql, Object... args) throws Exception {
		// Generated keys are requested only when the SQL starts with exactly "INSERT", with no
		// leading space or lower case. For other statements the method returns null.
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql, sql.startsWith("INSERT") ? PreparedStatement.RETURN_GENERATED_KEYS : PreparedStatement.NO_GENERATED_KEYS)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			ps.executeUpdate();
			try (ResultSet rs = ps.getGeneratedKeys()) {
				return rs.next() ? rs.getLong(1) : null;
			}
		} finally {
			// This runs in `finally`, so the cache is notified even when the statement fails. The
			// regex keeps the table name, e.g. "UPDATE GlobalConfig SET ..." gives "GlobalConfig".
			// SQL that doesn't match is passed on whole.
			com.adventnet.persistence.cache.CacheManager.tableChanged(sql.replaceAll("(?is)^\\s*(INSERT INTO|UPDATE|DELETE FROM)\\s+(\\w+).*", "$2"));
		}
	}

	public static Long longValue(String sql, Object... args) throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				// Null when the query returns no row; the first column is read as a Long.
				return rs.next() ? (Long) rs.getObject(1, Long.class) : null;
			}
		}
	}
}
