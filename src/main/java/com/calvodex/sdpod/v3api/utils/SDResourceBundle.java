/*
 * Resolves localized texts for the current thread's user, taking the user id from MDHThreadLocal.
 * The language is right only on a thread where that user is set.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.mdh.MDHThreadLocal;

/**
 * Texts of the product in the language of the user the thread works for.
 */
public class SDResourceBundle {

	public static String getI18nMsg(String key) throws DataAccessException {
		// A new bundle is built on every call; nothing is cached here.
		return new com.adventnet.servicedesk.utils.SDResourceBundle(MDHThreadLocal.getUserId()).getString(key);
	}

	public static String getI18nMsg(String key, Object[] args) throws DataAccessException {
		return new com.adventnet.servicedesk.utils.SDResourceBundle(MDHThreadLocal.getUserId()).getString(key, args);
	}
}
