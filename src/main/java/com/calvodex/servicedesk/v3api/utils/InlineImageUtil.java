/*
 * Reads per-field image cache times from GlobalConfig through a static lookup. The cached-image
 * URL is built on a lazily created singleton, and that URL starts with the same /api/v3 prefix
 * SDPAPIUtil uses.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * Images of image fields that browsers may cache: GlobalConfig category InlineImageCacheControl,
 * parameter "entity.field", value the cache time in seconds.
 */
public class InlineImageUtil {

	private static InlineImageUtil inlineImageUtil = null;

	private InlineImageUtil() {
	}

	/**
	 * synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized InlineImageUtil getInstance() {
		if (inlineImageUtil == null) {
			inlineImageUtil = new InlineImageUtil();
		}
		return inlineImageUtil;
	}

	/**
	 * The cache time set for the field's images; null when they are not cached.
	 */
	public static String getCacheControlConfig(String entityName, String fieldName) throws DataAccessException {
		return GlobalConfigUtil.getInstance().getGlobalConfigValue(entityName + "." + fieldName, "InlineImageCacheControl");
	}

	/**
	 * The URL of a cached image of a record.
	 */
	public String getCacheContentURL(String entityPath, Long recordId, Long mediaId) {
		// E.g. entityPath requests, recordId 5 and mediaId 9 give
		// /api/v3/requests/5/images/9?cached=true; a null id appears as the text null.
		return SDPAPIUtil.API_PREFIX + "/" + entityPath + "/" + recordId + "/images/" + mediaId + "?cached=true";
	}
}
