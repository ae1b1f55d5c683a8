/*
 * The contract between TemplateUtil and one agent per template category. It offers two role
 * lookups, by user alone or by user and record, and a filter that chooses which of the template's
 * layouts a record is shown with.
 */
package com.calvodex.servicedesk.templates;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.List;

import org.json.JSONArray;

/**
 * Decides for one category of templates the roles a user is seen with and the layouts a record
 * is shown with. TemplateUtil makes one agent per category, of the class in this package that the
 * category's "agent" setting (template_config.json) names, through its public constructor taking
 * the category.
 */
public interface TemplateAgent {

	/**
	 * The roles of a user without regard to any record.
	 */
	List<String> getUserRoles(Long userId) throws Exception;

	/**
	 * The roles of the user of the request on the record.
	 */
	List<String> getUserRoles(EntityBeanObject currentBean, APIRequest apiRequest) throws Exception;

	/**
	 * The layouts (of the template's layouts) the record is shown with.
	 */
	JSONArray getLayouts(EntityBeanObject currentBean, APIRequest apiRequest, JSONArray layouts) throws Exception;
}
