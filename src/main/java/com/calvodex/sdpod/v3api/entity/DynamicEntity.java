/*
 * Marks an Entity built at runtime for a custom module and holds its module ids.
 * Entity.getDynamicEntity sets the other settings directly, since the constructor is
 * package-private.
 */
package com.calvodex.sdpod.v3api.entity;

/**
 * A custom module stored in EntityDefinition. Its records live in the category's base table,
 * marked with the module's id. A module with a parent is a sub module: moduleId is then its top
 * module and subModuleId its own id.
 */
public class DynamicEntity extends Entity {

	private final Long moduleId;
	/**
	 * Null for a top module. For a sub module it is the module's own id, while moduleId holds the
	 * top module's id.
	 */
	private final Long subModuleId;

	DynamicEntity(Long moduleId, Long subModuleId) {
		this.moduleId = moduleId;
		this.subModuleId = subModuleId;
	}

	public Long getModuleId() {
		return moduleId;
	}

	public Long getSubModuleId() {
		return subModuleId;
	}

	@Override
	public boolean isDynamicEntity() {
		return true;
	}
}
