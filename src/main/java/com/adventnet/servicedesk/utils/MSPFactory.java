/*
 * Lookups for the MSP and SCP editions, reached through two shared instances that hold no state.
 * Each lookup reads the first matching row through DBUtilities and returns null or false when no
 * row matches. The project check instead asks ServiceDeskUtil whether the thread's user holds a
 * role.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

/**
 * The helpers of the MSP and SCP editions: customer accounts of requesters and the scoping of
 * report columns.
 */
public class MSPFactory {
	/**
	 * Created once when the class loads; the nested classes' private constructors leave these as
	 * the only instances.
	 */
	private static final MSPDeskUtil MSP_DESK_UTIL = new MSPDeskUtil();
	private static final AccountUtil ACCOUNT_UTIL = new AccountUtil();

	public static MSPDeskUtil getMSPDeskUtil() {
		return MSP_DESK_UTIL;
	}

	public static AccountUtil getAccountUtil() {
		return ACCOUNT_UTIL;
	}

	public static class MSPDeskUtil {
		private MSPDeskUtil() {
		}

		/**
		 * The report sub module (ReportColumnDetails.SUBMODULE_ID) the column belongs to, or null.
		 */
		public Long getColumnModuleID(Long columnId) throws DataAccessException {
			// Only SUBMODULE_ID of the first row with this COLUMN_ID is used.
			Row row = DBUtilities.getInstance().getTheFirstRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), columnId, QueryConstants.EQUAL));
			return row == null ? null : row.getLong("SUBMODULE_ID");
		}

		/**
		 * True when subModuleId is a sub module of the report module moduleId (ReportSubModules).
		 */
		public boolean checkcolumnModIdIsParent(Long moduleId, Long subModuleId) throws DataAccessException {
			Criteria criteria = new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), moduleId, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"), subModuleId, QueryConstants.EQUAL));
			// Any row pairing the two ids counts; both ids must match, so a sub module of a
			// different module gives false.
			return DBUtilities.getInstance().getTheFirstRow("ReportSubModules", criteria) != null;
		}

		/**
		 * True when the current user may see the projects of every account (role ViewAllProjects).
		 */
		public boolean checkAccessForViewAllProjects() throws Exception {
			// Uses the user on the current thread, including roles reached through implied roles.
			return ServiceDeskUtil.getInstance().isUserContainsRole("ViewAllProjects");
		}
	}

	public static class AccountUtil {
		private AccountUtil() {
		}

		/**
		 * The customer account of the requester (AccountUsers), or null.
		 */
		public Long getRequesterAccount(Long userId) throws DataAccessException {
			Row row = DBUtilities.getInstance().getTheFirstRow("AccountUsers", new Criteria(Column.getColumn("AccountUsers", "USERID"), userId, QueryConstants.EQUAL));
			// A requester paired with several accounts gets only the first row's ACCOUNTID.
			return row == null ? null : row.getLong("ACCOUNTID");
		}
	}
}
