/*
 * Reads the account lockout interval from the global settings and returns it as a whole number of
 * minutes, asking the settings again on each call.
 */
package com.adventnet.servicedesk.authentication.internal;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * Sign-in settings. The lockout interval is the GlobalConfig setting ACCOUNT_LOCKOUT /
 * UNLOCK_INTERVAL, in minutes.
 */
public class LoginUtil
{
	/**
	 * Minutes after the last failed login at which a locked account opens again.
	 */
	public int getUnlockIntervalTime() throws Exception
	{
		// Surrounding whitespace is trimmed before parsing, so " 30 " gives 30; a value that is
		// not a whole number throws NumberFormatException.
		return Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("UNLOCK_INTERVAL", "ACCOUNT_LOCKOUT").trim());
	}
}
