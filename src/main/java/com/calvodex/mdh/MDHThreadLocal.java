/*
 * Holds the portal, the user and a key-value map in ThreadLocals, so each request or job thread
 * sees only its own values. clear removes all three and has to run when the thread's work ends,
 * because a reused thread would otherwise carry them into its next task. getUserId falls back to
 * the authentication credential when no user was set explicitly.
 */
package com.calvodex.mdh;

import java.util.HashMap;
import java.util.Map;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;

/**
 * What the current thread works on: the helpdesk (portal), the user and additional values that
 * one part of a request hands to another. The helpdesk id -1 stands for the ESM directory, which
 * is above every portal. The security filter sets them at the start of a request and clears them
 * at its end.
 */
public class MDHThreadLocal {
	private static final Long ESM_DIRECTORY_ID = -1L;
	private static final ThreadLocal<Long> HELPDESK = new ThreadLocal<Long>();
	private static final ThreadLocal<Long> USER = new ThreadLocal<Long>();
	/**
	 * withInitial gives each thread its own empty map on first use, so the additional-info methods
	 * never see a null map.
	 */
	private static final ThreadLocal<Map<String, Object>> ADDITIONAL_INFO = ThreadLocal.withInitial(HashMap::new);

	public static Long getHelpdesk() {
		return HELPDESK.get();
	}

	public static void setHelpdeskId(Long helpdeskId) {
		HELPDESK.set(helpdeskId);
	}

	public static boolean isESMDirectory() {
		// Compared with equals because the stored value is a boxed Long; a thread with no portal
		// set is not the directory.
		return ESM_DIRECTORY_ID.equals(HELPDESK.get());
	}

	/**
	 * The user set on the thread (jobs, tests), else the user whose credential the security
	 * filter set.
	 */
	public static Long getUserId() {
		Long userId = USER.get();
		if (userId == null) {
			Credential credential = AuthUtil.getUserCredential();
			userId = credential != null ? credential.getUserId() : null;
		}
		return userId;
	}

	public static void setUserId(Long userId) {
		USER.set(userId);
	}

	public static Object getAdditionalInfo(String key) {
		return ADDITIONAL_INFO.get().get(key);
	}

	public static void setAdditionalInfo(String key, Object value) {
		ADDITIONAL_INFO.get().put(key, value);
	}

	public static void removeAdditionalInfo(String key) {
		ADDITIONAL_INFO.get().remove(key);
	}

	public static void clear() {
		HELPDESK.remove();
		USER.remove();
		ADDITIONAL_INFO.remove();
	}
}
