/*
 * Steps through the summary report wizard over the seeded requests as administrator: modules, sub
 * reports, criteria helpers, the run and every export format. The steps share state per user, so
 * each later step works on the report built by the earlier ones. That is why the export tests
 * first replay show_available_subreports, show_criteria_page and show_report_page. Further tests
 * cover the password-protected export, going back to the criteria page, saving, duplicating,
 * editing and generating a saved report, and refusals for users without rights.
 */
package com.adventnet.servicedesk.reports.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.reports.utils.CriteriaDetails;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.io.inputstream.ZipInputStream;

import org.junit.jupiter.api.Test;

/** The summary report wizard over /SummaryReport.do on the seeded requests. */
class SummaryReportHandlerTest {
	private static final String DO = "/SummaryReport.do";

	/**
	 * ISO-8859-1 turns each byte into one character without loss, so binary exports can be tested
	 * for leading markers such as "%PDF" or "PK".
	 */
	private static String bytes(ReportRun run) {
		return new String(run.res.bytes.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	@Test
	void wizardStepsMakeARealReport() throws Exception {
		// module_names is an iterator; list drains it so String.valueOf shows the names.
		assertTrue(String.valueOf(list(ReportRun.get("administrator", DO, "module", "start_page").attr("module_names"))).contains("WorkOrder"));
		ReportRun subs = ReportRun.get("administrator", DO, "module", "show_available_subreports", "moduleID", "1", "reportType", "Summary Reports", "reportTitle", "Request summary");
		// The sub reports are keyed by Long, so the lookup needs 1001L; an Integer key would not
		// match.
		assertEquals("By Status", ((Map) subs.attr("sub_reports")).get(1001L));
		// The repeated name sends both sub reports, 1001 and 1002, as one parameter.
		ReportRun criteria = ReportRun.get("administrator", DO, "module", "show_criteria_page", "displaySubReportList", "1001", "displaySubReportList", "1002");
		assertEquals(Map.of(107L, "Created Time"), criteria.attr("date_columns"));
		// The body must begin with the first day of the current month followed by "#".
		assertTrue(ReportRun.get("administrator", DO, "module", "get_abs_date", "filter_id", "4").res.body.toString().startsWith(LocalDate.now().withDayOfMonth(1) + "#"));
		// Column 107 is the Created Time date column listed just above, and its input type comes
		// back as the class name java.util.Date.
		assertTrue(ReportRun.get("administrator", DO, "module", "get_input_type", "moduleID", "1", "column_id", "107").res.body.toString().equals("java.util.Date"));
		assertTrue(bytes(ReportRun.get("administrator", DO, "module", "get_criteria", "moduleID", "1", "column_id", "103")).contains("starts with"));
		assertEquals(List.of("Closed", "Open", "Resolved"), ReportRun.get("administrator", DO, "module", "datapicker", "moduleID", "1", "column_id", "103").attr("col_data"));
		// The body must be only digits: the new folder's id.
		assertTrue(ReportRun.get("administrator", DO, "module", "create_new_folder", "folder_name", "Summary folder", "folder_desc", "d").res.body.toString().matches("\\d+"));

		// requests of the last ten days whose priority is not Low: Open twice, Resolved once
		ReportRun run = ReportRun.get("administrator", DO, "module", "show_report_page", "moduleID", "1", "dateFilterColumn", "107", "preDateFilterType", "custom",
				"preFromDate", LocalDate.now().minusDays(10).toString(), "preToDate", LocalDate.now().toString(), "criteria_column", "104", "criteria_id", "2", "criteria_value", "Low");
		String html = run.report();
		assertTrue(html.contains("Request summary") && html.contains("By Status") && html.contains("By Priority") && html.contains("Resolved"), html);
		assertFalse(html.contains("Closed"), "the closed requests are old or of low priority");
		assertEquals(1, run.attr("TOTAL_PAGES"));

		// The CSV is read as UTF-8 and must carry the counts of the run above: two Open, one
		// Resolved and one High.
		String csv = ReportRun.get("administrator", DO, "module", "export", "file_type", "CSV").res.bytes.toString(StandardCharsets.UTF_8);
		assertTrue(csv.contains("Open,2") && csv.contains("Resolved,1") && csv.contains("High,1"), csv);
		assertTrue(bytes(ReportRun.get("administrator", DO, "module", "export", "file_type", "PDF")).startsWith("%PDF"));
		assertTrue(bytes(ReportRun.get("administrator", DO, "module", "export", "file_type", "XLSX")).startsWith("PK"));
		// XLS has no leading marker tested here, only a size above 1000 bytes.
		assertTrue(bytes(ReportRun.get("administrator", DO, "module", "export", "file_type", "XLS")).length() > 1000);
		assertTrue(bytes(ReportRun.get("administrator", DO, "module", "export", "file_type", "HTML")).contains("Resolved"));
		assertTrue(ReportRun.get("administrator", DO, "module", "print_preview").report().contains("By Priority"));
		assertTrue(ReportRun.get("administrator", DO, "module", "generate_next_report_page", "TOTAL_PAGES", "1", "PAGE_INDEX", "0").report().contains("By Status"));
	}

	@Test
	void exportIsZippedWithThePasswordWhenProtected() throws Exception {
		ReportRun.get("administrator", DO, "module", "show_available_subreports", "moduleID", "1", "reportType", "Summary Reports", "reportTitle", "Protected");
		ReportRun.get("administrator", DO, "module", "show_criteria_page", "displaySubReportList", "1001");
		ReportRun.get("administrator", DO, "module", "show_report_page", "moduleID", "1");
		// The setting is global and the database is shared, so the finally block turns it off
		// again for the tests that run later.
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("FILE_PROTECTION", "REPORT_SETTINGS", "true");
		try {
			ReportRun zip = ReportRun.get("administrator", DO, "module", "export", "file_type", "PDF");
			assertTrue(zip.res.headers.get("Content-disposition").contains(".zip"));
			// The archive opens with the login name, "administrator", as its password.
			try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.res.bytes.toByteArray()), "administrator".toCharArray())) {
				assertEquals("report.pdf", in.getNextEntry().getFileName());
				assertTrue(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
			}
		} finally {
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("FILE_PROTECTION", "REPORT_SETTINGS", "false");
		}
	}

