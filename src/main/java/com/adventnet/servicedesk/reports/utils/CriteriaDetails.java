/*
 * Holds one report filter condition as plain public fields that callers set and read directly. A
 * new instance joins with "and" until matchType is changed.
 */
package com.adventnet.servicedesk.reports.utils;

/**
 * One filter condition of a report: the column, the operator (a ReportCriteria id), the value as
 * entered and how it joins the conditions before it ("and" or "or").
 */
public class CriteriaDetails {
	public long columnID;
	public long criteriaID;
	public String columnName;
	public String criteriaName;
	public String value;
	public String matchType = "and";
}
