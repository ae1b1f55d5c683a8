/*
 * Turns a parsed search rule tree into persistence-layer Criteria for one entity. RuleParser
 * builds the nodes and links them with addChild. toCriteria then walks the tree depth first: it
 * resolves each node's field, adding a LEFT join to the shared joins list for a one-level
 * reference path, converts the node's values to the column's type and picks a comparator from the
 * condition word. Every problem surfaces as an SDPAPIException with code 4001 carrying the field
 * path as written.
 */
package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One node of a search rule: "field condition value(s)", followed by its children, each joined to
 * what comes before it with its own logical_operator (AND when absent). A node without a field
 * is a group of its children.
 */
public class Operation {

	/**
	 * These are the condition words a rule may use. getOwnCriteria matches them after
	 * lower-casing, so "IS NOT" works too. "lesser than" is the spelling that maps to LESS_THAN.
	 */
	public static final class Conditions {
		public static final String IS = "is";
		public static final String IS_NOT = "is not";
		public static final String IN = "in";
		public static final String NOT_IN = "not in";
		public static final String CONTAINS = "contains";
		public static final String STARTS_WITH = "starts with";
		public static final String ENDS_WITH = "ends with";
		public static final String GREATER_THAN = "greater than";
		public static final String LESS_THAN = "lesser than";
		public static final String BETWEEN = "between";

		private Conditions() {
		}
	}

	private final String field;
	private final String condition;
	private final Object value;
	private final String logicalOperator;
	private final List<Operation> children = new ArrayList<>();

	Operation(String field, String condition, Object value, String logicalOperator) {
		this.field = field;
		this.condition = condition;
		this.value = value;
		// Normalised so toCriteria can compare with "OR" exactly: " or " becomes "OR", null
		// becomes "AND", and any other word is folded in as AND.
		this.logicalOperator = logicalOperator == null ? "AND" : logicalOperator.trim().toUpperCase();
	}

	void addChild(Operation child) {
		children.add(child);
	}

	public String getField() {
		return field;
	}

	public String getCondition() {
		return condition;
	}

	public Object getValue() {
		return value;
	}

	public List<Operation> getChildren() {
		return children;
	}

	/**
	 * The rule as criteria over the entity's table. A field path "ref_field.field" joins the
	 * referred entity's table (added to joins). An unknown field or condition, or a value of the
	 * wrong type, is refused with 4001 naming the field.
	 */
	public Criteria toCriteria(Entity entity, List<Join> joins) throws SDPAPIException {
		// A group node (no field) has no criteria of its own. Its first non-null child criteria
		// seeds the result, so that child's logical_operator has no effect.
		Criteria criteria = field != null ? getOwnCriteria(entity, joins) : null;
		for (Operation child : children) {
			Criteria childCriteria = child.toCriteria(entity, joins);
			if (criteria == null) {
				criteria = childCriteria;
			} else if (childCriteria != null) {
				// Children are folded left to right with no precedence. For example, own criteria
				// X with children B (OR) and C (AND) gives ((X or B) and C).
				criteria = "OR".equals(child.logicalOperator) ? criteria.or(childCriteria) : criteria.and(childCriteria);
			}
		}
		return criteria;
	}

	private Criteria getOwnCriteria(Entity entity, List<Join> joins) throws SDPAPIException {
		Field target = resolveField(entity, joins);
		Column column = Column.getColumn(target.getTableName(), target.getColumnName());
		List<Object> values = new ArrayList<>();
		// A JSONArray value yields one converted value per element. A null or JSONObject.NULL
		// value yields an empty list: "is" and "is not" turn that into a comparison with null, and
		// the single-value conditions refuse it.
		if (value instanceof JSONArray) {
			for (Object v : (JSONArray) value) {
				values.add(toColumnValue(target, v));
			}
		} else if (value != null && value != JSONObject.NULL) {
			values.add(toColumnValue(target, value));
		}
		// String columns compare case-insensitively; every other type compares exactly.
		boolean caseSensitive = target.getFieldType() != FieldType.STRING;
		switch (condition == null ? "" : condition.toLowerCase()) {
			case Conditions.IS:
			case Conditions.IN:
				// The count of values, not the word "is" or "in", picks the comparator. For
				// example, values [3] give EQUAL 3 and values [3, 4] give IN (3, 4).
				return values.size() > 1 ? new Criteria(column, values.toArray(), QueryConstants.IN, caseSensitive) : new Criteria(column, values.isEmpty() ? null : values.get(0), QueryConstants.EQUAL, caseSensitive);
			case Conditions.IS_NOT:
			case Conditions.NOT_IN:
				return values.size() > 1 ? new Criteria(column, values.toArray(), QueryConstants.NOT_IN, caseSensitive) : new Criteria(column, values.isEmpty() ? null : values.get(0), QueryConstants.NOT_EQUAL, caseSensitive);
			case Conditions.CONTAINS:
				// Text matching is always case-insensitive, whatever the field type.
				return new Criteria(column, single(values), QueryConstants.CONTAINS, false);
			case Conditions.STARTS_WITH:
				return new Criteria(column, single(values), QueryConstants.STARTS_WITH, false);
			case Conditions.ENDS_WITH:
				return new Criteria(column, single(values), QueryConstants.ENDS_WITH, false);
			case Conditions.GREATER_THAN:
				return new Criteria(column, single(values), QueryConstants.GREATER_THAN);
			case Conditions.LESS_THAN:
				return new Criteria(column, single(values), QueryConstants.LESS_THAN);
			case Conditions.BETWEEN:
				// Both ends are included: numbers (and dates, as epoch millis) only.
				if (values.size() != 2 || !(values.get(0) instanceof Long) || !(values.get(1) instanceof Long)) {
					throw new SDPAPIException(4001, Arrays.asList(field));
				}
				// Both bounds are shifted by one so the strict comparators take in the ends:
				// between [5, 10] becomes > 4 and < 11. Only values converted to Long pass the
				// check above, which means LONG, DATE, DATETIME and reference fields.
				return new Criteria(column, (Long) values.get(0) - 1, QueryConstants.GREATER_THAN).and(new Criteria(column, (Long) values.get(1) + 1, QueryConstants.LESS_THAN));
			default:
				throw new SDPAPIException(4001, Arrays.asList(field));
		}
	}

