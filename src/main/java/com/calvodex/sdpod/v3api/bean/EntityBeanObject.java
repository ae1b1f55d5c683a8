/*
 * Treats a JSON object as one record of an entity, so callers can read and write values by Field
 * as well as by key. Nested objects are converted on demand: getEntityBeanObject turns a plain
 * JSONObject under a key into a bean of the referred entity and stores it back in place. That
 * entity is found from the Field, or from this bean's entity when only a key is given.
 * getNewBeanObject is the factory; it delegates to the entity so that entity's bean class is used.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One record of an entity as JSON. Objects under reference fields are beans of the referred
 * entity, and arrays under collection fields hold such beans.
 */
public class EntityBeanObject extends JSONObject {

	/**
	 * May be null for a bean of no entity; getEntityBeanObject(String) then finds no field and
	 * builds a plain bean.
	 */
	private Entity entity;

	public EntityBeanObject(Entity entity) {
		super();
		this.entity = entity;
	}

	public static EntityBeanObject getNewBeanObject(Entity entity) {
		// A null entity gives a plain EntityBeanObject with no entity instead of failing.
		return entity != null ? entity.newBean() : new EntityBeanObject(null);
	}

	public Entity getEntity() {
		return entity;
	}

	/**
	 * The "id" as a Long, or null when there is none or it is not a number.
	 */
	public Long getId() {
		// For example, 12 and "12" both give 12L, while "abc", a boolean or a missing key give
		// null.
		Object id = opt("id");
		if (id instanceof Number) {
			return ((Number) id).longValue();
		}
		if (id instanceof String) {
			try {
				return Long.valueOf((String) id);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	public boolean has(Field field) {
		return has(field.getName());
	}

	public boolean isNull(Field field) {
		return isNull(field.getName());
	}

	public Object get(Field field) {
		// Uses opt, so a missing key gives null instead of throwing; a stored JSON null comes back
		// as JSONObject.NULL.
		return opt(field.getName());
	}

	public EntityBeanObject put(Field field, Object value) {
		// org.json removes a key when it is put with null. Storing JSONObject.NULL instead keeps
		// the key present, and it is written out as null.
		put(field.getName(), value == null ? JSONObject.NULL : value);
		return this;
	}

	public JSONArray getJSONArray(Field field) {
		return getJSONArray(field.getName());
	}

	public JSONArray optJSONArray(Field field) {
		return optJSONArray(field.getName());
	}

	public EntityBeanObject getEntityBeanObject(Field field) {
		return toBean(field.getName(), field.getRefEntity());
	}

	public EntityBeanObject getEntityBeanObject(String key) {
		Field field = entity != null ? entity.getFieldByName(key) : null;
		return toBean(key, field != null ? field.getRefEntity() : null);
	}

	/**
	 * A plain JSON object is copied into a bean of the given entity (and kept in its place, so
	 * later changes are seen by this bean). Anything that is not an object gives null.
	 */
	private EntityBeanObject toBean(String key, Entity refEntity) {
		Object value = opt(key);
		// A value already converted is returned as is, so repeated calls share one bean and copy
		// nothing.
		if (value instanceof EntityBeanObject) {
			return (EntityBeanObject) value;
		}
		if (!(value instanceof JSONObject)) {
			return null;
		}
		EntityBeanObject bean = getNewBeanObject(refEntity);
		JSONObject json = (JSONObject) value;
		// The copy is shallow: nested objects and arrays are shared with the original JSON.
		for (String name : json.keySet()) {
			bean.put(name, json.get(name));
		}
		// Replacing the plain object here is what lets the next call take the early return above.
		put(key, bean);
		return bean;
	}
}
