package com.calvodex.sdpod.v3api.entity;

/**
 * The value types of entity fields, named in the metadata file in lower case.
 */
public enum FieldType {
	STRING, LONG, INTEGER, DOUBLE, BOOLEAN, DATE, DATETIME, HTML, CRITERIA, JSON, REFERED_FIELD;

	public String getTypeAsStr() {
		return name().toLowerCase();
	}

	public static FieldType fromString(String type) {
		return valueOf(type.toUpperCase());
	}
}
