/*
 * Holds a field or column name with its value before and after a change; all three are fixed at
 * construction and none is checked for null.
 */
package com.calvodex.sdpod.v3api;

/**
 * One changed field (or column) of a record, with the value before and after.
 */
public class FieldDiff {

	private final String fieldOrColName;
	private final Object previousValue;
	private final Object currentValue;

	public FieldDiff(String fieldOrColName, Object previousValue, Object currentValue) {
		this.fieldOrColName = fieldOrColName;
		this.previousValue = previousValue;
		this.currentValue = currentValue;
	}

	public String getFieldOrColName() {
		return fieldOrColName;
	}

	public Object getPreviousValue() {
		return previousValue;
	}

	public Object getCurrentValue() {
		return currentValue;
	}
}
