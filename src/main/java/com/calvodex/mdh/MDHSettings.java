/*
 * Answers portal questions from two tables. HelpDeskDetails is read whole and cached under
 * HELPDESK_DETAILS_DO, while PortalUsers is queried afresh on each call. Lookups by id, default
 * flag, status and id range scan the cached object. Membership, ownership and the default-portal
 * switch read PortalUsers through DataAccess. The portal set in MDHThreadLocal decides whose
 * owners isPortalOwner checks, and updateUserDefaultHelpdesk sets that portal. Methods that catch
 * DataAccessException log it and return false or null; the others pass it on.
 */
package com.calvodex.mdh;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * The portals (help desks, HelpDeskDetails) and who belongs to them (PortalUsers). A setup with
 * more than one portal is a multi-desk (MDH) setup. Each portal owns the ids from its RANGE_START
 * up to the next portal's. A portal whose STATUS is Retired or LicenseExpired can not be used.
 */
public class MDHSettings {
	private static Logger logger = Logger.getLogger(MDHSettings.class.getName());
	/**
	 * Created lazily by the synchronized getInstance; the object holds no other state.
	 */
	private static MDHSettings instance = null;

	private MDHSettings() {
	}

	public static synchronized MDHSettings getInstance() {
		if (instance == null) {
			instance = new MDHSettings();
		}
		return instance;
	}

	private DataObject getHelpdeskDO() throws DataAccessException {
		DataObject helpdeskDO = (DataObject) CacheUtil.getFromCache("HELPDESK_DETAILS_DO");
		if (helpdeskDO == null) {
			helpdeskDO = DataAccess.get("HelpDeskDetails", null);
			// Stored with HelpDeskDetails as its source table, so a change to that table can drop
			// the entry and force a fresh read.
			CacheUtil.addToCache("HELPDESK_DETAILS_DO", helpdeskDO, Collections.singletonList("HelpDeskDetails"));
		}
		return helpdeskDO;
	}

	private Row getHelpdeskRow(Long helpdeskId) throws DataAccessException {
		// Null when no portal has this id; callers treat that as an unknown portal.
		return getHelpdeskDO().getRow("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskId, QueryConstants.EQUAL));
	}

	public boolean isMDHSetup() {
		try {
			return getHelpdeskDO().size("HelpDeskDetails") > 1;
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, "Could not read the portals", e);
			return false;
		}
	}