	@Test
	void criteriaPageAgainFromTheDesigner() throws Exception {
		ReportRun.get("administrator", DO, "module", "show_available_subreports", "moduleID", "1", "reportType", "Summary Reports", "reportTitle", "Back");
		ReportRun.get("administrator", DO, "module", "show_criteria_page", "displaySubReportList", "1001");
		// Criteria and a predefined date filter are given here, so that the later criteria step
		// has values to restore.
		ReportRun.get("administrator", DO, "module", "show_report_page", "moduleID", "1", "dateFilterColumn", "107", "dateFilterType", "4", "criteria_column", "104", "criteria_id", "2", "criteria_value", "Low");
		// No parameters are sent; the page must rebuild the earlier criteria, with the Priority
		// column first and date filter type 4.
		ReportRun back = ReportRun.get("administrator", DO, "module", "show_criteria_page");
		assertEquals("Priority", ((CriteriaDetails) ((List) back.attr("criteria_details")).get(0)).columnName);
		assertEquals("predefined", back.attr("preDateFilterType"));
		// The attribute holds the number 4 itself, not the string "4".
		assertEquals(4, back.attr("dateFilterType"));
	}

	@Test
	void savedReportIsEditedDuplicatedAndGenerated() throws Exception {
		ReportRun.get("administrator", DO, "module", "show_available_subreports", "moduleID", "1", "reportType", "Summary Reports", "reportTitle", "Saved summary");
		ReportRun.get("administrator", DO, "module", "show_criteria_page", "displaySubReportList", "1001", "displaySubReportList", "1004");
		ReportRun.get("administrator", DO, "module", "show_report_page", "moduleID", "1");
		assertTrue(((Map) ReportRun.get("administrator", DO, "module", "save_report").attr("all_folder_names")).containsValue("General Reports"));
		// The save goes through /CIHistoryReport.do, and the edit below still finds sub reports
		// 1001 and 1004 under this id.
		String reportId = ReportRun.get("administrator", "/CIHistoryReport.do", "module", "save_report_as", "reportName", "Saved summary", "folderId", "1", "ispublic", "true").res.body.toString().substring(8);

		// The attribute is the string "true", not a Boolean.
		assertEquals("true", ReportRun.get("administrator", DO, "module", "duplicate_report", "reportName", "Copy of summary").attr("duplicate_report"));
		ReportRun edit = ReportRun.get("administrator", DO, "module", "edit_report", "report_id", reportId);
		assertEquals(List.of(1001L, 1004L), edit.attr("selected_sub_reports"));
		// The report was saved as public, so the technician can generate the administrator's
		// report.
		ReportRun generated = ReportRun.get("technician", DO, "module", "generate_report", "report_id", reportId);
		assertTrue(generated.report().contains("By Technician") && generated.report().contains("Saved summary"));
		assertEquals(true, generated.attr("graph_view_status"));

		// With no module parameter the action shows the report home, which must list the saved
		// report.
		ReportRun home = ReportRun.get("technician", DO);
		assertTrue(String.valueOf(home.attr("report_home_view")).contains("Saved summary"));
	}

	@Test
	void refusedWithoutPermissions() throws Exception {
		assertTrue(ReportRun.get("requester", DO, "module", "start_page").req.forwardedTo.startsWith("/jsp/AuthError.jsp"));
		// without ModifyReports the step falls through to the report home
		ReportRun technician = ReportRun.get("technician", DO, "module", "show_available_subreports", "moduleID", "1");
		assertEquals(null, technician.attr("sub_reports"));
		assertTrue(technician.attr("report_home_view") instanceof List);
		// An id with no report behind it also leads to the error page.
		assertTrue(ReportRun.get("technician", DO, "module", "generate_report", "report_id", "999999").req.forwardedTo.startsWith("/jsp/AuthError.jsp"));
	}

	private static List<Object> list(Object rows) {
		List<Object> list = new ArrayList<Object>();
		((java.util.Iterator) rows).forEachRemaining(list::add);
		return list;
	}
}
