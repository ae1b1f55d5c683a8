package com.calvodex.servicedesk.utils;

import org.json.JSONObject;

/**
 * A field placed in a layout: the field's id (a ColumnAliases id for additional fields) and name.
 */
public class LayoutField {

	private final Long id;
	private final String name;

	LayoutField(JSONObject field) {
		Object id = field.opt("id");
		this.id = id == null || id == JSONObject.NULL ? null : Long.valueOf(id.toString());
		this.name = field.optString("name", null);
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
