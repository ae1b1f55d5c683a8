/*
 * Answers whether Desktop Central is configured, reading the settings through GlobalConfigUtil on
 * every call.
 */
package com.calvodex.servicedesk.asset.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * State of the Desktop Central integration, from the settings (GlobalConfig category
 * "DesktopCentral").
 */
public class DCBundlingUtil {

	private static DCBundlingUtil dcBundlingUtil = null;

	private DCBundlingUtil() {
	}

	public static DCBundlingUtil getInstance() {
		if (dcBundlingUtil == null) {
			dcBundlingUtil = new DCBundlingUtil();
		}
		return dcBundlingUtil;
	}

	/**
	 * True when a Desktop Central server is set; with checkEnabled, only while the integration is
	 * also switched on.
	 */
	public boolean isDCConfigured(boolean checkEnabled) throws Exception {
		// The "" default makes a missing SERVER_NAME count as not configured instead of failing on
		// null.
		String server = GlobalConfigUtil.getInstance().getGlobalConfigValue("SERVER_NAME", "DesktopCentral", "");
		if (server.isEmpty()) {
			return false;
		}
		// ENABLED must be exactly "true" in lower case; any other text, or no value, counts as
		// switched off.
		return !checkEnabled || "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("ENABLED", "DesktopCentral"));
	}
}
