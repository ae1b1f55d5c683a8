/*
 * Tests ReportConfig's helpers for the report designer's pages against report metadata seeded at
 * boot into the in-memory database "reports". Results land in a fake request's attributes or a
 * fake response's headers and body. Per-user designer state is kept in DesignerObject and
 * ReportUtil's user properties under user 77, so each test sets the state it needs before calling.
 */
package com.calvodex.servicedesk.reports.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.DesignerObject;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.calvodex.servicedesk.server.SDStartupListener;
import com.calvodex.servicedesk.test.ServletFakes.Req;
import com.calvodex.servicedesk.test.ServletFakes.Res;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** ReportConfig's filter-page helpers over the seeded report metadata (user 77 is a designer's key only). */
class ReportConfigTest {
	private static final Long USER = 77L;
	private final ReportConfig config = ReportConfig.getInstance();

	@BeforeAll
	static void boot() {
		// Unlike NotifTestDB.boot, this always sets the database URL, replacing any value already
		// there.
		System.setProperty("sd.db.url", "jdbc:h2:mem:reports;DB_CLOSE_DELAY=-1");
		SDStartupListener.boot();
	}

	private static List<Long> ids(DataObject dObj) {
		List<Long> ids = new ArrayList<Long>();
		// Collects CRITERIA_ID from each ReportCriteria row in iteration order, so the assertions
		// check order as well as content.
		dObj.getRows("ReportCriteria").forEachRemaining(r -> ids.add((Long) r.get("CRITERIA_ID")));
		return ids;
	}

	@Test
	void operatorsFollowTheColumnType() throws Exception {
		// Column 102 of module 1 is a String column and gets operators 1 to 6.
		DataObject text = config.getCriterias(1L, 102L, Locale.ENGLISH);
		assertEquals("String", text.getFirstRow("ReportCriteriaType").get("CRITERIA_TYPE"));
		assertEquals(List.of(1L, 2L, 3L, 4L, 5L, 6L), ids(text));
		assertEquals(List.of(3L, 4L, 5L, 6L), ids(config.getCriterias(1L, 110L, Locale.ENGLISH)), "long text drops is / is not");
		// Column 107, the "Created Time" date column, gets operators 20 to 25; column 108 gets 7
		// to 12.
		assertEquals(List.of(20L, 21L, 22L, 23L, 24L, 25L), ids(config.getCriterias(1L, 107L, Locale.ENGLISH)));
		assertEquals(List.of(7L, 8L, 9L, 10L, 11L, 12L), ids(config.getCriterias(1L, 108L, Locale.ENGLISH)));
		// With no column given, the full operator list is returned, including 26.
		assertTrue(ids(config.getCriterias(1L, null, Locale.ENGLISH)).contains(26L), "no column: every operator");
		assertEquals("java.lang.Boolean", config.getColumnType(109L, 1L, Locale.ENGLISH));
		assertEquals(Map.of(107L, "Created Time"), config.getDateColumns(1L, Locale.ENGLISH));
		assertEquals("true", config.getPickStatus(103L, 1L, Locale.ENGLISH));
	}

	@Test
	void pickListOfChangeStatusHoldsStagesAndStatuses() throws Exception {
		// The key is "77_moduleID", which picks module 2 for the next pick-list call.
		ReportUtil.getInstance().setUserReportProperties(USER + "_moduleID", 2L);
		Req req = new Req("/x").param("column_id", "203").param("row_index", "1");
		config.showPickListPage(req.request(), USER, Locale.ENGLISH);
		Map<String, String> picks = (Map<String, String>) req.attributes.get("col_data");
		// The order of keys is checked, so each "stage_n" must come before its "stage,status"
		// pairs.
		assertEquals(List.of("stage_1", "1,1", "1,2", "stage_2", "2,3", "stage_3", "3,4"), new ArrayList<String>(picks.keySet()));
		assertEquals("changestatus", req.attributes.get("selCol"));
		assertEquals("Status", req.attributes.get("display_name"));

		ReportUtil.getInstance().setUserReportProperties(USER + "_moduleID", 1L);
		Req plain = new Req("/x").param("column_id", "103");
		config.showPickListPage(plain.request(), USER, Locale.ENGLISH);
		// A plain column gives a list of its values in alphabetical order.
		assertEquals(List.of("Closed", "Open", "Resolved"), plain.attributes.get("col_data"));
	}

