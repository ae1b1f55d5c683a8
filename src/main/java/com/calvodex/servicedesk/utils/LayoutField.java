/*
 * Holds one field as read from layout JSON. Id, name and permission are fixed when the field is
 * built. userAllowed and templateValue can be changed and are set later by callers. The view and
 * edit role arrays are rebuilt from the permission object on every call.
 */
package com.calvodex.servicedesk.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A field placed in a layout: the field's id (a ColumnAliases id for additional fields), name
 * and permission ({"view_roles": [...], "edit_roles": [...]}, absent when everyone may see and
 * edit it). Whether the current user may use it and its template value are set on it when a
 * template is applied.
 */
public class LayoutField {

	private final Long id;
	private final String name;
	private final JSONObject permission;
	/**
	 * False until setUserAllowed is called.
	 */
	private boolean userAllowed;
	private Object templateValue;

	LayoutField(JSONObject field) {
		Object id = field.opt("id");
		// The id may come as a number or a string, and both go through toString, so "12" and 12
		// both give 12 while JSON null gives null; text that is not a whole number throws
		// NumberFormatException.
		this.id = id == null || id == JSONObject.NULL ? null : Long.valueOf(id.toString());
		// With null as the default, a missing name gives null rather than an empty string.
		this.name = field.optString("name", null);
		this.permission = field.optJSONObject("permission");
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public JSONObject getPermission() {
		return permission;
	}

	public String[] getViewRoles() {
		return getRoles("view_roles");
	}

	public String[] getEditRoles() {
		return getRoles("edit_roles");
	}

	private String[] getRoles(String key) {
		// Null both when there is no permission and when the key is absent; an empty array gives
		// an empty String[].
		JSONArray roles = permission == null ? null : permission.optJSONArray(key);
		if (roles == null) {
			return null;
		}
		String[] names = new String[roles.length()];
		for (int i = 0; i < names.length; i++) {
			// Throws JSONException when an entry is not a string.
			names[i] = roles.getString(i);
		}
		return names;
	}

	public boolean isUserAllowed() {
		return userAllowed;
	}

	public void setUserAllowed(boolean userAllowed) {
		this.userAllowed = userAllowed;
	}

	public Object getTemplateValue() {
		return templateValue;
	}

	public void setTemplateValue(Object templateValue) {
		this.templateValue = templateValue;
	}
}
