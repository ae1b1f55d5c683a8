/*
 * Tests tabular reports over the seeded tasks: runs from page parameters, saved runs, scheduled
 * exports in five formats, dashboard widgets, the per-user limit of one running report, and
 * criteria and date filters. `matched` saves a report whose pie chart counts tasks by project and
 * sums those counts. That reduces each filter case to a single number of matching tasks that can
 * be worked out from the seeding rule.
 */
package com.calvodex.servicedesk.reports.apifw.generate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.ReportException;
import com.adventnet.servicedesk.reports.utils.ReportStabilityUtil;
import com.calvodex.servicedesk.reports.apifw.APIReports;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.test.ServletFakes.Req;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Tabular API reports on the project tasks: runs from the pages, saved runs, exports, widgets. */
class APITabularReportGeneratorTest {
	/**
	 * Chart settings shared by saved reports: chart type 1, grouped and counted by project title.
	 */
	static final String PIE = "{\"chartType\":1,\"group_column\":\"project.title\",\"data_column\":\"project.title\",\"summary_by\":\"count\",\"display_format\":1}";
	static Long admin;

	@BeforeAll
	static void boot() throws Exception {
		admin = APIReports.boot();
	}

	private static CustomReportHandlerForm form(String chartType) {
		CustomReportHandlerForm crf = new CustomReportHandlerForm();
		crf.setModuleID(4L);
		crf.setReportTitle("Task list");
		crf.setChartType(chartType);
		return crf;
	}

	private static String report(Req req) {
		return ((ByteArrayOutputStream) req.attributes.get("report")).toString(StandardCharsets.UTF_8);
	}

	@Test
	void freshRunGroupsAndSummarisesWithAndWithoutChart() throws Exception {
		// Repeating display_columns gives three columns in order. The rows are grouped by project
		// with a percentage sum per group.
		Req req = APIReports.req("moduleID", "4", "display_columns", "title", "display_columns", "project.title", "display_columns", "percentage_completion",
				"group_by_column", "project.title", "sum_columns", "percentage_completion", "group_summary", "true");
		APITabularReportGenerator.getInstance().runReport(admin, req.request(), form(null));
		String html = report(req);
		assertTrue(html.contains("Alpha") && html.contains("Task 2<") && html.contains("Task list"), html);
		// 3500 rows don't fit on one page, so there must be more than one.
		assertTrue((Integer) req.attributes.get("TOTAL_PAGES") > 1);
		assertEquals(false, req.attributes.get("graph_view_status"));

		CustomReportHandlerForm pie = form("1");
		pie.setPieChartGroupColumn("project.title");
		pie.setPieChartDisplayFormat(2L);
		Req chart = APIReports.req("moduleID", "4", "display_columns", "title", "criteria_column", "percentage_completion", "criteria_id", "9", "criteria_value", "97");
		APITabularReportGenerator.getInstance().runReport(admin, chart.request(), pie);
		assertEquals(true, chart.attributes.get("graph_view_status"));
		// percentage 98 and 99: 35 tasks each, 98 in Alpha (even), 99 in Beta
		assertEquals("[[\"Alpha\",35],[\"Beta\",35]]", ((JSONObject) chart.attributes.get("graph_data")).getJSONObject("seriesdata").getJSONArray("chartdata").getJSONObject(0).getJSONArray("data").toString());
	}

	/** The tasks a saved report of the settings matches: its chart's counts by project summed. */
	private static long matched(String settings) throws Exception {
		// Each call saves a new report. The settings fragment starts with a comma and follows the
		// chart properties inside one JSON object.
		APIReportConfig rc = APIReportConfig.getInstance().getAPIReportConfig(APIReports.save("Filtered", "Tabular Reports", "{\"display_columns\":[\"title\"],\"chart_properties\":" + PIE + settings + "}"));
		Req widget = APIReports.req();
		// The fifth argument, true, requests widget data, which is read back from the "widgetData"
		// attribute.
		APITabularReportGenerator.getInstance().generateReport(rc, widget.request(), new Properties(), admin, true, false);
		JSONArray data = ((JSONObject) widget.attributes.get("widgetData")).getJSONObject("seriesdata").getJSONArray("chartdata").getJSONObject(0).getJSONArray("data");
		long sum = 0;
		for (int i = 0; i < data.length(); i++) {
			// Each entry is [project, count]; adding the counts gives the number of tasks matched.
			sum += data.getJSONArray(i).getLong(1);
		}
		return sum;
	}

	private static String criteria(String column, int id, String value) {
		// E.g. criteria("title", 2, "Task 1") gives
		// ,"criteria_column":"title","criteria_id":"2","criteria_value":"Task 1".
		return ",\"criteria_column\":\"" + column + "\",\"criteria_id\":\"" + id + "\",\"criteria_value\":\"" + value + "\"";
	}

