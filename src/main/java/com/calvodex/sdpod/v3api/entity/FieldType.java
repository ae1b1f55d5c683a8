/*
 * Maps field value types to and from their metadata spelling: fromString upper-cases, so
 * "datetime" and "DateTime" both give DATETIME, and an unknown name throws.
 */
package com.calvodex.sdpod.v3api.entity;

/**
 * The value types of entity fields, named in the metadata file in lower case. ASSOCIATION is a
 * module's field listing the records of an association (shown as "Association").
 */
public enum FieldType {
	STRING, LONG, INTEGER, DOUBLE, BOOLEAN, DATE, DATETIME, HTML, CRITERIA, JSON, REFERED_FIELD, ASSOCIATION;

	public String getTypeAsStr() {
		return this == ASSOCIATION ? "Association" : name().toLowerCase();
	}

	public static FieldType fromString(String type) {
		return valueOf(type.toUpperCase());
	}
}
