/*
 * Loads one record of an entity through the entity's handler, falling back to a fresh empty bean
 * so callers never receive null.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;

/**
 * Records read for the work of one request.
 */
public class EntityBeanUtil {

	private EntityBeanUtil() {
	}

	/**
	 * The record as stored (see PreDefaultEntityHandler.get), without authorization; an empty
	 * bean when there is no such record.
	 */
	public static EntityBeanObject getTempObject(Entity entity, Long id) throws Exception {
		// The cast requires the entity's handler to be a PreDefaultEntityHandler; any other
		// handler type throws ClassCastException.
		EntityBeanObject bean = ((PreDefaultEntityHandler) entity.getHandlerInstance()).get(id);
		return bean != null ? bean : EntityBeanObject.getNewBeanObject(entity);
	}
}
