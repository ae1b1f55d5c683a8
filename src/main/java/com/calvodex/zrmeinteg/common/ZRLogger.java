/*
 * Static front over one java.util.logging logger, so every class of the integration writes to the
 * same named log with a level and either a parameter or a throwable.
 */
package com.calvodex.zrmeinteg.common;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The log of the advanced analytics integration.
 */
public class ZRLogger {

	private static Logger logger = Logger.getLogger("com.calvodex.zrmeinteg");

	public static void log(Level level, String message) {
		logger.log(level, message);
	}

	/**
	 * message may hold the placeholder {0} for param.
	 */
	public static void log(Level level, String message, Object param) {
		logger.log(level, message, param);
	}

	public static void log(Level level, String message, Throwable thrown) {
		logger.log(level, message, thrown);
	}
}
