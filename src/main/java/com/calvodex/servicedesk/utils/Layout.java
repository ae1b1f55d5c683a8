/*
 * Turns a layout JSON into one flat list of its fields. parse hands each section to
 * LayoutSection.parse, which appends that section's fields, nested ones included, to this layout's
 * list. A layout without "sections" gives an empty list.
 */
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

	/**
	 * Filled only through getFields, which hands out this live list to LayoutSection.parse.
	 */
	private final List<LayoutField> fields = new ArrayList<>();

	private Layout() {
	}

	public static Layout parse(JSONObject layout) {
		Layout parsed = new Layout();
		JSONArray sections = layout.optJSONArray("sections");
		if (sections != null) {
			for (int i = 0; i < sections.length(); i++) {
				LayoutSection.parse(sections.getJSONObject(i), parsed);
			}
		}
		return parsed;
	}

	/**
	 * Every field of the layout, nested ones included.
	 */
	public List<LayoutField> getFields() {
		return fields;
	}

	public List<String> getFieldNames() {
		List<String> names = new ArrayList<>();
		// Names follow section order, then depth-first field order; a field without a name adds a
		// null entry.
		fields.forEach(field -> names.add(field.getName()));
		return names;
	}
}
