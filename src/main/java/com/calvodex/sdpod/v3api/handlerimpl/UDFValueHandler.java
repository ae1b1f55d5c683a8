/*
 * Loads the active user-defined fields of a UDF holder from ColumnAliases and turns each one into
 * a DynamicField keyed by its API name. The public lookups differ only in the extra criteria or
 * join they pass to read: all fields, one category, or fields mapped to given modules.
 * getFieldType derives each field's type from the reference entity and the FIELD_TYPE text. The
 * class has no state, and every call queries the database again.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The additional fields (UDFs) of an entity, held under its UDF holder fields. They are the
 * active ColumnAliases rows of the holder's table: API_NAME names the field, COLUMNNAME its
 * column, FIELD_TYPE its kind (a "Multi Select" holds several values) and REFERENCE_ENTITY_ID the
 * module it refers to.
 */
public class UDFValueHandler {

	/**
	 * Static helpers only, so there are no instances.
	 */
	private UDFValueHandler() {
	}

	public static Map<String, Field> getDynamicFields(Field udfHolder) throws Exception {
		return read(udfHolder, null, null);
	}

	/**
	 * The fields of the category (all modules of it).
	 */
	public static Map<String, Field> getDynamicFields(Field udfHolder, Long categoryId) throws Exception {
		return read(udfHolder, new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL), null);
	}

	/**
	 * The fields mapped (EntityFieldMapping) to any of the modules; all fields of the holder when
	 * no modules are given.
	 */
	public static Map<String, Field> getDynamicFields(Field udfHolder, List<Long> moduleIds) throws Exception {
		// With a null or empty list, every field of the holder is returned rather than none.
		if (moduleIds == null || moduleIds.isEmpty()) {
			return read(udfHolder, null, null);
		}
		// The inner join keeps only fields that have at least one mapping row. A field mapped to
		// several of the modules still gives one entry, because the map is keyed by API_NAME.
		Join mapping = new Join("ColumnAliases", "EntityFieldMapping", new String[] { "COLUMNALIASESID" }, new String[] { "FIELD_ID" }, Join.INNER_JOIN);
		return read(udfHolder, new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), moduleIds.toArray(), QueryConstants.IN), mapping);
	}

	public static Field getDynamicField(Field udfHolder, String fieldName) throws Exception {
		// Null when the holder has no active field of that name. Each call reloads the holder's
		// full field list.
		return getDynamicFields(udfHolder).get(fieldName);
	}

	/**
	 * The additional fields of the entity that refer to another entity.
	 */
	public static List<Field> getReferEntityUDFFields(Entity entity) throws Exception {
		List<Field> fields = new ArrayList<>();
		// Runs one query per holder, plus an EntityDefinition lookup per reference field.
		for (Field holder : EntityFields.getUDFHolderFields(entity)) {
			for (Field field : getDynamicFields(holder).values()) {
				if (field.getRefEntityName() != null) {
					fields.add(field);
				}
			}
		}
		return fields;
	}

	/**
	 * The join from the entity's table to the table holding the field, on the entity's id column.
	 */
	public static Join getJoinForDynamicField(DynamicField field) {
		Entity entity = field.getEntity();
		String idColumn = entity.getIdentifierField().getColumnName();
		// A left join keeps entity rows that have no row in the field's table. Both sides join on
		// the same id column name.
		return new Join(entity.getTableName(), field.getTableName(), new String[] { idColumn }, new String[] { idColumn }, Join.LEFT_JOIN);
	}

	private static Map<String, Field> read(Field udfHolder, Criteria criteria, Join join) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ColumnAliases"));
		query.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
		if (join != null) {
			query.addJoin(join);
		}
		Criteria holderCriteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), udfHolder.getTableName(), QueryConstants.EQUAL, false);
		holderCriteria = holderCriteria.and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), Boolean.TRUE, QueryConstants.EQUAL));
		holderCriteria = holderCriteria.and(new Criteria(Column.getColumn("ColumnAliases", "INACTIVE"), Boolean.TRUE, QueryConstants.NOT_EQUAL));
		// The caller's criteria narrow the holder, UDF and not-inactive conditions; they never
		// replace them.
		query.setCriteria(criteria == null ? holderCriteria : holderCriteria.and(criteria));
		DataObject dob = DataAccess.get(query);
		// Keeps the rows in the order the query returns them. A repeated API_NAME overwrites the
		// earlier entry.
		Map<String, Field> fields = new LinkedHashMap<>();
		Iterator<Row> rows = dob.getRows("ColumnAliases");
		while (rows.hasNext()) {
			Row row = rows.next();
			String refEntityName = null;
			Long refEntityId = row.getLong("REFERENCE_ENTITY_ID");
			if (refEntityId != null) {
				DataObject definition = DataAccess.get("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), refEntityId, QueryConstants.EQUAL));
				// An id with no EntityDefinition row leaves the name null, so the field is treated
				// as a plain, non-reference field.
				refEntityName = definition.isEmpty() ? null : definition.getFirstRow("EntityDefinition").getString("API_NAME");
			}
			String name = row.getString("API_NAME");
			// Only a FIELD_TYPE of exactly "Multi Select" marks a field as multi-valued.
			fields.put(name, new DynamicField(udfHolder, name, getFieldType(row.getString("FIELD_TYPE"), refEntityName), row.getString("TABLENAME"), row.getString("COLUMNNAME"), refEntityName, "Multi Select".equals(row.getString("FIELD_TYPE")), row.getString("API_NAME")));
		}
		return fields;
	}

	private static FieldType getFieldType(String udfType, String refEntityName) {
		// A null type becomes empty text and ends as STRING.
		String type = udfType == null ? "" : udfType.toLowerCase();
		// A resolved reference outranks any FIELD_TYPE text.
		if (refEntityName != null) {
			return FieldType.REFERED_FIELD;
		}
		if (type.contains("date")) {
			return FieldType.DATETIME;
		}
		// The order matters: "Decimal Number" contains "number" and becomes LONG before the
		// decimal test is reached, while "Currency" becomes DOUBLE.
		if (type.contains("numeric") || type.contains("number")) {
			return FieldType.LONG;
		}
		if (type.contains("decimal") || type.contains("currency")) {
			return FieldType.DOUBLE;
		}
		if (type.contains("check") || type.contains("boolean")) {
			return FieldType.BOOLEAN;
		}
		return FieldType.STRING;
	}
}
