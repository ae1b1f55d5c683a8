/*
 * Parses one section by walking its fields depth-first. Each field is added to the list, then the
 * fields of its own "fields" array, so nested fields follow their parent in one flat list. When a
 * Layout is given, the list is appended to it; only "fields" is read from the section.
 */
package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A section of a layout: {"name", "fields": [...], "style_properties", "help_text",
 * "column_count"}; fields may hold fields of their own. A reusable section (SectionConfig) is in
 * no layout.
 */
public class LayoutSection {

	private final List<LayoutField> fields = new ArrayList<>();

	private LayoutSection() {
	}

	/**
	 * The section; its fields are added to the layout it is in, when one is given.
	 */
	public static LayoutSection parse(JSONObject section, Layout layout) {
		LayoutSection parsed = new LayoutSection();
		parsed.addFields(section.optJSONArray("fields"));
		if (layout != null) {
			// Appended once the whole section is parsed, so the layout's fields keep section
			// order.
			layout.getFields().addAll(parsed.fields);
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
			// Recursing after the parent is added gives, for A holding B holding C, the order A,
			// B, C.
			addFields(field.optJSONArray("fields"));
		}
	}
}
