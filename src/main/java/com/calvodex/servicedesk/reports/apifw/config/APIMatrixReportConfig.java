/*
 * Holds the settings of a matrix report and answers the getters the report pages call. read()
 * first lets the parent take the common settings, then pulls the matrix fields from the same
 * source, so request parameters and a saved report's SETTINGS are parsed by one path. The matrix
 * kind is fixed at construction and decides which columns getDisplayColumns reports. Unset summary
 * and bucket values fall back to defaults in their getters.
 */
package com.calvodex.servicedesk.reports.apifw.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Function;

/**
 * A matrix API report, simple or advanced. A simple one counts (or sums ...) the count column per
 * value of the left column (rows) and the top column (columns): top_column, left_column,
 * count_column, summary_type (count, sum, avg, min, max). An advanced one has up to five row
 * groups (group_by_1 ... group_by_5) and five column groups (column_group_1 ... column_group_5),
 * a date column group bucketed by column_group_by_N (date, month, year), with count_column and
 * summary_type. A saved report keeps the kind as matrix_type.
 */
public class APIMatrixReportConfig extends APIReportConfig {
	/**
	 * "advanced", or any other value, which is handled as simple; APIReportConfig sets it from the
	 * form type or the saved matrix_type.
	 */
	private final String matrixType;
	private String topColumn, leftColumn, countColumn, summaryType;
	/**
	 * Index i holds the setting suffixed i + 1; absent entries stay null.
	 */
	private final String[] groupBy = new String[5];
	private final String[] columnGroup = new String[5];
	private final String[] columnGroupBy = new String[5];

	APIMatrixReportConfig(String matrixType) {
		this.matrixType = matrixType;
	}

	@Override
	protected void read(Function<String, String[]> values) {
		// Must run first, because it fills the display columns, criteria and date filter that
		// every report shares.
		super.read(values);
		topColumn = first(values, "top_column");
		leftColumn = first(values, "left_column");
		countColumn = first(values, "count_column");
		summaryType = first(values, "summary_type");
		for (int i = 0; i < 5; i++) {
			// first() trims the value and turns a blank one into null, so an empty form field
			// counts as unset.
			groupBy[i] = first(values, "group_by_" + (i + 1));
			columnGroup[i] = first(values, "column_group_" + (i + 1));
			columnGroupBy[i] = first(values, "column_group_by_" + (i + 1));
		}
	}

	@Override
	public boolean isMatrixReport() {
		return true;
	}

	/** The kind of matrix: simple or advanced. */
	@Override
	public String getReportType() {
		return matrixType;
	}

	public String getMatrixType() {
		return matrixType;
	}

	/** The columns the matrix reads: its row and column groups and the count column. */
	@Override
	public String[] getDisplayColumns() {
		ArrayList<String> columns = new ArrayList<String>();
		if ("advanced".equals(matrixType)) {
			// All five slots are added, nulls for unused groups included, so an advanced matrix
			// always yields eleven entries (5 + 5 + 1).
			columns.addAll(Arrays.asList(groupBy));
			columns.addAll(Arrays.asList(columnGroup));
		} else {
			columns.add(topColumn);
			columns.add(leftColumn);
		}
		// The count column comes last in both kinds; a simple matrix yields three entries, any of
		// which may be null.
		columns.add(countColumn);
		return columns.toArray(new String[0]);
	}

	public String getTopColumn() {
		return topColumn;
	}

	public String getLeftColumn() {
		return leftColumn;
	}

	public String getCountColumn() {
		return countColumn;
	}

	/** count (the default), sum, avg, min or max. */
	public String getSummaryType() {
		// Null only when summary_type was absent or blank, since read() stored it through first().
		return summaryType == null ? "count" : summaryType;
	}

	public String getGroupBy1() {
		return groupBy[0];
	}

	public String getGroupBy2() {
		return groupBy[1];
	}

	public String getGroupBy3() {
		return groupBy[2];
	}

	public String getGroupBy4() {
		return groupBy[3];
	}

	public String getGroupBy5() {
		return groupBy[4];
	}

	public String getColumnGroup1() {
		return columnGroup[0];
	}

	public String getColumnGroup2() {
		return columnGroup[1];
	}

	public String getColumnGroup3() {
		return columnGroup[2];
	}

	public String getColumnGroup4() {
		return columnGroup[3];
	}

	public String getColumnGroup5() {
		return columnGroup[4];
	}

	/** How a date column group is bucketed: date (the default), month or year. */
	private String bucket(int index) {
		// Example: with column_group_by_2 absent, getColumnGroupBy2() gives "date"; a stored
		// "month" is returned as it is, without any check of the value.
		return columnGroupBy[index] == null ? "date" : columnGroupBy[index];
	}

	public String getColumnGroupBy1() {
		return bucket(0);
	}

	public String getColumnGroupBy2() {
		return bucket(1);
	}

	public String getColumnGroupBy3() {
		return bucket(2);
	}

	public String getColumnGroupBy4() {
		return bucket(3);
	}

	public String getColumnGroupBy5() {
		return bucket(4);
	}
}
