/*
 * Gives typed access to the keys of a module_relationship record on top of EntityBeanObject. The
 * getters read with a default, so a missing key or a JSON null gives null, or false for
 * isNotActive. The setters store JSONObject.NULL for a Java null, so the key stays present and
 * reads back as null. The source and destination modules are JSON objects, and their id is read by
 * getSourceModuleID and getDestinationModuleID.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A record of module_relationship: an association between a source and a destination module,
 * with each side's API names, display name, filter and criteria, the cardinality, the
 * association type (none for a custom association), the table of its records and whether it is
 * inactive.
 */
public class ModuleRelationship extends EntityBeanObject {

	/**
	 * Names the two module keys as constants; getName gives the same JSON key strings that the
	 * module getters and setters use.
	 */
	public enum ModuleRelationshipField {
		SOURCE_MODULE("source_module"), DESTINATION_MODULE("destination_module");

		private final String name;

		ModuleRelationshipField(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	public ModuleRelationship(Entity entity) {
		super(entity);
	}

	public String getName() {
		// optString with a null default returns null both for a missing key and for a stored JSON
		// null.
		return optString("name", null);
	}

	public String getTableName() {
		return optString("table_name", null);
	}

	public boolean isNotActive() {
		// A missing key, or a value that is neither a boolean nor a "true"/"false" string, gives
		// false.
		return optBoolean("inactive");
	}

	/**
	 * The association type's id; null for a custom association.
	 */
	public Long getAssociationTypeID() {
		JSONObject type = optJSONObject("association_type");
		// An association_type object without an id gives null, the same as a missing or null type.
		return type == null || !type.has("id") ? null : type.getLong("id");
	}

	public JSONObject getSourceModule() {
		return optJSONObject("source_module");
	}

	public void setSourceModule(JSONObject module) {
		// Storing NULL means getSourceModule afterwards returns null, because optJSONObject yields
		// null for a non-object.
		put("source_module", module == null ? JSONObject.NULL : module);
	}

	public JSONObject getDestinationModule() {
		return optJSONObject("destination_module");
	}

	public void setDestinationModule(JSONObject module) {
		put("destination_module", module == null ? JSONObject.NULL : module);
	}

	public Long getSourceModuleID() {
		// A missing or null module gives null. A module object without an id makes getLong throw a
		// JSONException.
		return getSourceModule() == null ? null : getSourceModule().getLong("id");
	}

	public Long getDestinationModuleID() {
		return getDestinationModule() == null ? null : getDestinationModule().getLong("id");
	}

	public String getSourceApiName() {
		return optString("source_api_name", null);
	}

	public void setSourceApiName(String name) {
		put("source_api_name", name == null ? JSONObject.NULL : name);
	}

	public String getDestinationApiName() {
		return optString("destination_api_name", null);
	}

	public void setDestinationApiName(String name) {
		put("destination_api_name", name == null ? JSONObject.NULL : name);
	}

	public String getSourceApiPluralName() {
		return optString("source_api_plural_name", null);
	}

	public void setSourceApiPluralName(String name) {
		put("source_api_plural_name", name == null ? JSONObject.NULL : name);
	}

	public String getDestinationApiPluralName() {
		return optString("destination_api_plural_name", null);
	}

	public void setDestinationApiPluralName(String name) {
		put("destination_api_plural_name", name == null ? JSONObject.NULL : name);
	}

	public String getSourceDisplayName() {
		return optString("source_display_name", null);
	}

	public void setSourceDisplayName(String name) {
		put("source_display_name", name == null ? JSONObject.NULL : name);
	}

	public String getDestinationDisplayName() {
		return optString("destination_display_name", null);
	}

	public void setDestinationDisplayName(String name) {
		put("destination_display_name", name == null ? JSONObject.NULL : name);
	}

	public String getSourceFilter() {
		return optString("source_filter", null);
	}

	public void setSourceFilter(String filter) {
		put("source_filter", filter == null ? JSONObject.NULL : filter);
	}

	public String getDestinationFilter() {
		return optString("destination_filter", null);
	}

	public void setDestinationFilter(String filter) {
		put("destination_filter", filter == null ? JSONObject.NULL : filter);
	}

	public JSONArray getSourceCriteria() {
		// Null when the key is missing or holds something that is not an array.
		return optJSONArray("source_criteria");
	}

	public void setSourceCriteria(JSONArray criteria) {
		put("source_criteria", criteria == null ? JSONObject.NULL : criteria);
	}

	public JSONArray getDestinationCriteria() {
		return optJSONArray("destination_criteria");
	}

	public void setDestinationCriteria(JSONArray criteria) {
		put("destination_criteria", criteria == null ? JSONObject.NULL : criteria);
	}

	public String getCardinality() {
		return optString("cardinality", null);
	}

	public void setCardinality(String cardinality) {
		put("cardinality", cardinality == null ? JSONObject.NULL : cardinality);
	}
}
