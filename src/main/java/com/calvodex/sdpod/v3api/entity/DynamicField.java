/*
 * Builds the Field of an additional field by setting the inherited members directly. Its entity is
 * taken from the holder field, so the holder and this field always belong to the same entity.
 */
package com.calvodex.sdpod.v3api.entity;

/**
 * An additional field (UDF) of an entity, held under one of its UDF holder fields.
 */
public class DynamicField extends Field {

	/**
	 * The field under which this one is held; getUdfHolder lets callers reach the holder's
	 * settings.
	 */
	private final Field udfHolder;

	public DynamicField(Field udfHolder, String name, FieldType fieldType, String tableName, String columnName, String refEntityName, boolean collection, String displayKey) {
		this.entity = udfHolder.getEntity();
		this.udfHolder = udfHolder;
		this.name = name;
		this.fieldType = fieldType;
		this.tableName = tableName;
		this.columnName = columnName;
		this.refEntityName = refEntityName;
		this.collection = collection;
		this.displayKey = displayKey;
	}

	public Field getUdfHolder() {
		return udfHolder;
	}

	@Override
	public boolean isDynamicField() {
		return true;
	}
}
