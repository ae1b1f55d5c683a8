/*
 * Adds the tabular report's own settings to the common ones and shapes them for the report run.
 * read() extends the parent's parsing with grouping, sorting, aggregate columns and summary flags.
 * readSaved() restores the chart of a saved report. getSortInformation puts the group column ahead
 * of the chosen sorts. isChartAvailable depends on readSaved or the setters having filled both the
 * chart id and its properties.
 */
package com.calvodex.servicedesk.reports.apifw.config;

import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;
import com.calvodex.servicedesk.reports.utils.OrderDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Function;

import org.json.JSONObject;

/**
 * A tabular API report: beyond the common settings, the column its rows are grouped by
 * (group_by_column), the sort columns (sort_column with sort_order asc/desc), the columns counted,
 * summed, averaged and of which the minimum and maximum are shown (count_columns, sum_columns,
 * avg_columns, min_columns, max_columns), whether groups and the report end with their summary
 * (group_summary, report_summary: "true") and whether the rows are left out (summary_only); a
 * saved report keeps its chart under chart_properties.
 */
public class APITabularReportConfig extends APIReportConfig {
	/**
	 * A lazily created shared instance, separate from APIReportConfig's; nothing in this class
	 * reads settings into it.
	 */
	private static APITabularReportConfig apiTabularReportConfig = null;

	private String groupByColumn;
	/**
	 * Holds only chosen column ids, trimmed, in the order they were given.
	 */
	private final List<OrderDetails> sortColumns = new ArrayList<OrderDetails>();
	/**
	 * Kept as the raw parameter arrays: possibly null, untrimmed, and possibly holding unchosen
	 * entries.
	 */
	private String[] cntCols, sumCols, avgCols, minCols, maxCols;
	private boolean groupBySummary, reportSummary, summaryOnly;
	private Long chartId;
	private HashMap<String, Object> chartProperties;

	APITabularReportConfig() {
	}

	public static synchronized APITabularReportConfig getInstance() {
		if (apiTabularReportConfig == null) {
			apiTabularReportConfig = new APITabularReportConfig();
		}
		return apiTabularReportConfig;
	}

	@Override
	protected void read(Function<String, String[]> values) {
		super.read(values);
		groupByColumn = first(values, "group_by_column");
		String[] sorts = values.apply("sort_column");
		String[] orders = values.apply("sort_order");
		for (int i = 0; sorts != null && i < sorts.length; i++) {
			// Unchosen entries such as "-1" are dropped, but sort_order is still read at the same
			// index, so every order stays paired with its own column.
			if (APIReportUtil.getInstance().isValidColumnId(sorts[i])) {
				// Ascending unless the matching sort_order is "desc" in any case; a missing order
				// means ascending.
				sortColumns.add(new OrderDetails(sorts[i].trim(), orders == null || i >= orders.length || !"desc".equalsIgnoreCase(orders[i])));
			}
		}
		cntCols = values.apply("count_columns");
		sumCols = values.apply("sum_columns");
		avgCols = values.apply("avg_columns");
		minCols = values.apply("min_columns");
		maxCols = values.apply("max_columns");
		// Only exactly "true" after trimming switches a flag on; anything else, "TRUE" included,
		// leaves it off.
		groupBySummary = "true".equals(first(values, "group_summary"));
		reportSummary = "true".equals(first(values, "report_summary"));
		summaryOnly = "true".equals(first(values, "summary_only"));
	}

	/** The chart_properties of a saved report; whole numbers as Long, as the chart pages give them. */
	@Override
	protected void readSaved(JSONObject settings) {
		JSONObject chart = settings.optJSONObject("chart_properties");
		// An empty chart object counts as no chart and leaves chartId and chartProperties unset.
		if (chart != null && !chart.isEmpty()) {
			HashMap<String, Object> props = new LinkedHashMap<String, Object>();
			for (String key : chart.keySet()) {
				Object value = chart.get(key);
				// Example: {"chartType": 2, "title": null} becomes chartType 2L and title null.
				props.put(key, value instanceof Integer ? Long.valueOf((Integer) value) : value == JSONObject.NULL ? null : value);
			}
			chartProperties = props;
			// A saved chart must carry chartType; its text is parsed into the chart id.
			chartId = Long.valueOf(props.get("chartType").toString());
		}
	}

	@Override
	public boolean isTabularReport() {
		return true;
	}

	@Override
	public String getReportType() {
		return "Tabular Reports";
	}

	public String getGroupByColumn() {
		return groupByColumn;
	}

	/**
	 * The sort keys: the group column first (ascending) when there is one, so the rows arrive
	 * grouped, then the chosen sort columns. A new list each time.
	 */
	public List<OrderDetails> getSortInformation() {
		List<OrderDetails> sorts = new ArrayList<OrderDetails>();
		// Only the group column's validity is checked, not whether it is also among the sort
		// columns, so it can appear twice.
		if (APIReportUtil.getInstance().isValidColumnId(groupByColumn)) {
			sorts.add(new OrderDetails(groupByColumn, true));
		}
		sorts.addAll(sortColumns);
		return sorts;
	}

	public String[] getCntCols() {
		return cntCols;
	}

	public String[] getSumCols() {
		return sumCols;
	}

	public String[] getAvgCols() {
		return avgCols;
	}

	public String[] getMinCols() {
		return minCols;
	}

	public String[] getMaxCols() {
		return maxCols;
	}

	public boolean getGroupBySummary() {
		return groupBySummary;
	}

	public boolean getReportSummary() {
		return reportSummary;
	}

	public boolean getSummaryOnly() {
		return summaryOnly;
	}

	public void setChartId(Long chartId) {
		this.chartId = chartId;
	}

	public HashMap<String, Object> getChartProperties() {
		return chartProperties;
	}

	public void setChartProperties(HashMap<String, Object> chartProperties) {
		this.chartProperties = chartProperties;
	}

	/** A report with a chart type and its settings shows a chart. */
	public boolean isChartAvailable() {
		// Needs both the id and a non-empty property map; setChartId alone does not make a chart
		// available.
		return chartId != null && chartProperties != null && !chartProperties.isEmpty();
	}
}