	public Long getDefaultHelpdeskId() {
		try {
			// Null when no portal is flagged ISDEFAULT or when the read fails.
			Row row = getHelpdeskDO().getRow("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ISDEFAULT"), Boolean.TRUE, QueryConstants.EQUAL));
			return row == null ? null : row.getLong("ID");
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, "Could not read the portals", e);
			return null;
		}
	}

	public String getHelpdeskName(Long helpdeskId) throws DataAccessException {
		Row row = getHelpdeskRow(helpdeskId);
		return row == null ? null : row.getString("NAME");
	}

	/**
	 * The portal owning the entity id: the one with the greatest RANGE_START not above it.
	 */
	public Long getHelpdeskId(Long entityId) throws DataAccessException {
		// Outside MDH every id belongs to the default portal, so the range scan is skipped.
		if (!isMDHSetup()) {
			return getDefaultHelpdeskId();
		}
		Long helpdeskId = null;
		// Starting below every possible RANGE_START lets the first matching row win; the >= test
		// lets a later row with an equal start replace an earlier one.
		long start = Long.MIN_VALUE;
		Iterator<Row> rows = getHelpdeskDO().getRows("HelpDeskDetails");
		while (rows.hasNext()) {
			Row row = rows.next();
			long rangeStart = row.getLong("RANGE_START");
			// Example: with portals starting at 1, 1000 and 5000, entity id 4200 matches the first
			// two, and 1000 is the greatest, so that portal is returned; an id below every start
			// gives null.
			if (rangeStart <= entityId && rangeStart >= start) {
				start = rangeStart;
				helpdeskId = row.getLong("ID");
			}
		}
		return helpdeskId;
	}

	/**
	 * True for a retired or licence-expired portal, and for an unknown one. A null id stands for
	 * the default portal.
	 */
	public boolean isRetiredOrLicenseExpiredHelpdesk(Long helpdeskId) throws DataAccessException {
		Row row = getHelpdeskRow(helpdeskId != null ? helpdeskId : getDefaultHelpdeskId());
		if (row == null) {
			// A missing row, including the case where a null id finds no default portal, counts as
			// unusable.
			return true;
		}
		String status = row.getString("STATUS");
		// The status match ignores case, so RETIRED or licenseexpired also block the portal.
		return "Retired".equalsIgnoreCase(status) || "LicenseExpired".equalsIgnoreCase(status);
	}

	private Iterator<Row> getPortalUserRows(Criteria criteria) throws DataAccessException {
		return DataAccess.get("PortalUsers", criteria).getRows("PortalUsers");
	}

	/**
	 * The portals the user belongs to: id to name, in id order.
	 */
	public Map<Long, String> getAvailablePortals(Long userId) throws DataAccessException {
		Map<Long, String> portals = new LinkedHashMap<Long, String>();
		List<Long> ids = new ArrayList<Long>();
		// A user with no PortalUsers rows gets an empty map.
		Iterator<Row> rows = getPortalUserRows(new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, QueryConstants.EQUAL));
		while (rows.hasNext()) {
			ids.add(rows.next().getLong("HELPDESKID"));
		}
		// Sorting the ids before filling the LinkedHashMap is what gives the id order; a portal id
		// with no HelpDeskDetails row still appears, with a null name.
		Collections.sort(ids);
		for (Long id : ids) {
			portals.put(id, getHelpdeskName(id));
		}
		return portals;
	}

	/**
	 * The portals the user belongs to that are neither retired nor licence-expired.
	 */
	public Map<Long, String> getAccessiblePortals(Long userId) throws DataAccessException {
		Map<Long, String> portals = getAvailablePortals(userId);
		// Removing through the key-set iterator drops the entry from the map itself, without a
		// ConcurrentModificationException.
		Iterator<Long> ids = portals.keySet().iterator();
		while (ids.hasNext()) {
			if (isRetiredOrLicenseExpiredHelpdesk(ids.next())) {
				ids.remove();
			}
		}
		return portals;
	}

	public List<Long> getHelpdeskOwnerIds(Long helpdeskId) throws DataAccessException {
		List<Long> owners = new ArrayList<Long>();
		// Only rows with ISOWNER true for this portal count; the list is empty when the portal has
		// no owner.
		Iterator<Row> rows = getPortalUserRows(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("PortalUsers", "ISOWNER"), Boolean.TRUE, QueryConstants.EQUAL)));
		while (rows.hasNext()) {
			owners.add(rows.next().getLong("USERID"));
		}
		return owners;
	}

	/**
	 * True when the user owns the portal the thread works on.
	 */
	public boolean isPortalOwner(Long userId) throws DataAccessException {
		// The owners of the thread's portal are read on every call; a user who owns a different
		// portal gets false.
		return getHelpdeskOwnerIds(MDHThreadLocal.getHelpdesk()).contains(userId);
	}

	/**
	 * True when the current user administers the whole organization (role SDOrgAdmin).
	 */
	public boolean isOrganizationAdmin() throws Exception {
		return ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin");
	}

	public boolean isAssetBuild() {
		return ServiceDeskUtil.getInstance().isAssetBuild();
	}

	/**
	 * Makes helpdeskId the user's default portal and the thread's portal. False, with nothing
	 * changed, when the portal is not accessible to the user.
	 */
	public boolean updateUserDefaultHelpdesk(HttpServletRequest request, Long userId, Long helpdeskId) throws DataAccessException {
		// The accessible set already leaves out retired, licence-expired and unknown portals and
		// those the user is not in, so only a portal passing all of these checks can be chosen.
		if (helpdeskId == null || !getAccessiblePortals(userId).containsKey(helpdeskId)) {
			return false;
		}
		DataObject dataObject = DataAccess.get("PortalUsers", new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, QueryConstants.EQUAL));
		Iterator<Row> rows = dataObject.getRows("PortalUsers");
		while (rows.hasNext()) {
			Row row = rows.next();
			// Every PortalUsers row of the user is rewritten: rows of the chosen portal get
			// ISDEFAULT true and all others false, so no earlier default survives.
			row.set("ISDEFAULT", helpdeskId.equals(row.getLong("HELPDESKID")));
			dataObject.updateRow(row);
		}
		// All rows are written in one update before the thread's portal changes, so a failing
		// update throws before the thread is switched.
		DataAccess.update(dataObject);
		MDHThreadLocal.setHelpdeskId(helpdeskId);
		return true;
	}

	/**
	 * Reads without regard to the portal the thread works on.
	 */
	public DataObject getAllHelpdeskData(SelectQuery query) throws DataAccessException {
		return DataAccess.get(query);
	}

	public DataObject getAllHelpdeskData(String tableName, Criteria criteria) throws DataAccessException {
		return DataAccess.get(tableName, criteria);
	}

	public DataObject addAllHelpdeskData(DataObject dataObject) throws DataAccessException {
		return DataAccess.add(dataObject);
	}
}