	/**
	 * Conditions that compare against one value refuse zero or several values with 4001.
	 */
	private Object single(List<Object> values) throws SDPAPIException {
		if (values.size() != 1) {
			throw new SDPAPIException(4001, Arrays.asList(field));
		}
		return values.get(0);
	}

	private Field resolveField(Entity entity, List<Join> joins) throws SDPAPIException {
		// Only "field" or "ref_field.field" is accepted. A deeper path, a collection field or a
		// field without a column is refused.
		String[] path = field.split("\\.");
		Field first = entity.getFieldByName(path[0]);
		if (first == null || first.isCollection() || first.getColumnName() == null || path.length > 2) {
			throw new SDPAPIException(4001, Arrays.asList(field));
		}
		if (path.length == 1) {
			return first;
		}
		Entity refEntity = first.getRefEntity();
		Field refField = refEntity != null ? refEntity.getFieldByName(path[1]) : null;
		if (refField == null || refField.isCollection() || refField.getColumnName() == null) {
			throw new SDPAPIException(4001, Arrays.asList(field));
		}
		// The referred record's identifier needs no join, because the referring column already
		// holds that id. So the first field is compared instead.
		if (refField.isIdentifier()) {
			return first;
		}
		String refTable = refEntity.getTableName();
		if (refTable.equalsIgnoreCase(first.getTableName())) {
			throw new SDPAPIException(4001, Arrays.asList(field));
		}
		// The joins list is shared across the whole tree, so two nodes using the same referred
		// table add only one join. The check matches on the referenced table name alone.
		boolean joined = false;
		for (Join join : joins) {
			joined |= join.getReferencedTableName().equalsIgnoreCase(refTable);
		}
		if (!joined) {
			// A LEFT join from the referring column to the referred entity's identifier column
			// keeps records without a referred record in the joined result.
			joins.add(new Join(first.getTableName(), refTable, new String[] { first.getColumnName() }, new String[] { refEntity.getIdentifierField().getColumnName() }, Join.LEFT_JOIN));
		}
		return refField;
	}

	/**
	 * A referred record is matched by its id, given plain or as {"id": ...}.
	 */
	private Object toColumnValue(Field target, Object v) throws SDPAPIException {
		// An object value such as {"id": 7} is reduced to its "id". A missing id becomes null,
		// which the toString calls below turn into a NullPointerException and so into 4001.
		if (v instanceof JSONObject) {
			v = ((JSONObject) v).opt("id");
		}
		try {
			switch (target.getFieldType()) {
				case LONG:
				case DATE:
				case DATETIME:
				case REFERED_FIELD:
					// A Number is narrowed directly, so 3.9 becomes 3. A string is trimmed and
					// parsed: " 42 " works, but "4.2" throws and ends as 4001.
					return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
				case INTEGER:
					return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
				case DOUBLE:
					return v instanceof Number ? ((Number) v).doubleValue() : Double.valueOf(v.toString().trim());
				case BOOLEAN:
					if (v instanceof Boolean) {
						return v;
					}
					// Only the words true and false, in any case, are accepted. Without this check
					// Boolean.valueOf would turn any other text into false.
					if (!"true".equalsIgnoreCase(v.toString()) && !"false".equalsIgnoreCase(v.toString())) {
						throw new SDPAPIException(4001, Arrays.asList(field));
					}
					return Boolean.valueOf(v.toString());
				default:
					return v.toString();
			}
		} catch (NumberFormatException | NullPointerException e) {
			throw new SDPAPIException(4001, Arrays.asList(field));
		}
	}
}
