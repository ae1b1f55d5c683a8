/*
 * Looks up the message text for v3 API status codes in a properties resource, loaded once into a
 * lazily created shared instance.
 */
package com.calvodex.sdpod.v3api.interfaces;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The messages of the v3 API status codes, read from v3api/error_messages.properties
 * (code=message).
 */
public class ApiInterfaceUtil {

	private static final Logger LOGGER = Logger.getLogger(ApiInterfaceUtil.class.getName());
	/**
	 * Created on the first getApiInterfaceImpl call and then kept for the life of the class.
	 */
	private static ApiInterfaceUtil impl = null;
	private final Properties messages = new Properties();

	private ApiInterfaceUtil() {
		// A missing resource or a failed read leaves the messages empty, so every code gets the
		// "Failed" text.
		try (InputStream in = ApiInterfaceUtil.class.getClassLoader().getResourceAsStream("v3api/error_messages.properties")) {
			if (in != null) {
				messages.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Could not read the API error messages", e);
		}
	}

	/**
	 * Synchronized, so concurrent first calls create only one instance.
	 */
	public static synchronized ApiInterfaceUtil getApiInterfaceImpl() {
		if (impl == null) {
			impl = new ApiInterfaceUtil();
		}
		return impl;
	}

	/**
	 * An unknown code gets the generic failure text.
	 */
	public String getMessageForErrorCode(int code) {
		// Unknown codes fall back to code 4000's message, and to "Failed" if 4000 is missing too;
		// for example, an absent 4123 gives 4000's text.
		return messages.getProperty(String.valueOf(code), messages.getProperty("4000", "Failed"));
	}
}
