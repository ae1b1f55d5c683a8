/*
 * Thin wrappers over DataAccess for reading, adding, updating and deleting, plus the locale and
 * text lookups built on them. A user's locale comes from the LOCALE column of their AaaUser row,
 * or from the request when no one is signed in. getResourceBundle then loads ApplicationResources
 * for the locale that I18NUtil returns for the current portal id.
 */
package com.adventnet.servicedesk.utils;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

/**
 * Reads and writes of the product's tables, and the language of users with its texts
 * (ApplicationResources).
 */
public class ResourcesUtil {
	/**
	 * Package visible so SDResourceBundle can build its default bundle; also the result for a user
	 * with no stored language.
	 */
	static final Locale DEFAULT_LOCALE = Locale.US;
	private static final String BUNDLE_NAME = "ApplicationResources";
	private static ResourcesUtil instance = null;

	private ResourcesUtil() {
	}

	public static synchronized ResourcesUtil getInstance() {
		if (instance == null) {
			instance = new ResourcesUtil();
		}
		return instance;
	}

	/**
	 * A new, empty writable DataObject for callers to fill and then pass to add or update.
	 */
	public DataObject constructDataObject() {
		return new WritableDataObject();
	}

	public DataObject get(SelectQuery query) throws DataAccessException {
		return DataAccess.get(query);
	}

	public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
		return DataAccess.get(tableName, criteria);
	}

	public DataObject add(DataObject dataObject) throws DataAccessException {
		return DataAccess.add(dataObject);
	}

	public DataObject update(DataObject dataObject) throws DataAccessException {
		return DataAccess.update(dataObject);
	}

	public int update(UpdateQuery query) throws DataAccessException {
		return DataAccess.update(query);
	}

	public int delete(Criteria criteria) throws DataAccessException {
		return DataAccess.delete(criteria);
	}

	/**
	 * The user's language ("en_US" form in AaaUser.LOCALE); English (US) when the user has none.
	 */
	public Locale getLocale(Long userId) throws DataAccessException {
		// A null id returns the default without querying the database.
		Row user = userId == null ? null : DBUtilities.getInstance().getTheFirstRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL));
		String locale = user == null ? null : user.getString("LOCALE");
		if (locale == null || locale.isEmpty()) {
			return DEFAULT_LOCALE;
		}
		// After splitting on underscores, only the first two parts are used: "en_US" gives
		// Locale("en", "US"), "fr" gives Locale("fr"), and any part after the country is dropped.
		String[] parts = locale.split("_");
		return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
	}

	/**
	 * The language of the request's user, or the browser's language when nobody is signed in.
	 */
	public Locale getLocale(HttpServletRequest request) throws DataAccessException {
		Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
		// request.getLocale is supplied by the servlet container, normally from the
		// Accept-Language header.
		return userId != null ? getLocale(userId) : request.getLocale();
	}

	public ResourceBundle getResourceBundle(Locale locale) {
		// The bundle is looked up for the locale I18NUtil returns, which need not be the one
		// passed in.
		return ResourceBundle.getBundle(BUNDLE_NAME, I18NUtil.getInstance().getCustomLocale(locale, I18NUtil.getNullSafePortalId()));
	}

	public ResourceBundle getResourceBundle(HttpServletRequest request) throws DataAccessException {
		return getResourceBundle(getLocale(request));
	}

	/**
	 * Every column of the supported languages (LanguageDetails).
	 */
	public SelectQuery getLanguageDetailsQuery() {
		return QueryConstructor.get("LanguageDetails", null);
	}
}
