package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The handler of template entities. A template entity is named after the entity its templates
 * are for, with "_template" after it (request_template holds templates of request).
 */
public class TemplateHandler extends DefaultEntityHandler {

	public TemplateHandler(Entity entity) {
		super(entity);
	}

	public String getEntityNameForTemplate() throws SDPAPIException {
		String name = entity.getName();
		if (!name.endsWith("_template")) {
			throw new SDPAPIException(4004, name);
		}
		return name.substring(0, name.length() - "_template".length());
	}
}
