/*
 * Reads the proxy settings from GlobalConfig on every call and caches nothing, so changed settings
 * apply to the next call.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The proxy server settings for outgoing connections (GlobalConfig category "ProxySettings").
 */
public class HttpClientUtil {

	private static Logger logger = Logger.getLogger(HttpClientUtil.class.getName());
	private static final String CATEGORY = "ProxySettings";

	/**
	 * The configured proxy as proxyHost, proxyPort, proxyUsername and proxyPassword (empty strings
	 * for absent credentials), or null when no proxy host and port are set.
	 */
	public static HashMap<String, String> fetchProxyDetails() {
		try {
			GlobalConfigUtil config = GlobalConfigUtil.getInstance();
			String host = config.getGlobalConfigValue("proxyHost", CATEGORY, "");
			String port = config.getGlobalConfigValue("proxyPort", CATEGORY, "");
			// Host and port must both be set. One without the other counts as no proxy, and so
			// does any failure while reading below.
			if (host.isEmpty() || port.isEmpty()) {
				return null;
			}
			HashMap<String, String> proxyDetails = new HashMap<String, String>();
			proxyDetails.put("proxyHost", host);
			proxyDetails.put("proxyPort", port);
			// Missing credentials come back as empty strings, never null, so callers can test them
			// with isEmpty.
			proxyDetails.put("proxyUsername", config.getGlobalConfigValue("proxyUsername", CATEGORY, ""));
			proxyDetails.put("proxyPassword", config.getGlobalConfigValue("proxyPassword", CATEGORY, ""));
			return proxyDetails;
		} catch (Exception e) {
			// The failure is logged and turned into null, so to callers a read failure looks the
			// same as having no proxy.
			logger.log(Level.SEVERE, "Unable to read the proxy settings", e);
			return null;
		}
	}
}
