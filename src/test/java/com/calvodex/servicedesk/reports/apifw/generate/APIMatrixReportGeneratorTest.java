/*
 * Runs matrix reports on the seeded tasks through runReport, with a form for module 4 and the axes
 * given as request parameters. The HTML report is read from the request's "report" attribute. Its
 * tags are turned into spaces and whitespace is collapsed, so a row of cells can be matched as
 * plain text. The test also covers a PDF run without a request, and the error after a run that
 * matched nothing.
 */
package com.calvodex.servicedesk.reports.apifw.generate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.ReportException;
import com.calvodex.servicedesk.reports.apifw.APIReports;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.test.ServletFakes.Req;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Matrix API reports on the project tasks, simple and advanced. */
class APIMatrixReportGeneratorTest {
	static Long admin;

	@BeforeAll
	static void boot() throws Exception {
		admin = APIReports.boot();
	}

	private static String run(String type, String... params) throws Exception {
		CustomReportHandlerForm crf = new CustomReportHandlerForm();
		crf.setModuleID(4L);
		crf.setReportTitle("Task matrix");
		crf.setMatrixReportType(type);
		Req req = APIReports.req(params);
		APIMatrixReportGenerator.getInstance().runReport(admin, req.request(), crf);
		// Matrix runs are expected never to switch on the graph view.
		assertEquals("false", req.attributes.get("graph_view_status"));
		// E.g. "<td>0</td><td>35</td>" becomes " 0 35 ", so neighbouring cells read as one spaced
		// sequence.
		return ((ByteArrayOutputStream) req.attributes.get("report")).toString(StandardCharsets.UTF_8).replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ");
	}

	@Test
	void simpleCountsAdvancedSumsByMonthAndEmpty() throws Exception {
		// percentage 0: the 35 tasks 100, 200 ... 3500, all of Alpha; 3500 in all
		String simple = run("simple", "top_column", "project.title", "left_column", "percentage_completion", "count_column", "title");
		// For each percentage p, 35 tasks have i % 100 = p, and since 100 is even they share p's
		// parity. Row 0 is therefore Alpha 35, Beta 0, total 35, and row 1 is Beta's. Each project
		// totals 1750.
		assertTrue(simple.contains("Task matrix") && simple.contains(" 0 35 0 35 1 0 35 35 2 35 ") && simple.contains(" Total 1750 1750 3500 "), simple);

		// Tasks with i % 40 = 0 start today, so the current month always appears as a column.
		String month = new SimpleDateFormat("yyyy-MM").format(System.currentTimeMillis());
		String advanced = run("advanced", "group_by_1", "project.title", "column_group_1", "scheduled_start_time", "column_group_by_1", "month", "count_column", "percentage_completion",
				"summary_type", "sum");
		// 173250 is every task's percentage summed: each of 0 to 99 occurs 35 times, and 35 × 4950
		// = 173250. Of that, Alpha's even values give 85750 and Beta's 87500.
		assertTrue(advanced.contains(month) && advanced.contains("Alpha") && advanced.contains(" 173250 "), advanced);

		Properties prop = new Properties();
		prop.setProperty("report_type", "PDF");
		// The output is read as ISO-8859-1 so each byte maps to one char and the binary PDF header
		// can be checked.
		assertTrue(APIMatrixReportGenerator.getInstance().generateReport(APIReportConfig.getInstance().getAPIReportConfig(), null, prop, admin, false).toString(StandardCharsets.ISO_8859_1).startsWith("%PDF"));

		// Criteria 1 on title with the value "none" matches no task, so no project column is
		// drawn.
		String empty = run("simple", "top_column", "project.title", "left_column", "percentage_completion", "criteria_column", "title", "criteria_id", "1", "criteria_value", "none");
		assertFalse(empty.contains("Alpha"));
		// After that empty run, the same call with no properties is expected to fail with code
		// 70006.
		ReportException none = assertThrows(ReportException.class, () -> APIMatrixReportGenerator.getInstance().generateReport(APIReportConfig.getInstance().getAPIReportConfig(), null, new Properties(), admin, false));
		assertEquals(70006L, none.getErrorCode());
	}
}
