/*
 * Resolves dotted field paths of an entity for v3 API code. The lookup itself is done entirely by
 * SDPAPIUtil.getFieldForXPath.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * Field paths of the v3 API.
 */
public class APIFrameworkUtil {

	private APIFrameworkUtil() {
	}

	/**
	 * The last field of a path "field.field..." of the entity; null when a name is unknown.
	 */
	public static Field getFieldForXPath(Entity entity, String xpath) {
		return SDPAPIUtil.getFieldForXPath(entity, xpath);
	}
}
