/*
 * Helpers that boot the application on a named in-memory H2 database, add rows through DataAccess,
 * run the boot again on the same database, and run raw SQL. boot comes first, because it sets the
 * database URL and the thread's user that the other helpers work with.
 */
package com.calvodex.servicedesk.test;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.server.SDStartupListener;

import java.sql.Connection;
import java.sql.Statement;

/**
 * Data made for a test: the boot on an in-memory database of its own (signed in as the
 * administrator), rows added through the persistence layer, and DDL the program leaves to others.
 */
public class TestData {

	private TestData() {
	}

	/**
	 * Boots on jdbc:h2:mem:name and returns the administrator's id, the thread's user.
	 */
	public static Long boot(String name) throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the database for the whole JVM, so restart finds the same data;
		// a different name gives a fresh database.
		System.setProperty("sd.db.url", "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
		SDStartupListener.boot();
		// The administrator is found by login NAME in AaaLogin, and its USER_ID becomes the
		// thread's user.
		Long admin = DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), "administrator", QueryConstants.EQUAL)).getFirstRow("AaaLogin").getLong("USER_ID");
		MDHThreadLocal.setUserId(admin);
		return admin;
	}

	/**
	 * Adds a row (column, value, column, value ...) and returns its idColumn value.
	 */
	public static Long insert(String table, String idColumn, Object... columnValues) throws Exception {
		Row row = new Row(table);
		// Arguments come in pairs, name then value; an odd count throws
		// ArrayIndexOutOfBoundsException at the last name.
		for (int i = 0; i < columnValues.length; i += 2) {
			row.set((String) columnValues[i], columnValues[i + 1]);
		}
		DataObject dob = new WritableDataObject();
		dob.addRow(row);
		DataAccess.add(dob);
		// The id is read from the row after the add; a null idColumn gives null.
		return idColumn == null ? null : row.getLong(idColumn);
	}

	/**
	 * A restart on the same database: the task engine's schedules taskNames are gone (it keeps
	 * them in memory) and the boot runs again.
	 */
	public static void restart(String... taskNames) {
		for (String taskName : taskNames) {
			Scheduler.getInstance().removeTask(taskName);
		}
		// Reinitializes the relational layer before the boot runs again, while sd.db.url still
		// names the same database.
		RelationalAPI.getInstance().initialize(null, null, null);
		SDStartupListener.boot();
	}

	public static void exec(String sql) throws Exception {
		// The connection and the statement are both closed after the single statement runs.
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement stmt = con.createStatement()) {
			stmt.execute(sql);
		}
	}
}
