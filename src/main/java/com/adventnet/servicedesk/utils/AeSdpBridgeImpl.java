/*
 * Answers the bridge's two lookups from the database: the current user's approval of a request,
 * found by one joined query over its approval levels, and the user's default project role from a
 * single-row read.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;

import java.util.Iterator;

/**
 * The service desk's side of AeSdpBridgeInterface. Request approvals are the ApprovalDetails of
 * the request's approval levels (WO_ApprovalLevel); project roles are in UserDefaultProjectRole.
 */
public class AeSdpBridgeImpl implements AeSdpBridgeInterface
{
	public Long getApprovalIdForUser(Long requestId) throws Exception
	{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
		// The join limits ApprovalDetails to the levels of this request, and APPROVERID must equal
		// the id ServiceDeskUtil gives for the current user.
		sql.addJoin(new Join("ApprovalDetails", "WO_ApprovalLevel", new String[]{"APPROVAL_LEVEL_ID"}, new String[]{"LEVELID"}, Join.INNER_JOIN));
		sql.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
		Criteria crit = new Criteria(Column.getColumn("WO_ApprovalLevel", "WORKORDERID"), requestId, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL));
		sql.setCriteria(crit);
		// Ascending APPROVALID makes the fallback the lowest id.
		sql.addSortColumn(new SortColumn(Column.getColumn("ApprovalDetails", "APPROVALID"), true));
		DataObject dataObj = MDHSettings.getInstance().getAllHelpdeskData(sql);
		Long pendingStatusId = TechnicianSpaceUtil.getInstance().getPOApprovalStatusID("Pending Approval");
		Long approvalId = null;
		Iterator<Row> rows = dataObj.getRows("ApprovalDetails");
		while(rows.hasNext())
		{
			Row row = rows.next();
			// A pending approval returns at once; otherwise the lowest id is kept whatever its
			// status. Ids 5 (approved) and 9 (pending) give 9; 5 and 7 with neither pending give
			// 5; no rows give null.
			if(pendingStatusId.equals(row.getLong("STATUSID")))
			{
				return row.getLong("APPROVALID");
			}
			if(approvalId == null)
			{
				approvalId = row.getLong("APPROVALID");
			}
		}
		return approvalId;
	}

	public String getUserDefaultProjectRoleString(Long userId) throws Exception
	{
		Row row = DBUtilities.getInstance().getTheFirstRow("UserDefaultProjectRole", new Criteria(Column.getColumn("UserDefaultProjectRole", "USERID"), userId, QueryConstants.EQUAL));
		// No row gives an empty string, not null.
		return row == null ? "" : row.getString("ROLENAME");
	}
}
