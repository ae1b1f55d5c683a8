/*
 * Gathers the row and column groups of an advanced matrix report from the hash and hands them to
 * the shared matrix builder. The loop checks slots 1 to 5 in order and skips empty slots, so
 * group-1 and group-3 alone give two row groups. Each column group's bucket entry is added in the
 * same step as the column, so the column and bucket lists stay aligned by index for build.
 */
package com.adventnet.servicedesk.reports.utils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.design.JasperDesign;

/**
 * Lays out an advanced matrix report: the matrix of SetupMatrixReportPage with up to five row
 * groups and five column groups.
 */
public class SetupAdvancedMatrixReportPage extends SetupMatrixReportPage {

	/**
	 * The design from the columns of hash: group-1 ... group-5 (row groups), column-group-1 ...
	 * column-group-5 (column groups, a date one bucketed by column_groupby-N: date, month, year),
	 * count_column and summary_type. custom is not used (the API reports pass null).
	 */
	public JasperDesign getJasperDesign(Hashtable hash, Object custom, Locale locale, boolean isWidget) throws JRException {
		List<ColumnData> rows = new ArrayList<ColumnData>();
		List<ColumnData> columns = new ArrayList<ColumnData>();
		List<String> buckets = new ArrayList<String>();
		for (int i = 1; i <= 5; i++) {
			if (hash.get("group-" + i) != null) {
				rows.add((ColumnData) hash.get("group-" + i));
			}
			if (hash.get("column-group-" + i) != null) {
				columns.add((ColumnData) hash.get("column-group-" + i));
				// Added together with its column even when the entry is null, so buckets.get(i) in
				// build always belongs to columns.get(i); a null entry gets the day pattern.
				buckets.add((String) hash.get("column_groupby-" + i));
			}
		}
		// build reads rows.get(0) and columns.get(0) for the corner text and the default count
		// field, so an empty list is refused here.
		if (rows.isEmpty() || columns.isEmpty()) {
			throw new IllegalArgumentException("A matrix report needs a row group and a column group");
		}
		return build(rows, columns, buckets, (ColumnData) hash.get("count_column"), (String) hash.get("summary_type"), locale, isWidget);
	}
}
