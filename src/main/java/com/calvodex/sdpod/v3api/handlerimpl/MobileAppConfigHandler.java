/*
 * Returns the mobile app's SECURITY_SETTINGS configuration as a single JSON object when the entity
 * is listed, after a GET authorization check.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.utils.MobileAppConfigUtil;

/**
 * The mobile app's settings: the MOBILEAPPCONFIG rows are parameter/value pairs, so a GET of the
 * list answers one object of the SECURITY_SETTINGS values, typed by the entity's fields.
 */
public class MobileAppConfigHandler extends DefaultEntityHandler {

	public MobileAppConfigHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected APIResult list(APIRequest apiRequest) throws Exception {
		// The check is role-based only, because no bean is passed.
		authorize(new AuthInfo(EntityOperation.GET, null, true, apiRequest.navigationInfo), null, apiRequest);
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName(), false);
		// The list holds just this one object of the SECURITY_SETTINGS group, whatever else the
		// request asks for.
		er.setData(MobileAppConfigUtil.getMobileAppConfigurationsAsJson(MobileAppConfigUtil.SECURITY_SETTINGS));
		er.addMessages(new EntityMessages());
		return new APIResult(er);
	}
}
