/*
 * Reads the rebranding settings from GlobalConfig on every call and caches nothing. getInstance
 * makes the single instance on first use, and that instance keeps no state.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * The rebranding settings (GlobalConfig category REBRANDING): whether the product is rebranded and
 * the languages a rebranded product offers.
 */
public class RebrandUtil
{
	private static RebrandUtil instance = null;

	private RebrandUtil()
	{
	}

	public static synchronized RebrandUtil getInstance()
	{
		if(instance == null)
		{
			instance = new RebrandUtil();
		}
		return instance;
	}

	public boolean isRebrand() throws Exception
	{
		// Any value other than "true" in any letter case, a missing one included, means not
		// rebranded.
		return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_REBRANDED", "REBRANDING"));
	}

	/**
	 * The locales ("en_US" form) of ALLOWED_LANGUAGES, a comma separated list.
	 */
	public String[] getAllowedLanguages() throws Exception
	{
		String languages = GlobalConfigUtil.getInstance().getGlobalConfigValue("ALLOWED_LANGUAGES", "REBRANDING");
		// Splits on commas and the spaces around them, e.g. " en_US , fr_FR" gives [en_US, fr_FR];
		// an empty value gives one empty string, not an empty array.
		return languages == null ? new String[0] : languages.trim().split("\\s*,\\s*");
	}
}
