/*
 * Formats a millisecond time for a user, with the zone from the user's AaaUser row and the locale
 * from ResourcesUtil; the server's zone applies when the user id, row or zone is missing.
 */
package com.adventnet.servicedesk.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;

/**
 * Dates shown in the time zone of a user (AaaUser.TIMEZONE, a zone id such as Europe/Paris); the
 * server's zone for a user who has none.
 */
public class TimeZoneUtil {

	public static String getDatePersonalized(Long time, String format, Long userId) throws DataAccessException {
		Row user = userId == null ? null : DBUtilities.getInstance().getTheFirstRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL));
		String zone = user == null ? null : user.getString("TIMEZONE");
		SimpleDateFormat dateFormat = new SimpleDateFormat(format, ResourcesUtil.getInstance().getLocale(userId));
		// An unknown zone id makes TimeZone.getTimeZone return GMT rather than fail.
		dateFormat.setTimeZone(zone == null || zone.isEmpty() ? TimeZone.getDefault() : TimeZone.getTimeZone(zone));
		// time is unboxed here, so it must not be null.
		return dateFormat.format(new Date(time));
	}
}
