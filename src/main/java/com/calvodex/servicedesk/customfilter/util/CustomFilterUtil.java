/*
 * Decides list-view filter permissions and builds the data the filter form needs. Every check
 * starts with canAccessModule, which uses the MODULE_ROLES table for built-in modules and the
 * custom module's GET permission otherwise. Filter-level checks then combine ownership (the
 * created_by id) and the is_public flag with the SDAdmin role. getCustomFilterList applies the
 * same own-or-public rule in the query, and getCriteriaFieldDetails describes the entity fields a
 * filter's criteria may use.
 */
package com.calvodex.servicedesk.customfilter.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.CustomPermissionUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Who may see and change the list view filters (CustomFilterDetails) of a module. A user sees a
 * module's filters when the module is open to them (the built-in modules need the role below,
 * custom modules their GET permission), and of those filters his own and the public ones.
 * Public filters are made and changed by administrators (SDAdmin); a user changes his own
 * private filters.
 */
public class CustomFilterUtil {

	private static CustomFilterUtil customFilterUtil = null;

	/**
	 * The built-in modules with list view filters, and the role a user needs for them (none: every
	 * signed-in user). Account contracts exist only in the MSP and SCP editions.
	 */
	private static final Map<String, String> MODULE_ROLES = new HashMap<>();
	static {
		// containsKey, not get, decides whether a module is built-in. So request, mapped to null,
		// still counts as built-in and is open to every user.
		MODULE_ROLES.put("request", null);
		MODULE_ROLES.put("change", "SDTechnician");
		MODULE_ROLES.put("problem", "SDTechnician");
		MODULE_ROLES.put("task", "SDTechnician");
		MODULE_ROLES.put("project", "SDTechnician");
		MODULE_ROLES.put("accountcontract", "SDAdmin");
	}

	private CustomFilterUtil() {
	}

	/**
	 * Lazy creation under synchronized; the instance holds no state of its own.
	 */
	public static synchronized CustomFilterUtil getInstance() {
		if (customFilterUtil == null) {
			customFilterUtil = new CustomFilterUtil();
		}
		return customFilterUtil;
	}

	/**
	 * The filters of one module.
	 */
	public static class FilterModule {

		private final String module;

		FilterModule(String module) {
			this.module = module;
		}

		public String getModule() {
			return module;
		}

		/**
		 * The module's filters a user may be shown in lists and history: advanced-search filters
		 * are kept apart (each user's last advanced search).
		 */
		public Criteria getScopingCriteria(Long userId) {
			// This only leaves out advanced-search filters. It does not limit by owner or module;
			// getCustomFilterList adds those conditions itself.
			return new Criteria(Column.getColumn("CustomFilterDetails", "ISADVANCEDSEARCH"), Boolean.FALSE, QueryConstants.EQUAL);
		}
	}

	public FilterModule getModuleInstance(String module) {
		return new FilterModule(module);
	}

	private boolean canAccessModule(Long userId, String module) throws Exception {
		// A null or empty module is refused before any lookup.
		if (module == null || module.isEmpty()) {
			return false;
		}
		if (MODULE_ROLES.containsKey(module)) {
			// accountcontract is refused outright outside those editions, even for administrators.
			if ("accountcontract".equals(module) && !ServiceDeskUtil.isMSPOrSCP()) {
				return false;
			}
			String role = MODULE_ROLES.get(module);
			return role == null || ServiceDeskUtil.getInstance().isUserContainsRole(role, userId);
		}
		// Any name not in MODULE_ROLES must be an existing custom module, and the user must hold
		// its GET permission; an unknown name gives false.
		return CustomModuleUtil.getModuleDetails(module) != null && CustomPermissionUtil.isUserAllowed(module, EntityOperation.GET, null, userId);
	}

	private static boolean isOwner(Long userId, EntityBeanObject filter) {
		EntityBeanObject createdBy = filter.getEntityBeanObject("created_by");
		// Compares the created_by bean's id with the user. A null user id, or a filter without
		// created_by, never counts as the owner.
		return createdBy != null && userId != null && userId.equals(createdBy.getId());
	}

	private static boolean isPublic(EntityBeanObject filter) {
		// optBoolean treats a missing is_public as false, so such a filter counts as private.
		return filter.optBoolean("is_public");
	}

