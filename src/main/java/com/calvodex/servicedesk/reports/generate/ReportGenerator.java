/*
 * Turns the posted criteria form fields into a list of CriteriaDetails, one per filled row, for
 * building a report's filters.
 */
package com.calvodex.servicedesk.reports.generate;

import com.adventnet.servicedesk.reports.utils.CriteriaDetails;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads what the report pages post.
 */
public class ReportGenerator {

	/**
	 * The filter conditions of the request: the parallel parameters criteria_column (column id),
	 * criteria_id (operator), criteria_value and match_type ("and" or "or", "and" when absent),
	 * one value each per condition. A condition without a numeric column or operator is left out.
	 */
	public static ArrayList getCriteriaColumns(HttpServletRequest req) {
		ArrayList criteriaList = new ArrayList();
		String[] columns = req.getParameterValues("criteria_column");
		String[] criteria = req.getParameterValues("criteria_id");
		String[] values = req.getParameterValues("criteria_value");
		String[] matchTypes = req.getParameterValues("match_type");
		// Without columns or operators there is nothing to pair, so an empty list is returned even
		// when values were posted.
		if (columns == null || criteria == null) {
			return criteriaList;
		}
		// Rows run to the shorter of the two arrays: three columns and two operators give at most
		// two conditions.
		for (int i = 0; i < columns.length && i < criteria.length; i++) {
			try {
				CriteriaDetails cd = new CriteriaDetails();
				cd.columnID = Long.parseLong(columns[i].trim());
				cd.criteriaID = Long.parseLong(criteria[i].trim());
				// Values are matched by position even past skipped rows, so a blank first row does
				// not shift the second row's value.
				cd.value = values != null && i < values.length ? values[i] : "";
				if (matchTypes != null && i < matchTypes.length && "or".equalsIgnoreCase(matchTypes[i])) {
					cd.matchType = "or";
				}
				criteriaList.add(cd);
			} catch (NumberFormatException e) {
				// an unfilled row of the criteria page
			}
		}
		return criteriaList;
	}
}
