/*
 * Looks up portal membership in PortalUsers and caches the AaaRole table. isPortalTechnician takes
 * the portal from the thread, or from MDHSettings' default when none is set. It then asks for the
 * first PortalUsers row matching that portal, the user and ISTECHNICIAN true. getRoleDOFromCache
 * reads AaaRole once and keeps it under ROLE_DO.
 */
package com.calvodex.mdh;

import java.util.Collections;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * The users of the portals (PortalUsers) and the roles they can hold (AaaRole).
 */
public class MDHUsers {
	private static MDHUsers instance = null;

	private MDHUsers() {
	}

	public static synchronized MDHUsers getInstance() {
		if (instance == null) {
			instance = new MDHUsers();
		}
		return instance;
	}

	/**
	 * True when the user is a technician of the portal the thread works on (the default portal
	 * when none is set).
	 */
	public boolean isPortalTechnician(Long userId) throws DataAccessException {
		if (userId == null) {
			// A null user is rejected before any query is built.
			return false;
		}
		// The fallback to the default portal applies only when the thread has no portal set.
		Long helpdeskId = MDHThreadLocal.getHelpdesk() != null ? MDHThreadLocal.getHelpdesk() : MDHSettings.getInstance().getDefaultHelpdeskId();
		Criteria criteria = new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, QueryConstants.EQUAL))
				.and(new Criteria(Column.getColumn("PortalUsers", "ISTECHNICIAN"), Boolean.TRUE, QueryConstants.EQUAL));
		// Any one matching row suffices; the row's contents are not used.
		return DBUtilities.getInstance().getTheFirstRow("PortalUsers", criteria) != null;
	}

	/**
	 * Every AaaRole row, cached until the table changes.
	 */
	public DataObject getRoleDOFromCache() throws DataAccessException {
		DataObject roleDO = (DataObject) CacheUtil.getFromCache("ROLE_DO");
		if (roleDO == null) {
			roleDO = DataAccess.get("AaaRole", null);
			CacheUtil.addToCache("ROLE_DO", roleDO, Collections.singletonList("AaaRole"));
		}
		return roleDO;
	}
}
