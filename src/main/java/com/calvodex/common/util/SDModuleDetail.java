/*
 * Takes an EntityDefinition row and its category's name, copies the module's columns into fields
 * once, and exposes them through getters. The permission text is parsed into JSON at construction.
 * A short JSON form carries the id, the API name and the API plural name.
 */
package com.calvodex.common.util;

import com.adventnet.persistence.Row;

import org.json.JSONObject;

/**
 * One module of EntityDefinition, with the name of its category.
 */
public class SDModuleDetail {

	private final Long id;
	private final String name;
	private final String pluralName;
	private final String displaySingularName;
	private final String displayPluralName;
	private final String entityType;
	private final Long categoryId;
	private final String categoryName;
	private final Long parentId;
	private final Long statusId;
	private final boolean isDefault;
	/**
	 * Parsed once in the constructor and returned as the same object by every call to
	 * getModulePermission.
	 */
	private final JSONObject modulePermission;

	public SDModuleDetail(Row definition, String categoryName) {
		this.id = definition.getLong("ENTITY_ID");
		this.name = definition.getString("API_NAME");
		this.pluralName = definition.getString("API_PLURAL_NAME");
		this.displaySingularName = definition.getString("DISPLAY_NAME");
		this.displayPluralName = definition.getString("DISPLAY_PLURAL_NAME");
		this.entityType = definition.getString("ENTITY_TYPE");
		this.categoryId = definition.getLong("CATEGORY_ID");
		this.categoryName = categoryName;
		this.parentId = definition.getLong("PARENT_ID");
		this.statusId = definition.getLong("STATUS_ID");
		// A null IS_DEFAULT counts as false.
		this.isDefault = Boolean.TRUE.equals(definition.getBoolean("IS_DEFAULT"));
		String permission = definition.getString("MODULE_PERMISSION");
		// Permission text that is not valid JSON makes the constructor throw JSONException.
		this.modulePermission = permission == null ? null : new JSONObject(permission);
	}

	public Long getId() {
		return id;
	}

	/**
	 * This returns the API_NAME, not the display name.
	 */
	public String getName() {
		return name;
	}

	public String getApiPluralName() {
		return pluralName;
	}

	public String getDisplaySingularName() {
		return displaySingularName;
	}

	public String getDisplayPluralName() {
		return displayPluralName;
	}

	public String getEntityType() {
		return entityType;
	}

	public CustomModuleConstants.CustomEntityType getCustomEntityType() {
		// Resolved on each call; an unknown or null ENTITY_TYPE gives null.
		return CustomModuleConstants.CustomEntityType.getType(entityType);
	}

	public Long getCategoryId() {
		return categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public Long getParentId() {
		return parentId;
	}

	public Long getStatusId() {
		return statusId;
	}

	public boolean isDefault() {
		return isDefault;
	}

	/**
	 * The roles allowed each operation on the module's records ({"get": [...], "add": [...] ...});
	 * null when the module sets none.
	 */
	public JSONObject getModulePermission() {
		return modulePermission;
	}

	/**
	 * {id, name, api_plural_name} of the module.
	 */
	public JSONObject getModuleDetailAsJSON() {
		// The id is sent as text: 42 becomes "42", and a null id becomes "null". org.json leaves
		// out any key whose value is null, such as a missing plural name.
		return new JSONObject().put("id", String.valueOf(id)).put("name", name).put("api_plural_name", pluralName);
	}
}
