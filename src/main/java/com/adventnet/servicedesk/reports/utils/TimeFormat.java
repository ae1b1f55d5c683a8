/*
 * Maps every time of one day to the same Date, midnight of that day in the server's default zone.
 */
package com.adventnet.servicedesk.reports.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Date values of reports reduced to what a chart axis shows.
 */
public class TimeFormat {

	/**
	 * The start (00:00, server time zone) of the day the time (milliseconds) falls on; null for
	 * null.
	 */
	public static Date getYearMonthDay(Long time) {
		if (time == null) {
			return null;
		}
		// Zeroing the four time fields keeps the date, so 13:30 becomes 00:00 of the same day.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}
}
