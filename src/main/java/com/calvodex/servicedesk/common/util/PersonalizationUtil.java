/*
 * Lazily created singleton that reads a user's stored personalization. Each setting is one
 * UserPersonalization row per user and parameter name, whose PARAMVALUE text is parsed as a JSON
 * object.
 */
package com.calvodex.servicedesk.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * A user's personal choices (UserPersonalization), each a JSON object stored under its name.
 */
public class PersonalizationUtil
{
	private static Logger logger = Logger.getLogger(PersonalizationUtil.class.getName());
	private static PersonalizationUtil instance = null;

	private PersonalizationUtil()
	{
	}

	/**
	 * synchronized so concurrent first calls create only one instance.
	 */
	public static synchronized PersonalizationUtil getInstance()
	{
		if(instance == null)
		{
			instance = new PersonalizationUtil();
		}
		return instance;
	}

	/**
	 * The user's choice stored under name; null when there is none or it can't be read.
	 */
	public JSONObject getPersonalization(String name, Long userId)
	{
		try
		{
			Criteria crit = new Criteria(Column.getColumn("UserPersonalization", "USERID"), userId, QueryConstants.EQUAL);
			// Both the user and the name must match; if several rows do, only the first is used.
			crit = crit.and(new Criteria(Column.getColumn("UserPersonalization", "PARAMETER"), name, QueryConstants.EQUAL));
			Row row = DBUtilities.getInstance().getTheFirstRow("UserPersonalization", crit);
			// A missing row and a null value both give null. Text that is not a JSON object
			// throws, and the catch below turns that into null as well.
			return row == null || row.getString("PARAMVALUE") == null ? null : new JSONObject(row.getString("PARAMVALUE"));
		}
		catch(Exception e)
		{
			// Every failure, including database errors, is logged and turned into null, so callers
			// cannot tell an error from a setting that isn't there.
			logger.log(Level.SEVERE, "Could not read the personalization " + name + " of user " + userId, e);
			return null;
		}
	}
}
