/*
 * Decides per user whether an operation on a custom module's records is allowed. An unknown module
 * refuses, and an SDAdmin user passes. Otherwise the role list stored in the module's permission
 * JSON, under the operation's lower-cased name, decides, and one matching role is enough.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import org.json.JSONArray;

/**
 * Who may work on the records of a custom module: the roles its permission names for the
 * operation. SDAdmin may do everything; an operation without roles is open to every user.
 */
public class CustomPermissionUtil {

	private CustomPermissionUtil() {
	}

	public static boolean isUserAllowed(String moduleName, EntityOperation operation, EntityBeanObject record, Long userId) throws Exception {
		// The module lookup comes first, so even SDAdmin is refused for a module name that has no
		// details.
		SDModuleDetail module = CustomModuleUtil.getModuleDetails(moduleName);
		if (module == null) {
			return false;
		}
		if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)) {
			return true;
		}
		// The key is the enum name lower-cased, e.g. EntityOperation.UPDATE reads the "update"
		// array; a missing permission object or key gives null.
		JSONArray roles = module.getModulePermission() == null ? null : module.getModulePermission().optJSONArray(operation.name().toLowerCase());
		if (roles == null || roles.isEmpty()) {
			return true;
		}
		// Roles are matched by their text, so each entry is passed through toString().
		for (Object role : roles) {
			if (ServiceDeskUtil.getInstance().isUserContainsRole(role.toString(), userId)) {
				return true;
			}
		}
		return false;
	}
}
