/*
 * Plain holder with public fields, filled and read directly with no checks; matchType starts as
 * "and", so a condition whose join is never set joins with and.
 */
package com.calvodex.servicedesk.reports.apifw.utils;

/**
 * One filter condition of an API report: the column id (a field of the entity, "field.attribute"
 * for a field of a referred record), the operator (a ReportCriteria id, criteriaName its name),
 * the value as entered (dates as yyyy-MM-dd or milliseconds) and how it joins the conditions
 * before it ("and" or "or").
 */
public class CriteriaDetails {
	public String columnName;
	public long criteriaID;
	public String criteriaName;
	public String value;
	public String matchType = "and";
}
