/*
 * Holds one field's metadata, built once from its JSON entry by fromJSON or cloned for another
 * entity by copyFor, and afterwards only read through getters. Handlers and transformers read its
 * table, column and referring column to build queries and link rows, its type to convert values,
 * and its flags (read-only, mandatory, unique, auto) to decide what input they accept.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.Objects;

import org.json.JSONObject;

/**
 * A field of an entity, as the metadata file gives it: its type, the table and column holding it
 * (for a collection, the link table, the column of the referred id and the column referring back
 * to the record), the referred entity, and its rules (mandatory, read_only, unique, max_length,
 * default, auto).
 */
public class Field {

	protected Entity entity;
	protected String name;
	protected FieldType fieldType;
	protected String tableName;
	protected String columnName;
	protected String referringColumn;
	protected String refEntityName;
	protected boolean collection;
	protected boolean identifier;
	protected boolean mandatory;
	protected boolean readOnly;
	protected boolean unique;
	protected boolean standaloneCRUD;
	protected boolean udfHolder;
	protected Integer maxLength;
	protected String defaultValue;
	protected String displayKey;
	protected String addRefEntity;
	protected String auto;

	protected Field() {
	}

	/**
	 * Missing keys take defaults: type "string", table the entity's own table, booleans false, the
	 * rest null. An unknown type name makes FieldType.fromString throw, so a bad metadata entry
	 * fails here.
	 */
	static Field fromJSON(Entity entity, String name, JSONObject json) {
		Field field = new Field();
		field.entity = entity;
		field.name = name;
		field.fieldType = FieldType.fromString(json.optString("type", "string"));
		field.tableName = json.optString("table", entity.getTableName());
		field.columnName = json.optString("column", null);
		field.referringColumn = json.optString("referring_column", null);
		field.refEntityName = json.optString("ref_entity", null);
		field.collection = json.optBoolean("collection");
		field.identifier = json.optBoolean("identifier");
		field.mandatory = json.optBoolean("mandatory");
		// An identifier is always read-only, whatever read_only says, so input never sets the id
		// column.
		field.readOnly = json.optBoolean("read_only") || field.identifier;
		field.unique = json.optBoolean("unique");
		field.standaloneCRUD = json.optBoolean("standalone_crud");
		field.udfHolder = json.optBoolean("udf_holder");
		// max_length must be an integer when present, since getInt throws otherwise; a default of
		// any JSON type is kept as its text, e.g. a default of 5 becomes "5".
		field.maxLength = json.has("max_length") ? json.getInt("max_length") : null;
		field.defaultValue = json.has("default") ? json.get("default").toString() : null;
		field.displayKey = json.optString("display_key", null);
		field.addRefEntity = json.optString("add_ref_entity", null);
		field.auto = json.optString("auto", null);
		return field;
	}

	/**
	 * This field as a field of another entity whose records live in another table (the custom
	 * modules of a category share the category's fields).
	 */
	Field copyFor(Entity other, String otherTable) {
		Field copy = new Field();
		copy.entity = other;
		copy.name = name;
		copy.fieldType = fieldType;
		// Only a field stored in its entity's own table moves to otherTable; a field of another
		// table keeps it. With the entity in table A and a copy for table B, a field of A goes to
		// B while one of link table L stays in L.
		copy.tableName = Objects.equals(tableName, entity.getTableName()) ? otherTable : tableName;
		copy.columnName = columnName;
		copy.referringColumn = referringColumn;
		copy.refEntityName = refEntityName;
		copy.collection = collection;
		copy.identifier = identifier;
		copy.mandatory = mandatory;
		copy.readOnly = readOnly;
		copy.unique = unique;
		copy.standaloneCRUD = standaloneCRUD;
		copy.udfHolder = udfHolder;
		copy.maxLength = maxLength;
		copy.defaultValue = defaultValue;
		copy.displayKey = displayKey;
		copy.addRefEntity = addRefEntity;
		copy.auto = auto;
		return copy;
	}

	public Entity getEntity() {
		return entity;
	}

	public String getName() {
		return name;
	}

	/**
	 * The type name in lower case, as written in the metadata file ("string", "long", ...).
	 */
	public String getType() {
		return fieldType.getTypeAsStr();
	}

	public FieldType getFieldType() {
		return fieldType;
	}

	public String getTableName() {
		return tableName;
	}

	public String getColumnName() {
		return columnName;
	}

	/**
	 * For a collection: the column of the link table that holds the record's id.
	 */
	public String getReferringColumn() {
		return referringColumn;
	}

	public String getRefEntityName() {
		return refEntityName;
	}

	public Entity getRefEntity() {
		// Resolved by name on every call rather than stored; null when the field names no referred
		// entity.
		return refEntityName == null ? null : Entity.getByName(refEntityName);
	}

	public boolean isCollection() {
		return collection;
	}

	public boolean isIdentifier() {
		return identifier;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public boolean isUnique() {
		return unique;
	}

	/**
	 * True when the referred records are handled on their own (not written with this record).
	 */
	public boolean isStandaloneCRUD() {
		return standaloneCRUD;
	}

	public boolean isUDFHolder() {
		return udfHolder;
	}

	public boolean isDynamicField() {
		// Never true for fields built by this class.
		return false;
	}

	public Integer getMaxLength() {
		return maxLength;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getDisplayKey() {
		return displayKey;
	}

	/**
	 * The text shown for the field: its display key (a resource key), else its name.
	 */
	public String getDisplayValue() {
		return displayKey != null ? displayKey : name;
	}

	/**
	 * When referred records are written with this one: "after" means after the record is added.
	 */
	public String getAddRefEntity() {
		return addRefEntity;
	}

	/**
	 * "created_by" / "created_time" are set when the record is added, "updated_by" /
	 * "updated_time" on every add and update; null for a field given by the caller.
	 */
	public String getAuto() {
		return auto;
	}

	public String toString() {
		// Entity "site" and field "name" give "site.name".
		return entity.getName() + "." + name;
	}
}
