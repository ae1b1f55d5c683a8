package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A form layout: {"sections": [{"fields": [{"id", "name", "fields": [...]}]}]}. Fields may hold
 * fields of their own.
 */
public class Layout {

	private final List<LayoutField> fields = new ArrayList<>();

	private Layout() {
	}

	public static Layout parse(JSONObject layout) {
		Layout parsed = new Layout();
		JSONArray sections = layout.optJSONArray("sections");
		if (sections != null) {
			for (int i = 0; i < sections.length(); i++) {
				parsed.addFields(sections.getJSONObject(i).optJSONArray("fields"));
			}
		}
		return parsed;
	}

	private void addFields(JSONArray fieldsJSON) {
		if (fieldsJSON == null) {
			return;
		}
		for (int i = 0; i < fieldsJSON.length(); i++) {
			JSONObject field = fieldsJSON.getJSONObject(i);
			fields.add(new LayoutField(field));
			addFields(field.optJSONArray("fields"));
		}
	}

	/**
	 * Every field of the layout, nested ones included.
	 */
	public List<LayoutField> getFields() {
		return fields;
	}

	public List<String> getFieldNames() {
		List<String> names = new ArrayList<>();
		fields.forEach(field -> names.add(field.getName()));
		return names;
	}
}
