/*
 * A plain holder with public fields and no checks. The designer fills one per module column from
 * ReportColumnDetails rows and builds label-only ones for its summary columns.
 */
package com.adventnet.servicedesk.reports.utils;

/**
 * One column a report shows: where its values come from, its label and its value type (a Java
 * class name such as java.lang.String or java.util.Date). The label is also the name of the
 * report's field for the column.
 */
public class ColumnData {
	public Long COLUMN_ID;
	public String TABLE_NAME;
	public String COLUMN_NAME;
	public String DISPLAY_NAME;
	public String DATA_TYPE;
	/** Path a value links to (the value is appended), or null for a column without a link. */
	public String URL;
	/** For API reports: the entity a lookup field points to, and the attribute shown of it. */
	public String lookup_entity;
	public String lookup_entity_attribute;
}
