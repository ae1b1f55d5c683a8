/*
 * Bounds report runs with one shared, lazily created instance. getRowCountForAPIReport divides a
 * cell budget from the report settings by the column count. applyReportStabilityRestriction and
 * endReportOperation share a map of user id to running thread, so a user's runs from the pages go
 * one at a time. Every page run must be started and ended on the same thread, because only the
 * holding thread can release its entry.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps report runs within bounds: an API report reads at most a number of cells (the
 * API_REPORT_MAX_CELLS report setting), so the more columns, the fewer rows; and a user runs one
 * report at a time from the pages (scheduled runs are not held back).
 */
public class ReportStabilityUtil {
	private static final Logger logger = Logger.getLogger(ReportStabilityUtil.class.getName());
	/**
	 * Created on the first getInstance call and kept for the life of the class loader.
	 */
	private static ReportStabilityUtil reportStabilityUtil = null;

	/** The thread running each user's report from the pages. */
	private final Map<Long, Thread> running = new ConcurrentHashMap<Long, Thread>();

	/**
	 * The operation is only written to the log; it does not change whether a run is allowed.
	 */
	public enum Operation {
		GENERATE_TABULAR_REPORT, GENERATE_MATRIX_REPORT
	}

	private ReportStabilityUtil() {
	}

	public static synchronized ReportStabilityUtil getInstance() {
		if (reportStabilityUtil == null) {
			reportStabilityUtil = new ReportStabilityUtil();
		}
		return reportStabilityUtil;
	}

	/**
	 * The most rows an API report of these columns (at least one counted) of the entity reads;
	 * the default of 300000 cells when the setting can not be read.
	 */
	public int getRowCountForAPIReport(List columns, String entityName) {
		// This default is also what stays in place when the setting is missing, blank or not a
		// whole number, because parseLong throws and the catch keeps it.
		long cells = 300000;
		try {
			cells = Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("API_REPORT_MAX_CELLS", "REPORT_SETTINGS", "300000").trim());
		} catch (Exception e) {
			logger.log(Level.WARNING, "Report :: API_REPORT_MAX_CELLS is not readable, 300000 used", e);
		}
		// Rows are the cell budget divided by the column count, with at least one column counted.
		// For example, 300000 cells over 7 columns gives 42857 rows, and a null or empty list
		// gives 300000. Math.min stops an oversized setting from overflowing the int cast.
		int rows = (int) Math.min(Integer.MAX_VALUE, cells / Math.max(1, columns == null ? 0 : columns.size()));
		logger.log(Level.FINE, "Report :: Row cap of {0} with {1} columns: {2}", new Object[] { entityName, columns == null ? 0 : columns.size(), rows });
		return rows;
	}

	/**
	 * Starts a report run of the user; a run from the pages (not scheduled) is refused while
	 * another of the same user's runs from the pages is going on. Each start is paired with
	 * endReportOperation.
	 */
	public void applyReportStabilityRestriction(Long userId, Operation operation, boolean isScheduled, boolean isAPIReport, List columns, String entityName) throws ReportException {
		if (!isScheduled) {
			// putIfAbsent claims the user's slot atomically, so two page runs that start at once
			// cannot both pass. The same thread starting again is let through, which allows nested
			// starts.
			Thread holder = running.putIfAbsent(userId, Thread.currentThread());
			if (holder != null && holder != Thread.currentThread()) {
				throw new ReportException("Another report of yours is being generated. Try again once it is done.", 70007L);
			}
		}
		// Scheduled runs reach this log without touching the map, so they never block page runs
		// and are never blocked by them.
		logger.log(Level.INFO, "Report :: {0} of {1} started by user {2} (scheduled: {3}, API: {4}, columns: {5})", new Object[] { operation, entityName, userId, isScheduled, isAPIReport, columns });
	}

	/** Ends the user's report run of this thread. */
	public void endReportOperation(Long userId) {
		if (userId != null) {
			// The two-argument remove clears the entry only while this thread holds it. An end
			// call from another thread, or from a scheduled run, therefore leaves a page run's
			// claim in place. A start that is never ended keeps the user refused.
			running.remove(userId, Thread.currentThread());
		}
	}
}