	@Test
	void criteriaAndDateFiltersSelectTheRows() throws Exception {
		String yesterday = LocalDate.now().minusDays(1).toString();
		// Expected counts: 3499 is every task except "Task 1". 12 is Task 35, Task 350 to 359 and
		// Task 3500. 35 is the titles ending in 99. 70 is two percentage values of 35 tasks each.
		assertEquals(3499, matched(criteria("title", 2, "Task 1")));
		assertEquals(12, matched(criteria("title", 3, "Task 35")));
		assertEquals(35, matched(criteria("title", 6, "99")));
		assertEquals(70, matched(criteria("percentage_completion", 12, "1")));
		// All 1750 Alpha tasks match the lower-case value.
		assertEquals(1750, matched(criteria("project.title", 1, "alpha")));
		// started i % 40 days ago: 88 tasks yesterday (i % 40 = 1), 87 today, 87 39 days ago
		assertEquals(88, matched(criteria("scheduled_start_time", 20, yesterday)));
		assertEquals(87, matched(criteria("scheduled_start_time", 23, yesterday)));
		assertEquals(87, matched(criteria("scheduled_start_time", 22, LocalDate.now().minusDays(38).toString())));
		// An empty value on the end time, which the tasks don't set, matches nothing.
		assertEquals(0, matched(criteria("scheduled_end_time", 27, "")));
		assertEquals(2, matched(",\"criteria_column\":[\"title\",\"title\"],\"criteria_id\":[\"1\",\"1\"],\"criteria_value\":[\"Task 1\",\"Task 2\"],\"match_type\":[\"and\",\"or\"]"));
		// Five days ago to today covers i % 40 from 0 to 5: 87 for today plus 88 for each of the
		// five other days, 87 + 440 = 527.
		assertEquals(527, matched(",\"dateFilterColumn\":\"scheduled_start_time\",\"preDateFilterType\":\"custom\",\"preFromDate\":\"" + LocalDate.now().minusDays(5) + "\",\"preToDate\":\"" + LocalDate.now() + "\""));
		// Predefined type 1 is expected to match the 87 tasks started today.
		assertEquals(87, matched(",\"dateFilterColumn\":\"scheduled_start_time\",\"preDateFilterType\":\"predefined\",\"dateFilterType\":\"1\""));
		Exception notContains = assertThrows(Exception.class, () -> matched(criteria("title", 4, "Task")));
		assertEquals("Criteria 4 on title is not supported by API reports", notContains.getMessage());
	}

	@Test
	void savedRunsExportsWidgetsAndEmptyResults() throws Exception {
		// Saved report sorted by percentage, highest first, with the pie chart, so later runs by
		// id need no page parameters.
		Long id = APIReports.save("Saved tasks", "Tabular Reports", "{\"display_columns\":[\"id\",\"title\",\"scheduled_start_time\"],\"sort_column\":\"percentage_completion\",\"sort_order\":\"desc\",\"chart_properties\":" + PIE + "}");
		Req req = APIReports.req("report_id", id.toString());
		APITabularReportGenerator.getInstance().runReport(admin, req.request(), form(null));
		assertTrue(report(req).contains("Saved tasks") && report(req).contains("_jrHyperLink Reference"));
		assertEquals(true, req.attributes.get("graph_view_status"));

		// a scheduled run (no request) in each format, the chart drawn in; every row, past the first 3000
		APIReportConfig rc = APIReportConfig.getInstance().getAPIReportConfig(id);
		Properties prop = new Properties();
		for (String type : new String[] { "PDF", "XLS", "XLSX", "CSV", "HTML" }) {
			prop.setProperty("report_type", type);
			// Read as ISO-8859-1 so binary formats keep one char per byte.
			String out = APITabularReportGenerator.getInstance().generateReport(rc, null, prop, admin, false, false).toString(StandardCharsets.ISO_8859_1);
			// A PDF must contain an image, the drawn chart. In a CSV, "Task " must occur once per
			// row, 3500 times, past the first 3000-row page.
			assertTrue(out.length() > 500 && (!"PDF".equals(type) || out.contains("/Image")) && (!"CSV".equals(type) || out.split("Task ").length - 1 == APIReports.TASKS), type);
		}

		Req widget = APIReports.req();
		APITabularReportGenerator.getInstance().getChartForWidget(id, widget.request(), new Properties(), admin);
		assertTrue(widget.attributes.get("widgetData").toString().contains("Beta"));

		// one report at a time from the pages: refused while another of the user's runs goes on
		CountDownLatch held = new CountDownLatch(1), done = new CountDownLatch(1);
		// This thread takes the administrator's report slot, signals `held`, and keeps the slot
		// until `done`. The `finally` releases it even if the wait fails, so later runs are not
		// refused.
		Thread other = new Thread(() -> {
			try {
				ReportStabilityUtil.getInstance().applyReportStabilityRestriction(admin, ReportStabilityUtil.Operation.GENERATE_TABULAR_REPORT, false, true, null, "project_task");
				held.countDown();
				done.await();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			} finally {
				ReportStabilityUtil.getInstance().endReportOperation(admin);
			}
		});
		other.start();
		// Waits until the slot is really held before expecting a refusal.
		held.await();
		ReportException busy = assertThrows(ReportException.class, () -> APITabularReportGenerator.getInstance().runReport(admin, APIReports.req("report_id", id.toString()).request(), form(null)));
		// Error code 70007 is the refusal while another of the user's reports is running.
		assertEquals(70007L, busy.getErrorCode());
		done.countDown();
		// Releases the slot and joins the thread, so the empty-report run below is not refused.
		other.join();

		// The "Empty" project has no tasks, so the page shows its no-data text.
		Req empty = APIReports.req("moduleID", "4", "display_columns", "title", "criteria_column", "project.title", "criteria_id", "1", "criteria_value", "Empty");
		APITabularReportGenerator.getInstance().runReport(admin, empty.request(), form(null));
		assertTrue(report(empty).contains("No data available"));
		// With no properties and nothing left to report, the expected error code is 70006.
		ReportException none = assertThrows(ReportException.class, () -> APITabularReportGenerator.getInstance().generateReport(APIReportConfig.getInstance().getAPIReportConfig(), null, new Properties(), admin, false, false));
		assertEquals(70006L, none.getErrorCode());
	}
}
