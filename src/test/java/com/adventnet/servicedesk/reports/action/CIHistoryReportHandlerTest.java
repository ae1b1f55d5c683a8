/*
 * Runs the CI history report through ReportRun as different users on the seeded CI data. The steps
 * share state per user: the page step comes first, show_report_page runs the report, and the later
 * steps (next page, print preview, save) work on the report last run. A saved report is reopened
 * and edited by another user. Criteria operators are fetched as XML, and a user without report
 * rights is sent to the error page.
 */
package com.adventnet.servicedesk.reports.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The CI history report steps over /CIHistoryReport.do on the seeded CI history. */
class CIHistoryReportHandlerTest {

	private static final String PAGE = "/jsp/reports/ReportPage.jsp";

	/** Runs the report of the last ten days for CIs named like "server", as technician. */
	static ReportRun runReport() throws Exception {
		// The report page step runs before show_report_page, in the same order as the
		// page-then-run flow used everywhere else in these tests.
		ReportRun.get("technician", "/CIHistoryReport.do", "module", "CIHistoryPage");
		// Covers the last ten days up to today and looks for "server". On the seeded data this
		// keeps mail-server-01 and leaves out core-switch by the criteria and db-server-01 by the
		// date.
		return ReportRun.get("technician", "/CIHistoryReport.do", "module", "show_report_page", "dateFilterColumn", "307", "preDateFilterType", "custom",
				"preFromDate", LocalDate.now().minusDays(10).toString(), "preToDate", LocalDate.now().toString(),
				"criteria_column", "301", "criteria_id", "3", "criteria_value", "server");
	}

	@Test
	void reportIsRunPagedSavedAndReopened() throws Exception {
		ReportRun page = ReportRun.get("technician", "/CIHistoryReport.do", "module", "CIHistoryPage");
		assertEquals(PAGE, page.req.forwardedTo);
		assertTrue(((Map) page.attr("date_columns")).containsValue("Modified Time"));

		ReportRun run = runReport();
		String html = run.report();
		assertTrue(html.contains("mail-server-01") && html.contains("32 GB") && html.contains("Floor 3"), html);
		assertFalse(html.contains("core-switch"), "left out by the criteria");
		assertFalse(html.contains("db-server-01"), "left out by the date filter");
		assertEquals(1, run.attr("TOTAL_PAGES"));

		// No criteria are sent here, so the page can only show mail-server-01 if it comes from the
		// report last run.
		ReportRun next = ReportRun.get("technician", "/CIHistoryReport.do", "module", "generate_next_report_page", "TOTAL_PAGES", "1", "PAGE_INDEX", "0");
		assertTrue(next.report().contains("mail-server-01"));
		assertTrue(ReportRun.get("technician", "/CIHistoryReport.do", "module", "print_preview").report().contains("Floor 3"));

		assertEquals(PAGE, ReportRun.get("technician", "/CIHistoryReport.do", "module", "save_report").req.forwardedTo);
		// ispublic true is what lets the administrator open the technician's report further on.
		ReportRun saved = ReportRun.get("technician", "/CIHistoryReport.do", "module", "save_report_as", "reportName", "Server changes", "desc", "CI changes", "folderId", "1", "ispublic", "true");
		String body = saved.res.body.toString();
		assertTrue(body.matches("success_\\d+"), body);
		// Drops the eight characters of "success_": a body of "success_42" gives "42".
		String reportId = body.substring(8);

		ReportRun reopened = ReportRun.get("administrator", "/CIHistoryReport.do", "module", "generate_report", "report_id", reportId);
		assertTrue(reopened.report().contains("mail-server-01") && !reopened.report().contains("core-switch"));
		assertTrue(((Map) reopened.attr("folderDetails")).containsValue("General Reports"));

		ReportRun edit = ReportRun.get("administrator", "/CIHistoryReport.do", "module", "edit_report", "report_id", reportId);
		assertEquals(PAGE, edit.req.forwardedTo);
		assertEquals("CI History Report", edit.attr("CIHistory_report"));
	}

	@Test
	void criteriaOperatorsOfAColumnAsXml() throws Exception {
		ReportRun.get("technician", "/CIHistoryReport.do", "module", "CIHistoryPage");
		String xml = ReportRun.get("technician", "/CIHistoryReport.do", "module", "get_criteria_operator", "column_id", "303").res.body.toString();
		assertTrue(xml.contains("criteria_type='String'") && xml.contains("criteria_id=\"3\" criteria_name=\"contains\""), xml);
		assertFalse(xml.contains("criteria_id=\"26\""), "operators from 26 on are not offered");
		// Column 999 is unknown, yet the body must still carry something rather than stay empty.
		assertFalse(ReportRun.get("technician", "/CIHistoryReport.do", "module", "get_criteria_operator", "column_id", "999").res.body.toString().isEmpty(), "an unknown column is told");
	}

	@Test
	void refusedWithoutPermissions() throws Exception {
		ReportRun requester = ReportRun.get("requester", "/CIHistoryReport.do", "module", "CIHistoryPage");
		assertTrue(requester.req.forwardedTo.startsWith("/jsp/AuthError.jsp"));
		assertNull(requester.attr("date_columns"));
		// the technician may not modify reports: edit_report matches no step and has no view
		ReportRun edit = ReportRun.get("technician", "/CIHistoryReport.do", "module", "edit_report");
		assertNull(edit.req.forwardedTo);
		assertNull(edit.attr("CIHistory_report"));
	}
}