	@Test
	void filterPagesAndAbsoluteDate() throws Exception {
		CustomReportHandlerForm form = new CustomReportHandlerForm();
		form.setModuleID(1L);
		form.setReportType("Tabular Reports");
		form.setReportTitle("Open requests");
		Req req = new Req("/x");
		config.showDisplayColumns(USER, req.request(), Locale.ENGLISH, form);
		// showDisplayColumns stores the form's title in the user's designer state.
		assertEquals("Open requests", DesignerObject.getDesignerObject(USER).getReportName());
		Iterator columns = (Iterator) req.attributes.get("display_columns");
		assertEquals("Request ID", ((Row) columns.next()).get("DISPLAY_NAME"));

		DesignerObject.getDesignerObject(USER).setDateFilterColumn(107L);
		DesignerObject.getDesignerObject(USER).setDateFilterType(4);
		DesignerObject.getDesignerObject(USER).setPreDateFilterType("predefined");
		Req filter = new Req("/x");
		config.showCustomFilterPage(USER, Locale.ENGLISH, filter.request());
		assertEquals(4, filter.attributes.get("dateFilterType"));
		assertEquals(Map.of(107L, "Created Time"), filter.attributes.get("date_columns"));
		// With the filter kind cleared, the page must fall back to "predefined" and keep type 4.
		DesignerObject.getDesignerObject(USER).setPreDateFilterType(null);
		Req noKind = new Req("/x");
		config.showCustomFilterPage(USER, Locale.ENGLISH, noKind.request());
		assertEquals("predefined", noKind.attributes.get("preDateFilterType"));
		assertEquals(4, noKind.attributes.get("dateFilterType"), "no kind is the predefined filter");

		StringWriter out = new StringWriter();
		// Type 4 writes the current month as first day "#" last day, e.g. "2024-02-01#2024-02-29"
		// in a leap-year February.
		config.setAbsoluteDate(4, new PrintWriter(out));
		LocalDate first = LocalDate.now().withDayOfMonth(1);
		assertEquals(first + "#" + first.plusMonths(1).minusDays(1), out.toString());

		Res res = new Res();
		// The operator list is sent as a downloadable XML file named in the Content-disposition
		// header.
		config.getCriteriaOperatorForColumn(res.response(), 104L, USER, Locale.ENGLISH);
		assertTrue(res.headers.get("Content-disposition").contains("CriteriaOperatorForColumn.xml"));
		assertTrue(res.body.toString().contains("criteria_id=\"1\" criteria_name=\"is\""));
		assertFalse(res.body.toString().contains("criteria_id=\"7\""));
		Res unknown = new Res();
		// An unknown column still writes a body that reports the failure.
		config.getCriteriaOperatorForColumn(unknown.response(), 999L, USER, Locale.ENGLISH);
		assertFalse(unknown.body.toString().isEmpty(), "the failure is told");
	}

	@Test
	void editReportPicksThePageOfTheReportType() throws Exception {
		DesignerObject.getDesignerObject(USER).setModuleID(1L);
		DesignerObject.getDesignerObject(USER).setReportType("Tabular Reports");
		DesignerObject.getDesignerObject(USER).setReportName("Requests list");
		// Criteria and date filter are cleared so the saved report holds only module, type and
		// name.
		DesignerObject.getDesignerObject(USER).setCriteriaDetails(null);
		DesignerObject.getDesignerObject(USER).setDateFilterColumn(null);
		// The new report's id is read from the saved data object.
		String reportId = DesignerObject.getDesignerObject(USER).saveReport(null).getFirstRow("CustomReport_Details").get("REPORTID").toString();
		ReportUtil.getInstance().setUserReportProperties(USER + "_reportType", "Tabular Reports");
		Req req = new Req("/x").param("report_id", reportId);
		// Editing a tabular report leads to the display-columns page, with the module id set and
		// the edited flag stored for the user.
		assertEquals("show_display_columns", config.editReport("edit", req.request(), USER, Locale.ENGLISH));
		assertEquals(1L, req.attributes.get("moduleID"));
		assertEquals(Boolean.TRUE, ReportUtil.getInstance().getUserReportProperties(USER + "_editedReport"));
		assertTrue(((List) req.attributes.get("selected_columns")).contains(107L));
		// Without a report_id the same page is still expected.
		assertEquals("show_display_columns", config.editReport("edit", new Req("/x").request(), USER, Locale.ENGLISH), "a new report has no id");
	}
}
