/*
 * Handles template entities. The nested default-values object of a template is rebuilt as a bean
 * of the entity it templates, with the name derived by removing the "_template" suffix.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/**
 * The handler of template entities. A template entity is named after the entity its templates
 * are for, with "_template" after it (request_template holds templates of request). A template
 * keeps the default values of that entity's fields under the entity's name.
 */
public class TemplateHandler extends DefaultEntityHandler {

	public TemplateHandler(Entity entity) {
		super(entity);
	}

	/**
	 * Strips the suffix: "request_template" gives "request". Any name without the suffix fails
	 * with 4004 carrying that name.
	 */
	public String getEntityNameForTemplate() throws SDPAPIException {
		String name = entity.getName();
		if (!name.endsWith("_template")) {
			throw new SDPAPIException(4004, name);
		}
		return name.substring(0, name.length() - "_template".length());
	}

	/**
	 * The default values are given as a record of the entity the template is for.
	 */
	@Override
	protected JSONObject convertToJSON(APIRequest apiRequest, DataObject dob) throws Exception {
		EntityBeanObject bean = (EntityBeanObject) super.convertToJSON(apiRequest, dob);
		String templatingEntity = getEntityNameForTemplate();
		JSONObject values = bean.optJSONObject(templatingEntity);
		// A template without a nested object of that name is returned unchanged.
		if (values != null) {
			// Replaced with the target entity's bean object, built from the same values.
			bean.put(templatingEntity, Entity.getByName(templatingEntity).getBeanObject(values));
		}
		return bean;
	}
}
