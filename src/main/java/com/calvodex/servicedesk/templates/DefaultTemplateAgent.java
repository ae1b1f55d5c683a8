/*
 * A template agent with no category-specific rules: roles come straight from ServiceDeskUtil, and
 * the layouts it receives are returned unchanged.
 */
package com.calvodex.servicedesk.templates;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The agent of a category without rules of its own: a user has the roles he is given (implied
 * ones included) and every record is shown with all the template's layouts.
 */
public class DefaultTemplateAgent implements TemplateAgent {

	/**
	 * The category is not kept; the constructor only has the form that TemplateUtil calls.
	 */
	public DefaultTemplateAgent(String category) {
	}

	@Override
	public List<String> getUserRoles(Long userId) throws Exception {
		// The roles are copied into a new list, so callers can change the result without touching
		// what ServiceDeskUtil returned.
		return new ArrayList<>(ServiceDeskUtil.getInstance().getUserRoles(userId));
	}

	@Override
	public List<String> getUserRoles(EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		// The record plays no part here; only the request's user matters.
		return getUserRoles(apiRequest.userId);
	}

	@Override
	public JSONArray getLayouts(EntityBeanObject currentBean, APIRequest apiRequest, JSONArray layouts) throws Exception {
		return layouts;
	}
}
