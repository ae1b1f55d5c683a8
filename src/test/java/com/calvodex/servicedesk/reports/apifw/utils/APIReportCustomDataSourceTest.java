/*
 * Checks that APIReportCustomDataSource, given the first page from APIReportUtil.getResultMap,
 * goes on to read every later page. Counting the next() calls and collecting the distinct titles
 * shows each of the 3500 rows came exactly once. The tests also cover a cell cap set in global
 * config and a failure on a later page.
 */
package com.calvodex.servicedesk.reports.apifw.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.reports.apifw.APIReports;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.apifw.config.APITabularReportConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.design.JRDesignField;

import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The data source pages through every record past the first 3000-row page, up to the row cap. */
class APIReportCustomDataSourceTest {
	static Long admin;

	@BeforeAll
	static void boot() throws Exception {
		admin = APIReports.boot();
	}

	/** The titles the data source gives for a report of the settings (JSON), read as Jasper does. */
	private static Set<String> titles(String settings, int[] count) throws Exception {
		APIReportConfig rc = APIReportConfig.getInstance().getAPIReportConfig(APIReports.save("Paged", "Tabular Reports", settings));
		APIReportUtil util = APIReportUtil.getInstance();
		// The whole result is requested from offset 0 with no row limit. The map's entries 1 and 2
		// are handed on as the data source's first page and its flag.
		HashMap first = util.getResultMap(util.convertToArrayList(rc.getDisplayColumns(), true), rc.getEntityName(), rc.getCriteriaList(), null,
				((APITabularReportConfig) rc).getSortInformation(), null, 0, Integer.MAX_VALUE, admin);
		APIReportCustomDataSource ds = new APIReportCustomDataSource((JSONArray) first.get(1), (Boolean) first.get(2), rc, admin);
		// The field is looked up by its name "Title", as Jasper does when filling a report.
		JRDesignField title = new JRDesignField();
		title.setName("Title");
		Set<String> titles = new HashSet<String>();
		while (ds.next()) {
			// The count goes out through the array because the method already returns the title
			// set.
			count[0]++;
			titles.add((String) ds.getFieldValue(title));
		}
		return titles;
	}

	@Test
	void pagesThroughAllRowsInOneOrderUpToTheCap() throws Exception {
		int[] count = { 0 };
		// sorted by the pipeline (by id), then sorted here (by the project's title): no row twice
		assertEquals(APIReports.TASKS, titles("{\"display_columns\":[\"title\"]}", count).size());
		assertEquals(APIReports.TASKS, count[0]);
		count[0] = 0;
		assertEquals(APIReports.TASKS, titles("{\"display_columns\":[\"title\",\"project.title\"],\"group_by_column\":\"project.title\",\"sort_column\":\"title\"}", count).size());
		assertEquals(APIReports.TASKS, count[0]);

		// A cap of 6400 cells over two columns allows 6400 / 2 = 3200 rows. The `finally` restores
		// 300000 so the other tests see the full 3500.
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("API_REPORT_MAX_CELLS", "REPORT_SETTINGS", "6400");
		try {
			count[0] = 0;
			assertEquals(3200, titles("{\"display_columns\":[\"title\",\"percentage_completion\"]}", count).size());
			assertEquals(3200, count[0]);
		} finally {
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("API_REPORT_MAX_CELLS", "REPORT_SETTINGS", "300000");
		}
		count[0] = 0;
		// Criteria 7 on the project with the empty project's id matches nothing, so next() is
		// false at once.
		assertTrue(titles("{\"display_columns\":[\"title\"],\"criteria_column\":\"project\",\"criteria_id\":\"7\",\"criteria_value\":\"" + APIReports.emptyProject + "\"}", count).isEmpty());
		assertEquals(0, count[0]);
	}

	@Test
	void aFailedLaterPageFailsTheFill() {
		// the first page is read without the date filter; the second applies it and can't read its date
		assertThrows(JRException.class, () -> titles("{\"display_columns\":[\"title\"],\"dateFilterColumn\":\"scheduled_start_time\",\"preDateFilterType\":\"custom\",\"preFromDate\":\"01/02/2024\"}", new int[1]));
	}
}
