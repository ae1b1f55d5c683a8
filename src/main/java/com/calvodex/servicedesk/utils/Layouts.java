/*
 * Flattens an array of layout objects into one field list by parsing each with Layout.parse and
 * appending its fields in array order.
 */
package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The layouts of a template, each a Layout.
 */
public class Layouts {

	private final List<LayoutField> fields = new ArrayList<>();

	private Layouts() {
	}

	public static Layouts parse(JSONArray layouts) {
		Layouts parsed = new Layouts();
		for (int i = 0; i < layouts.length(); i++) {
			// A field found in two layouts appears twice, since nothing removes duplicates.
			parsed.fields.addAll(Layout.parse(layouts.getJSONObject(i)).getFields());
		}
		return parsed;
	}

	/**
	 * Every field of every layout, nested ones included.
	 */
	public List<LayoutField> getFields() {
		return fields;
	}
}
