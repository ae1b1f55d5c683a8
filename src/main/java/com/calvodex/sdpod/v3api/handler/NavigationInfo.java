/*
 * Immutable record of how a request reached its entity, forming a chain toward the top: each link
 * names the parent entity, its record id and the field followed, and getGrandParentInfo steps one
 * level up until null. Handlers read it to narrow lists, check child ids and find allowed values.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * How a request reached its entity: through the field refField of the record parentEntityId of
 * parentEntity (for example /list_view_filters/5/created_by), itself reached through
 * grandParentInfo, or null at the top.
 */
public class NavigationInfo {

	private final Entity parentEntity;
	private final Long parentEntityId;
	private final Field refField;
	private final NavigationInfo grandParentInfo;

	public NavigationInfo(Entity parentEntity, Long parentEntityId, Field refField, NavigationInfo grandParentInfo) {
		this.parentEntity = parentEntity;
		this.parentEntityId = parentEntityId;
		this.refField = refField;
		this.grandParentInfo = grandParentInfo;
	}

	public Entity getParentEntity() {
		return parentEntity;
	}

	public Long getParentEntityId() {
		return parentEntityId;
	}

	public Field getRefField() {
		return refField;
	}

	public NavigationInfo getGrandParentInfo() {
		return grandParentInfo;
	}
}
