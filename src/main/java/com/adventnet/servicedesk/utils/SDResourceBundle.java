/*
 * Wraps the ApplicationResources bundle for one locale, fixed at construction. The locale is given
 * directly, taken from a user's stored language, or taken from a request.
 */
package com.adventnet.servicedesk.utils;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.persistence.DataAccessException;

/**
 * The product's texts in one language. getString throws MissingResourceException for an unknown
 * key.
 */
public class SDResourceBundle {
	/**
	 * Kept so that MessageFormat formats numbers and dates in the arguments for the same locale.
	 */
	private final Locale locale;
	private final ResourceBundle bundle;

	public SDResourceBundle(Locale locale) {
		this.locale = locale;
		this.bundle = ResourcesUtil.getInstance().getResourceBundle(locale);
	}

	public SDResourceBundle(Long userId) throws DataAccessException {
		this(ResourcesUtil.getInstance().getLocale(userId));
	}

	public SDResourceBundle(HttpServletRequest request) throws DataAccessException {
		this(ResourcesUtil.getInstance().getLocale(request));
	}

	public static SDResourceBundle getDefaultLocaleResourceBundle() {
		return new SDResourceBundle(ResourcesUtil.DEFAULT_LOCALE);
	}

	public String getString(String key) {
		return bundle.getString(key);
	}

	/**
	 * The text of key with {0}, {1}, ... replaced by args.
	 */
	public String getString(String key, Object[] args) {
		// For example, the text "{0} of {1}" with args {3, 10} gives "3 of 10"; as in any
		// MessageFormat pattern, a single quote in the text must be doubled to appear.
		return new MessageFormat(bundle.getString(key), locale).format(args);
	}
}
