/*
 * Reports whether the Desktop Central server is reached over HTTPS, reading the PROTOCOL setting
 * afresh on every call.
 */
package com.calvodex.servicedesk.asset.dc;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * Connection settings of the Desktop Central server (GlobalConfig category "DesktopCentral").
 */
public class DCAPIChannel {

	private static DCAPIChannel dcAPIChannel = null;

	private DCAPIChannel() {
	}

	public static DCAPIChannel getInstance() {
		if (dcAPIChannel == null) {
			dcAPIChannel = new DCAPIChannel();
		}
		return dcAPIChannel;
	}

	public boolean isDcHttps() throws Exception {
		// The comparison ignores case, and a missing setting gives false, the same as "http".
		return "https".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("PROTOCOL", "DesktopCentral"));
	}
}
