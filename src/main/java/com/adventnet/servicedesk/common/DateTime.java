/*
 * Turns a named date filter into two millisecond bounds. It snaps the current time to midnight and
 * moves it to the start of the period, stepping back one period for the last_ and yesterday forms.
 * The end is the start plus one period, minus one millisecond.
 */
package com.adventnet.servicedesk.common;

import java.util.Calendar;
import java.util.Hashtable;

/**
 * Time ranges of the predefined date filters, in the server's time zone.
 */
public class DateTime {

	/**
	 * From (date1) and to (date2) time in milliseconds of a filter named today, yesterday,
	 * this_week, last_week, this_month, last_month, this_quarter, last_quarter, this_year or
	 * last_year; the range runs from the first millisecond of its first day to the last of its
	 * last day. An unknown name throws IllegalArgumentException.
	 */
	public static Hashtable determine_From_To_Times(String filterType) {
		// Calendar.getInstance uses the server's default zone and locale, and the locale also
		// decides the first day of the week.
		Calendar from = Calendar.getInstance();
		from.set(Calendar.HOUR_OF_DAY, 0);
		from.set(Calendar.MINUTE, 0);
		from.set(Calendar.SECOND, 0);
		from.set(Calendar.MILLISECOND, 0);
		int field;
		int amount = 1;
		// String.valueOf turns null into "null", which matches no case, so a null filter reaches
		// the default and throws IllegalArgumentException.
		switch (String.valueOf(filterType)) {
			case "today":
			case "yesterday":
				field = Calendar.DAY_OF_MONTH;
				break;
			case "this_week":
			case "last_week":
				from.set(Calendar.DAY_OF_WEEK, from.getFirstDayOfWeek());
				field = Calendar.WEEK_OF_YEAR;
				break;
			case "this_month":
			case "last_month":
				from.set(Calendar.DAY_OF_MONTH, 1);
				field = Calendar.MONTH;
				break;
			case "this_quarter":
			case "last_quarter":
				from.set(Calendar.DAY_OF_MONTH, 1);
				// Integer division snaps the zero-based month to the first month of its quarter:
				// May is 4, and 4 / 3 * 3 = 3, which is April.
				from.set(Calendar.MONTH, from.get(Calendar.MONTH) / 3 * 3);
				field = Calendar.MONTH;
				amount = 3;
				break;
			case "this_year":
			case "last_year":
				from.set(Calendar.DAY_OF_YEAR, 1);
				field = Calendar.YEAR;
				break;
			default:
				throw new IllegalArgumentException("Unknown date filter " + filterType);
		}
		// For last_quarter in May, the start moves from April 1 back three months to January 1.
		if (filterType.startsWith("last_") || "yesterday".equals(filterType)) {
			from.add(field, -amount);
		}
		Calendar to = (Calendar) from.clone();
		to.add(field, amount);
		Hashtable ht = new Hashtable();
		ht.put("date1", from.getTimeInMillis());
		// The end is one millisecond before the next period starts, so this_quarter in May ends at
		// June 30, 23:59:59.999; both values are stored as Long.
		ht.put("date2", to.getTimeInMillis() - 1);
		return ht;
	}
}
