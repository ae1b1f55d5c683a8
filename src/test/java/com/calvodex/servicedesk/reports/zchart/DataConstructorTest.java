/*
 * Builds chart JSON for each chart type id in TYPES from two sources, a raw JDBC query over tasks
 * joined to projects and rows from the API tabular report generator, and holds both to the same
 * checks in assertFolded. props gives both paths one property map that differs only in column
 * names: short result-set keys resolved through colDetails in one case, API field names in the
 * other. assertFolded gathers the distinct x labels over all series and checks the cap for each
 * type, the folded Others entry and the tooltip shadow. The result-set test also checks that
 * otherNegate lists exactly the labels kept, and the API test renders each chart to a PNG.
 */
package com.calvodex.servicedesk.reports.zchart;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.reports.utils.ColumnData;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.calvodex.servicedesk.reports.apifw.APIReports;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.apifw.config.APITabularReportConfig;
import com.calvodex.servicedesk.reports.apifw.generate.APITabularReportGenerator;
import com.calvodex.servicedesk.test.ServletFakes.Req;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Chart data of every chart type from a JDBC result set and from API rows: 100 percentages, 40
 * start days, 2 projects, each with the tooltip block; past the limits (pie 22, bar 10, line 18) the rest is one Others entry.
 * The API charts are also drawn as images.
 */
class DataConstructorTest {
	/**
	 * Chart type ids under test; assertFolded gives each one the number of labels it may show.
	 */
	static final long[] TYPES = { 1, 4, 6, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20 };
	static Long admin;

	@BeforeAll
	static void boot() throws Exception {
		admin = APIReports.boot();
	}

	/** The x axis labels shown: 22 for pies, 10 for bars, 18 for lines, all 40 days for the time series. */
	private static Set<String> assertFolded(long type, JSONObject chart) {
		// A LinkedHashSet counts a label once even when several series repeat it, and keeps the
		// order in which the labels were first seen.
		Set<String> labels = new LinkedHashSet<String>();
		JSONArray series = chart.getJSONObject("seriesdata").getJSONArray("chartdata");
		for (int s = 0; s < series.length(); s++) {
			JSONArray data = series.getJSONObject(s).getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				labels.add(data.getJSONArray(i).getString(0));
			}
		}
		// Types 1 and 14 to 17 allow 22 labels, types 4, 6 and 18 allow 10, type 11 shows all 40
		// start days, and every other type allows 18; type 12, for example, must show exactly 18.
		int expected = type == 1 || (type >= 14 && type <= 17) ? 22 : type == 4 || type == 6 || type == 18 ? 10 : type == 11 ? 40 : 18;
		assertEquals(expected, labels.size(), type + " " + labels);
		// Others must appear for every type except 11, the only one that folds nothing.
		assertEquals(type != 11, labels.contains("Others"), "type " + type);
		assertEquals("2px 2px 2px rgba(0,0,0,0.3)", chart.getJSONObject("tooltip").getString("shadow"), "type " + type);
		return labels;
	}

	/**
	 * Every key is filled for every type so that each chart reads only its own keys; only type 6
	 * adds the project as a second bar group and counts by it.
	 */
	private static HashMap props(long type, String percentage, String project, String date) {
		HashMap p = new HashMap();
		p.put("chartType", type);
		p.put("group_column", percentage);
		p.put("data_column", percentage);
		p.put("summary_by", "count");
		p.put("display_format", 1L);
		p.put("barXGroup1", percentage);
		p.put("barXGroup2", type == 6 ? project : "-1");
		p.put("barYCountColumn", type == 6 ? project : percentage);
		p.put("barChartBy", "V");
		for (String kind : new String[] { "line", "time", "area" }) {
			p.put(kind + "XDate", date);
			p.put(kind + "XGroup", project);
		}
		p.put("timeYCountColumn", project);
		p.put("timeDateFormat", "Day");
		p.put("lineDateFormat", "dd-MM-yyyy");
		p.put("areaDateFormat", "dd-MM-yyyy");
		return p;
	}

	private static ColumnData column(String name, String type) {
		ColumnData cd = new ColumnData();
		cd.DISPLAY_NAME = name;
		cd.DATA_TYPE = type;
		return cd;
	}

	@Test
	void chartsFromAResultSet() throws Exception {
		// props refers to columns by the keys "pc", "proj" and "start", and this map gives each
		// one its display name and Java type.
		HashMap colDetails = new HashMap(Map.of("pc", column("Percentage", "java.lang.Integer"), "proj", column("Project", "java.lang.String"), "start", column("Start", "java.util.Date")));
		String from = " FROM ProjectTasks t JOIN Projects p ON p.PROJECTID = t.PROJECTID";
		for (long type : TYPES) {
			// Pie and bar types read a count per percentage in percentage order, type 6 also
			// splits the counts by project, and the date types read one row per task with a
			// constant 1, its start date and its project.
			String sql = type == 1 || type == 4 || type >= 14 && type <= 18 ? "SELECT COUNT(*), t.PERCENTAGE" + from + " GROUP BY t.PERCENTAGE ORDER BY 2"
					: type == 6 ? "SELECT COUNT(*), t.PERCENTAGE, p.TITLE" + from + " GROUP BY t.PERCENTAGE, p.TITLE ORDER BY 2" : "SELECT 1, t.SCHEDULEDSTART, p.TITLE" + from + " ORDER BY 2";
			try (Connection con = RelationalAPI.getInstance().getConnection(); ResultSet rs = con.createStatement().executeQuery(sql)) {
				JSONObject chart = DataConstructor.getInstance().constructChartData(rs, colDetails, props(type, "pc", "proj", "start"), false, false, Locale.ENGLISH, 0L, true);
				// the list view gets the labels shown outside Others where the rest were folded
				Set<String> kept = assertFolded(type, chart);
				// With Others removed, the set left must equal otherNegate; type 11 folds nothing,
				// so its list must be empty.
				kept.remove("Others");
				assertEquals(type == 11 ? Set.of() : kept, new LinkedHashSet<Object>(chart.getJSONObject("chart").getJSONObject("plot").getJSONObject("events").getJSONArray("otherNegate").toList()), "type " + type);
			}
		}
	}

	@Test
	void chartsFromAPIRows() throws Exception {
		// One saved report serves every type; its config is fetched again on each pass and then
		// given that type's chart id and properties.
		Long id = APIReports.save("Charts", "Tabular Reports", "{\"display_columns\":[\"title\"]}");
		for (long type : TYPES) {
			APITabularReportConfig rc = (APITabularReportConfig) APIReportConfig.getInstance().getAPIReportConfig(id);
			rc.setChartId(type);
			rc.setChartProperties(props(type, "percentage_completion", "project.title", "scheduled_start_time"));
			Req widget = APIReports.req();
			// In widget mode the chart JSON is not written out but left in the "widgetData"
			// request attribute.
			APITabularReportGenerator.getInstance().generateReport(rc, widget.request(), new Properties(), admin, true, false);
			JSONObject chart = (JSONObject) widget.attributes.get("widgetData");
			// A PNG file begins with one byte followed by the letters PNG, so the next check reads
			// bytes 1 to 3 of the exported image.
			assertFolded(type, chart);
			// the image of a run without a request
			assertEquals("PNG", new String(ReportUtil.getInstance().exportChart(chart), 1, 3, StandardCharsets.ISO_8859_1));
		}
	}
}
