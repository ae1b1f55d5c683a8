/*
 * Builds the JSON for list-view filters. It first marks whether the requesting user may not change
 * the filter, then applies the default entity transformation. For GET requests on the task module,
 * it turns each value of an "associated_entity" criterion into an object holding an id and a
 * localized name. Nothing is changed when no API request is bound to the current context.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListViewFilterTransformer extends DefaultEntityTransformer {

    protected static final Logger LOGGER = Logger.getLogger(com.calvodex.sdpod.v3api.transformer.ListViewFilterTransformer.class.getName());

    public ListViewFilterTransformer(Entity entity)
    {
        super(entity);

    }

    @Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Without a request in context, even the default transformation is skipped, so the JSON
        // stays exactly as it came in.
        if(apiRequest != null){
            String module = entityJSON.getString("module");
            ////To determine whether this filter is readonly or not
            entityJSON.put("is_readonly", !CustomFilterUtil.getInstance().isAllowedToUpdateFilter(apiRequest.userId, module,entityJSON,entityJSON.getBoolean("is_public")));
            // The default transformation runs after "is_readonly" has been added, so that flag is
            // already part of the JSON it receives.
            super.transformEntityJSON(entityJSON,listInfo,additionalInfo, navInfo);
            ////Based on module we need special transformations
            if("task".equals(module) && EntityOperation.GET.equals(apiRequest.operation)){
                // Each criterion is cast to JSONObject, so a criteria array holding any other kind
                // of element makes the cast throw.
                for (Object crit : entityJSON.getJSONArray("criteria")) {
                    JSONObject criteria = (JSONObject)crit;
                    // opt returns null for a missing key, so a criterion with no "values" is left
                    // as it is instead of making getJSONArray throw.
                    if("associated_entity".equals(criteria.getString("field")) && criteria.opt("values") != null){
                        JSONArray values = criteria.getJSONArray("values");
                        JSONArray transformedValues = new JSONArray();
                        for (Object mod : values) {
                            // For example, values ["change"] become [{"id":"change","name":<i18n
                            // text of "sdp.report.task.module.change">}].
                            transformedValues.put(new JSONObject().put("id", mod).put("name", SDPAPIUtil.getI18NString("sdp.report.task.module."+mod)));
                        }
                        criteria.put("values", transformedValues);
                    }
                }
            }
        }
    }

    @Override
    protected Object transformReferEntityId(Long referEntityId) {
        // String concatenation renders the id with a fixed suffix, e.g. 42 becomes "42_NA".
        return referEntityId+"_NA";
    }

}
