/*
 * Seeds the API report tests' shared database once per JVM and builds their requests. `boot`
 * starts the database through TestData and returns the administrator's id. On its first call only,
 * it adds three projects and the 3500 tasks in a single INSERT ... SELECT over H2's SYSTEM_RANGE.
 * It is synchronized, so test classes booting together can't seed twice. `save` stores a report
 * row and its settings row, and `req` turns name/value pairs into a fake request's parameters.
 */
package com.calvodex.servicedesk.reports.apifw;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.servicedesk.test.ServletFakes.Req;
import com.calvodex.servicedesk.test.TestData;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * The API report tests' data: the report database (shared with the report action tests), 3500
 * project tasks of two projects (more than one 3000-row page), and saved API reports.
 */
public class APIReports {
	public static final int TASKS = 3500;
	/**
	 * Milliseconds in a day: 86,400,000.
	 */
	public static final long DAY = 24L * 60 * 60 * 1000;
	public static Long admin;
	public static Long emptyProject;

	/** Task i (1 ...): project Alpha (even i) or Beta, percentage i % 100, started i % 40 days ago. */
	public static synchronized Long boot() throws Exception {
		admin = TestData.boot("reports");
		// The empty project's id doubles as the marker that seeding is done.
		if (emptyProject == null) {
			Long alpha = TestData.insert("Projects", "PROJECTID", "TITLE", "Alpha", "CREATEDTIME", System.currentTimeMillis());
			Long beta = TestData.insert("Projects", "PROJECTID", "TITLE", "Beta", "CREATEDTIME", System.currentTimeMillis());
			emptyProject = TestData.insert("Projects", "PROJECTID", "TITLE", "Empty", "CREATEDTIME", System.currentTimeMillis());
			// CASEWHEN gives even X to Alpha. The start is now minus (X mod 40) days, e.g. task 41
			// started 1 day ago with percentage 41. DAY is cast to BIGINT because 39 × 86,400,000
			// = 3,369,600,000 overflows an int.
			try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement("INSERT INTO ProjectTasks (PROJECTID, TITLE, SCHEDULEDSTART, PERCENTAGE) "
					+ "SELECT CASEWHEN(MOD(X, 2) = 0, ?, ?), 'Task ' || X, CAST(? AS BIGINT) - MOD(X, 40) * CAST(" + DAY + " AS BIGINT), MOD(X, 100) FROM SYSTEM_RANGE(1, " + TASKS + ")")) {
				ps.setLong(1, alpha);
				ps.setLong(2, beta);
				ps.setLong(3, System.currentTimeMillis());
				ps.executeUpdate();
			}
		}
		return admin;
	}

	/** A saved API report of the project tasks (module 4) with its settings. */
	public static Long save(String title, String type, String settings) throws Exception {
		// Report of module 4 in folder 1, owned by the administrator and public. `boot` must have
		// run, or the owner is null.
		Long id = TestData.insert("CustomReport_Details", "REPORTID", "REPORTNAME", title, "TITLE", title, "REPORT_TYPE", type, "MODULE_ID", 4L, "FOLDER_ID", 1L, "OWNERID", admin,
				"ISPUBLIC", true, "CREATEDTIME", System.currentTimeMillis());
		TestData.insert("APIReport_Details", null, "REPORTID", id, "SETTINGS", settings);
		return id;
	}

	/** A request with name/value pairs (a name may come again). */
	public static Req req(String... params) {
		Req req = new Req("/APIReport.do");
		// Names and values come in pairs; an odd count makes params[i + 1] out of bounds.
		for (int i = 0; i < params.length; i += 2) {
			String[] old = req.params.get(params[i]);
			// A repeated name appends, e.g. req("a", "1", "a", "2") gives a = ["1", "2"].
			String[] values = old == null ? new String[1] : java.util.Arrays.copyOf(old, old.length + 1);
			values[values.length - 1] = params[i + 1];
			req.params.put(params[i], values);
		}
		return req;
	}
}
