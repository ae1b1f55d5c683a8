/*
 * Renders stored column values as response JSON. Handlers call putInJSONObject, putInJSONArray or
 * putRefObjectForListView for each field of a record, then transformEntityJSON once on the
 * finished bean. Referred records become {id, partial fields}: one at a time through
 * getRefEntityPartialData(Entity, Long), whose answers sit in the thread-local map of the current
 * request, or for a whole list page through the List overload, one IN query per field.
 */
package com.calvodex.sdpod.v3api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns stored values into the JSON of a record: referred records as {id, name...}, dates as
 * {value, display_value}, criteria and JSON columns parsed. Each entity's transformer class is
 * named in the metadata file.
 */
public abstract class EntityTransformer {

	/**
	 * With the entity name and id it forms keys such as V3_PARTIAL_DATA:site:12, so cached answers
	 * of different entities never share a key.
	 */
	private static final String PARTIAL_DATA = "V3_PARTIAL_DATA:";

	protected final Entity entity;

	public EntityTransformer(Entity entity) {
		this.entity = entity;
	}

	/**
	 * The last step before a record is returned. Here: a list asking for some fields
	 * (fields_required) keeps only those and the id.
	 */
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		if (listInfo != null && listInfo.getRequiredFields() != null) {
			Set<String> keep = new HashSet<>(listInfo.getRequiredFields());
			keep.add("id");
			// A copy of the keys is walked, so removals do not disturb the loop; fields_required
			// ["name"] keeps name and id and drops every other key.
			for (String key : new ArrayList<>(entityJSON.keySet())) {
				if (!keep.contains(key)) {
					entityJSON.remove(key);
				}
			}
		}
	}

	/**
	 * Writes one stored value of a single-valued field.
	 */
	public void putInJSONObject(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception {
		// Both Java null and JSONObject.NULL are written as JSON null, so the key stays present.
		if (value == null || value == JSONObject.NULL) {
			entityJSON.put(field, JSONObject.NULL);
			return;
		}
		switch (field.getFieldType()) {
			case REFERED_FIELD:
				// The stored number is the referred id. A found record gives {id, partial fields};
				// a record no longer stored gives only the id as text, e.g. {"id": "12"}.
				Long id = ((Number) value).longValue();
				JSONObject partial = field.getRefEntity() != null ? getRefEntityPartialData(field.getRefEntity(), id) : null;
				EntityBeanObject refBean = EntityBeanObject.getNewBeanObject(field.getRefEntity());
				if (partial != null) {
					for (String key : partial.keySet()) {
						refBean.put(key, partial.get(key));
					}
				} else {
					refBean.put("id", id.toString());
				}
				entityJSON.put(field, refBean);
				break;
			case DATE:
			case DATETIME:
				entityJSON.put(field, SDPAPIUtil.getDateObject(((Number) value).longValue()));
				break;
			case CRITERIA:
			case JSON:
				String text = value.toString().trim();
				// Text starting with "[" is parsed as an array and anything else as an object;
				// text that is neither throws the parser's JSONException.
				entityJSON.put(field, text.startsWith("[") ? new JSONArray(text) : new JSONObject(text));
				break;
			case LONG:
				// Identifier values go out as text, e.g. 12 as "12"; other longs stay numbers.
				entityJSON.put(field, field.isIdentifier() ? value.toString() : value);
				break;
			default:
				entityJSON.put(field, value);
		}
	}

	/**
	 * Writes the referred records of a collection field; value holds their ids.
	 */
	public void putInJSONArray(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception {
		JSONArray array = new JSONArray();
		// A value that is not a Collection, null included, gives an empty array; each id costs one
		// cached partial-data read.
		if (value instanceof Collection) {
			for (Object id : (Collection<?>) value) {
				EntityBeanObject refBean = EntityBeanObject.getNewBeanObject(field.getRefEntity());
				JSONObject partial = getRefEntityPartialData(field.getRefEntity(), ((Number) id).longValue());
				if (partial != null) {
					for (String key : partial.keySet()) {
						refBean.put(key, partial.get(key));
					}
				} else {
					refBean.put("id", id.toString());
				}
				array.put(refBean);
			}
		}
		entityJSON.put(field, array);
	}

	/**
	 * In a list, writes one value (fieldInRefEntity) of the record referred by currentField; a
	 * null id leaves the field null.
	 */
	public void putRefObjectForListView(EntityBeanObject entityJSON, Field currentField, Entity refEntity, Field fieldInRefEntity, Object value, ListInfo listInfo) throws Exception {
		if (fieldInRefEntity.isIdentifier() && (value == null || value == JSONObject.NULL)) {
			entityJSON.put(currentField, JSONObject.NULL);
			return;
		}
		// Calls for the same field share one nested bean: the first creates it and later ones add
		// keys, so the identifier call and each partial-field call together build {id, name, ...}.
		EntityBeanObject refBean = entityJSON.getEntityBeanObject(currentField);
		if (refBean == null) {
			refBean = EntityBeanObject.getNewBeanObject(refEntity);
			entityJSON.put(currentField, refBean);
		}
		refBean.put(fieldInRefEntity.getName(), value == null ? JSONObject.NULL : (fieldInRefEntity.isIdentifier() ? value.toString() : value));
	}

	/**
	 * The id and the partial fields (see Entity.getPartialFields) of a record, or null when there
	 * is no such record. Answers are kept for the rest of the thread's request.
	 */
	public JSONObject getRefEntityPartialData(Entity refEntity, Long id) throws Exception {
		String key = PARTIAL_DATA + refEntity.getName() + ":" + id;
		Map<String, Object> threadValues = APIContext.getThreadLocal();
		// containsKey rather than a null test, so a record found missing is cached as null and not
		// queried again.
		if (threadValues.containsKey(key)) {
			return (JSONObject) threadValues.get(key);
		}
		Field idField = refEntity.getIdentifierField();
		SelectQuery query = new SelectQueryImpl(Table.getTable(refEntity.getTableName()));
		query.addSelectColumn(Column.getColumn(refEntity.getTableName(), "*"));
		query.setCriteria(new Criteria(Column.getColumn(refEntity.getTableName(), idField.getColumnName()), id, QueryConstants.EQUAL));
		DataObject dob = DataAccess.get(query);
		JSONObject partial = null;
		if (!dob.isEmpty()) {
			partial = toPartialData(refEntity, dob.getFirstRow(refEntity.getTableName()));
		}
		// Outside a request nothing is stored, so such calls query every time.
		if (APIContext.getAPIRequest() != null) {
			threadValues.put(key, partial);
		}
		return partial;
	}

	/**
	 * The partial data of many records of one entity, by id, read with one query.
	 */
	public Map<Long, JSONObject> getRefEntityPartialData(Entity refEntity, List<Long> ids) throws Exception {
		Map<Long, JSONObject> partials = new java.util.HashMap<>();
		// No ids means no query: an empty map comes back.
		if (ids.isEmpty()) {
			return partials;
		}
		Field idField = refEntity.getIdentifierField();
		SelectQuery query = new SelectQueryImpl(Table.getTable(refEntity.getTableName()));
		query.addSelectColumn(Column.getColumn(refEntity.getTableName(), "*"));
		// Ids absent from the table get no entry, so lookups for them return null.
		query.setCriteria(new Criteria(Column.getColumn(refEntity.getTableName(), idField.getColumnName()), ids.toArray(), QueryConstants.IN));
		DataObject dob = DataAccess.get(query);
		java.util.Iterator<Row> rows = dob.getRows(refEntity.getTableName());
		while (rows.hasNext()) {
			Row row = rows.next();
			partials.put(row.getLong(idField.getColumnName()), toPartialData(refEntity, row));
		}
		return partials;
	}

	private JSONObject toPartialData(Entity refEntity, Row row) {
		JSONObject partial = new JSONObject();
		// The id goes out as text; partial date fields become date objects and null columns JSON
		// null.
		partial.put("id", String.valueOf(row.get(refEntity.getIdentifierField().getColumnName())));
		for (Field partialField : refEntity.getPartialFields()) {
			Object value = row.get(partialField.getColumnName());
			if (value != null && (partialField.getFieldType() == FieldType.DATE || partialField.getFieldType() == FieldType.DATETIME)) {
				value = SDPAPIUtil.getDateObject(((Number) value).longValue());
			}
			partial.put(partialField.getName(), value == null ? JSONObject.NULL : value);
		}
		return partial;
	}
}
