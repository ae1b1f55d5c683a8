/*
 * Limits the notification entity to the logged-in user's notifications and adds the _mark_as_read
 * operation. applyEntityScope restricts every query to notification ids that have a
 * UserNotifications row for that user. _mark_as_read looks up the user's row for the given id,
 * sets ISREAD if needed, refreshes the user's unread count, and answers with the id and is_read.
 * All other requests follow the inherited routing.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * The bell notifications of the requesting user (DynamicNotifications with a UserNotifications
 * row of the user). The convenience operation _mark_as_read marks one read for the user and
 * updates the user's unread count.
 */
public class UserNotificationHandler extends DefaultEntityHandler {

	public UserNotificationHandler(Entity entity) {
		super(entity);
	}

	@Override
	public void applyEntityScope(SelectQuery query) {
		SelectQuery userRows = new SelectQueryImpl(Table.getTable("UserNotifications"));
		userRows.addSelectColumn(Column.getColumn("UserNotifications", "DYNAMICNOTIFICATIONID"));
		userRows.setCriteria(new Criteria(Column.getColumn("UserNotifications", "USERID"), APIContext.getLoggedInUserId(), QueryConstants.EQUAL));
		// For user 7, only notifications with a UserNotifications row whose USERID is 7 can be
		// returned.
		query.setCriteria(new Criteria(Column.getColumn(getTableName(), getIdColumn()), new DerivedColumn("DYNAMICNOTIFICATIONID", userRows), QueryConstants.IN));
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		// _mark_as_read is handled here, ahead of the inherited DefaultOperations check, which
		// does not list it.
		if (!"_mark_as_read".equals(apiRequest.convenienceOperationName)) {
			return super.handleOperation(apiRequest);
		}
		Criteria criteria = new Criteria(Column.getColumn("UserNotifications", "DYNAMICNOTIFICATIONID"), apiRequest.entityId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("UserNotifications", "USERID"), apiRequest.userId, QueryConstants.EQUAL));
		DataObject userDO = DataAccess.get("UserNotifications", criteria);
		// A missing id, or no row for this user and notification, is reported as 4001 naming "id".
		if (apiRequest.entityId == null || !userDO.containsTable("UserNotifications")) {
			throw new SDPAPIException(4001, Arrays.asList("id"));
		}
		Row row = userDO.getFirstRow("UserNotifications");
		// A row that is already read is not written again, and the count is refreshed only after
		// an actual change.
		if (!Boolean.TRUE.equals(row.getBoolean("ISREAD"))) {
			row.set("ISREAD", Boolean.TRUE);
			userDO.updateRow(row);
			DataAccess.update(userDO);
			NotificationOperationHandler.getInstance().refreshUserNotificationCount(apiRequest.userId);
		}
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName(), false);
		// The same answer is sent whether or not the row was already read.
		er.setData(new JSONObject().put("id", apiRequest.entityId.toString()).put("is_read", true));
		er.addMessages(new EntityMessages());
		return new APIResult(er);
	}
}