	public boolean isAllowedToCreatePublicFilter(Long userId, String module) throws Exception {
		// Needs both access to the module and the SDAdmin role; an administrator without access to
		// the module still cannot make public filters.
		return canAccessModule(userId, module) && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId);
	}

	public boolean isAllowedToAddFilter(Long userId, String module, boolean isPublic) throws Exception {
		// A private filter needs only module access; a public one also needs the SDAdmin role.
		return canAccessModule(userId, module) && (!isPublic || isAllowedToCreatePublicFilter(userId, module));
	}

	/**
	 * A filter (when given) must be the user's own or public.
	 */
	public boolean isAllowedToViewFilter(Long userId, String module, EntityBeanObject filter) throws Exception {
		// With filter null this is only the module check. Otherwise the module check and
		// own-or-public must both hold.
		return canAccessModule(userId, module) && (filter == null || isPublic(filter) || isOwner(userId, filter));
	}

	/**
	 * The filter as it is must be the user's own, or public and the user an administrator; making
	 * it public needs an administrator too. Without a module given, the filter's own counts.
	 */
	public boolean isAllowedToUpdateFilter(Long userId, String module, EntityBeanObject oldFilter, boolean isPublic) throws Exception {
		if (oldFilter == null) {
			// With no existing filter there is nothing to update, so the answer is false.
			return false;
		}
		String filterModule = module == null || module.isEmpty() ? oldFilter.optString("module") : module;
		// mayChange covers the filter as stored, and the final isPublic term covers the requested
		// new state. For example, making one's own private filter public needs SDAdmin, while any
		// SDAdmin user with module access may change someone else's public filter.
		boolean mayChange = isOwner(userId, oldFilter) || (isPublic(oldFilter) && isAllowedToCreatePublicFilter(userId, filterModule));
		return canAccessModule(userId, filterModule) && mayChange && (!isPublic || isAllowedToCreatePublicFilter(userId, filterModule));
	}

	public boolean isAllowedToDeleteFilter(Long userId, String module, EntityBeanObject oldFilter) throws Exception {
		// Owners may delete their own filters and SDAdmin users public ones, provided the module
		// check passes for the module given.
		return oldFilter != null && canAccessModule(userId, module) && (isOwner(userId, oldFilter) || (isPublic(oldFilter) && isAllowedToCreatePublicFilter(userId, module)));
	}

	/**
	 * The fields of the module a criteria may use: {name, display_name, type, lookup_entity}; none
	 * for a module that is not an entity of the API.
	 */
	public JSONArray getCriteriaFieldDetails(String module) {
		JSONArray details = new JSONArray();
		Entity entity = Entity.getByName(module);
		// A module with no API entity gets an empty array rather than an error.
		if (entity == null) {
			return details;
		}
		for (Field field : entity.getFields()) {
			// Collections and fields without a column are left out, the same ones
			// Operation.resolveField refuses; UDF holder fields are left out as well.
			if (field.isCollection() || field.isUDFHolder() || field.getColumnName() == null) {
				continue;
			}
			// display_name is the localized text of the field's display key, and type is the value
			// the field's getType gives.
			JSONObject detail = new JSONObject().put("name", field.getName()).put("display_name", SDPAPIUtil.getI18NString(field.getDisplayValue())).put("type", field.getType());
			// lookup_entity is added only when the field names a referred entity.
			if (field.getRefEntityName() != null) {
				detail.put("lookup_entity", field.getRefEntityName());
			}
			details.put(detail);
		}
		return details;
	}

	/**
	 * What the filter form offers: the criteria fields and whether the user may make the filter
	 * public.
	 */
	public JSONObject getAllowedValues(String module, Long userId) throws Exception {
		// can_create_public repeats the module check, so a user without module access gets false
		// here while the field list is still filled.
		return new JSONObject().put("criteria_field_details", getCriteriaFieldDetails(module)).put("can_create_public", isAllowedToCreatePublicFilter(userId, module));
	}

	/**
	 * The module's filters the user sees (his own and the public ones, no advanced searches), by
	 * name: {id, name, description, is_public}.
	 */
	public JSONArray getCustomFilterList(String module, Long userId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("CustomFilterDetails"));
		query.addSelectColumn(Column.getColumn("CustomFilterDetails", "*"));
		// The own-or-public condition is built first and the others are ANDed onto it, giving (own
		// or public) and module and not advanced search.
		Criteria visible = new Criteria(Column.getColumn("CustomFilterDetails", "CREATEDBY"), userId, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("CustomFilterDetails", "ISPUBLIC"), Boolean.TRUE, QueryConstants.EQUAL));
		Criteria moduleCriteria = new Criteria(Column.getColumn("CustomFilterDetails", "FILTERMODULE"), module, QueryConstants.EQUAL);
		query.setCriteria(visible.and(moduleCriteria).and(getModuleInstance(module).getScopingCriteria(userId)));
		// Sorted ascending by filter name in the query itself.
		query.addSortColumn(new SortColumn(Column.getColumn("CustomFilterDetails", "FILTERNAME"), true));
		DataObject dob = DataAccess.get(query);
		JSONArray filters = new JSONArray();
		Iterator<Row> rows = dob.getRows("CustomFilterDetails");
		while (rows.hasNext()) {
			Row row = rows.next();
			// The id is sent as a string. A null description is sent as JSONObject.NULL, because
			// put with null would drop the key.
			filters.put(new JSONObject().put("id", String.valueOf(row.get("FILTERID"))).put("name", row.getString("FILTERNAME"))
					.put("description", row.get("DESCRIPTION") == null ? JSONObject.NULL : row.get("DESCRIPTION")).put("is_public", row.getBoolean("ISPUBLIC")));
		}
		return filters;
	}
}
