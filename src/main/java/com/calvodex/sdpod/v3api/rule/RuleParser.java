/*
 * Converts between the JSON search-rule form and Operation trees. fromJSON and fromJSONObject
 * parse input recursively into Operation nodes, which Operation.toCriteria later turns into query
 * criteria. getCriteriaObject, getCondition and combine go the other way: they build rule JSON
 * from a field, a value and a QueryConstants comparator.
 */
package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.QueryConstants;
import com.calvodex.sdpod.v3api.SDPAPIException;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads and builds the JSON form of search rules:
 * {"field", "condition", "value" | "values", "logical_operator", "children": [...]}, or an array
 * of such objects.
 */
public class RuleParser {

	private RuleParser() {
	}

	/**
	 * A rule object for a field, the comparator given as a QueryConstants number. An array or
	 * collection value goes under "values".
	 */
	public static JSONObject getCriteriaObject(String field, Object value, int comparator) {
		JSONObject rule = new JSONObject();
		rule.put("field", field);
		rule.put("condition", getCondition(comparator));
		// Arrays and collections go under "values", so getValueFromRule hands them to Operation as
		// a JSONArray, which yields one value per element.
		if (value instanceof Object[]) {
			rule.put("values", new JSONArray(Arrays.asList((Object[]) value)));
		} else if (value instanceof Collection || value instanceof JSONArray) {
			rule.put("values", value instanceof JSONArray ? value : new JSONArray((Collection<?>) value));
		} else {
			// A null value is stored as JSONObject.NULL because JSONObject.put with null removes
			// the key instead of keeping it.
			rule.put("value", value == null ? JSONObject.NULL : value);
		}
		return rule;
	}

	/**
	 * BETWEEN has no comparator mapping here, so a between rule cannot be produced by
	 * getCriteriaObject.
	 */
	private static String getCondition(int comparator) {
		switch (comparator) {
			case QueryConstants.EQUAL:
				return Operation.Conditions.IS;
			case QueryConstants.NOT_EQUAL:
				return Operation.Conditions.IS_NOT;
			case QueryConstants.IN:
				return Operation.Conditions.IN;
			case QueryConstants.NOT_IN:
				return Operation.Conditions.NOT_IN;
			case QueryConstants.GREATER_THAN:
				return Operation.Conditions.GREATER_THAN;
			case QueryConstants.LESS_THAN:
				return Operation.Conditions.LESS_THAN;
			case QueryConstants.CONTAINS:
				return Operation.Conditions.CONTAINS;
			case QueryConstants.STARTS_WITH:
				return Operation.Conditions.STARTS_WITH;
			case QueryConstants.ENDS_WITH:
				return Operation.Conditions.ENDS_WITH;
			default:
				throw new IllegalArgumentException("No rule condition for comparator " + comparator);
		}
	}

	/**
	 * Adds other as a child of rule, joined with the logical operator ("AND" / "OR").
	 */
	public static JSONObject combine(JSONObject rule, JSONObject other, String logicalOperator) {
		// This mutates other as well as rule: the operator is written into the child object
		// itself, because fromJSONObject reads logical_operator from each child.
		other.put("logical_operator", logicalOperator);
		if (!rule.has("children")) {
			rule.put("children", new JSONArray());
		}
		rule.getJSONArray("children").put(other);
		return rule;
	}

	public static Operation fromJSONObject(JSONObject rule) throws SDPAPIException {
		// optString with a null default gives null for a missing key, so a rule without a field is
		// parsed as a group.
		String field = rule.optString("field", null);
		// A field without a condition is refused here with 4001 naming "condition". An unknown
		// condition word is caught only later, in toCriteria.
		if (field != null && !rule.has("condition")) {
			throw new SDPAPIException(4001, Arrays.asList("condition"));
		}
		Operation operation = new Operation(field, rule.optString("condition", null), getValueFromRule(rule), rule.optString("logical_operator", null));
		JSONArray children = rule.optJSONArray("children");
		if (children != null) {
			for (int i = 0; i < children.length(); i++) {
				// getJSONObject throws a JSONException, not an SDPAPIException, when a child entry
				// is not an object.
				operation.addChild(fromJSONObject(children.getJSONObject(i)));
			}
		}
		return operation;
	}

	/**
	 * An array of rules becomes one group, each joined to the previous by its logical_operator.
	 */
	public static Operation fromJSON(Object rule) throws SDPAPIException {
		if (rule instanceof JSONObject) {
			return fromJSONObject((JSONObject) rule);
		}
		if (!(rule instanceof JSONArray)) {
			throw new SDPAPIException(4001, Arrays.asList("search_criteria"));
		}
		// The group node has no field, so toCriteria folds only its children, and the first
		// child's operator has no effect.
		Operation group = new Operation(null, null, null, null);
		JSONArray rules = (JSONArray) rule;
		for (int i = 0; i < rules.length(); i++) {
			// A non-object entry in the top-level array is reported as 4001 on search_criteria,
			// unlike a non-object child inside a rule.
			if (!(rules.get(i) instanceof JSONObject)) {
				throw new SDPAPIException(4001, Arrays.asList("search_criteria"));
			}
			group.addChild(fromJSONObject(rules.getJSONObject(i)));
		}
		return group;
	}

	/**
	 * "values" when present, else "value"; null when the rule has neither.
	 */
	public static Object getValueFromRule(JSONObject rule) {
		if (rule.has("values")) {
			return rule.get("values");
		}
		Object value = rule.opt("value");
		// An explicit JSON null counts as no value, the same as a missing key.
		return value == JSONObject.NULL ? null : value;
	}
}
