/*
 * Static helpers that pick fields out of an entity's field list: by name, the identifier, UDF
 * holders, reference fields, fields of one type, and the first field linking one entity to
 * another. Each list helper walks entity.getFields() once and returns a new list in the entity's
 * field order.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Field lookups over an entity.
 */
public class EntityFields {

	private EntityFields() {
	}

	public static Field getFieldByName(Entity entity, String fieldName) {
		// A null entity gives null instead of throwing; the other helpers need a non-null entity.
		return entity == null ? null : entity.getFieldByName(fieldName);
	}

	public static Field getIdentifierField(Entity entity) {
		return entity.getIdentifierField();
	}

	public static List<Field> getUDFHolderFields(Entity entity) {
		List<Field> fields = new ArrayList<>();
		for (Field field : entity.getFields()) {
			if (field.isUDFHolder()) {
				fields.add(field);
			}
		}
		return fields;
	}

	/**
	 * The first field of "from" that refers to "to"; null when there is none.
	 */
	public static Field getRelationshipField(Entity from, Entity to) {
		for (Field field : from.getFields()) {
			if (to != null && to.getName().equals(field.getRefEntityName())) {
				return field;
			}
		}
		return null;
	}

	public static List<Field> getRefEntityFields(Entity entity) {
		List<Field> fields = new ArrayList<>();
		for (Field field : entity.getFields()) {
			if (field.getRefEntityName() != null) {
				fields.add(field);
			}
		}
		return fields;
	}

	public static List<Field> getHtmlFields(Entity entity) {
		return getFieldsByType(entity, FieldType.HTML);
	}

	public static List<Field> getFieldsByType(Entity entity, FieldType type) {
		List<Field> fields = new ArrayList<>();
		for (Field field : entity.getFields()) {
			if (field.getFieldType() == type) {
				fields.add(field);
			}
		}
		return fields;
	}
}
