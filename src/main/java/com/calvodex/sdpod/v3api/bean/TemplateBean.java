/*
 * Reads a template record's layouts and the name of the template entity it belongs to; the name
 * comes from the bean's entity, so the bean needs one.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONArray;

/**
 * A record of a template entity: its layouts and, under the name of the entity it is a template
 * of, the default values of that entity's fields.
 */
public class TemplateBean extends EntityBeanObject {

	public TemplateBean(Entity entity) {
		super(entity);
	}

	/**
	 * The name of the template entity the record is of.
	 */
	public String getEntityOrRelationName() {
		// Relies on the entity given at construction; a bean created with a null entity fails
		// here.
		return getEntity().getName();
	}

	public JSONArray getLayouts() {
		// Null when the record has no layouts array.
		return optJSONArray("layouts");
	}
}
