/*
 * Immutable value: both fields are final, set once in the constructor and only read afterwards.
 */
package com.calvodex.servicedesk.reports.utils;

/**
 * One sort key of a report: the column id and whether it sorts ascending.
 */
public class OrderDetails {
	private final String columnId;
	private final boolean ascending;

	public OrderDetails(String columnId, boolean ascending) {
		this.columnId = columnId;
		this.ascending = ascending;
	}

	public String getColumnId() {
		return columnId;
	}

	public boolean isAscending() {
		return ascending;
	}
}
