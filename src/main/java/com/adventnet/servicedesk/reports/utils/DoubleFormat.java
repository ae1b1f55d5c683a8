/*
 * Turns numeric text into report form with a fixed pattern. Anything the pattern cannot parse
 * comes back unchanged.
 */
package com.adventnet.servicedesk.reports.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Decimal values as reports show them: at most two decimals, no trailing zeros ("12.50" is
 * "12.5", "3.0" is "3").
 */
public class DoubleFormat {

	/**
	 * The value formatted; null and text that is not a number are returned as they are.
	 */
	public static String format(String value) {
		if (value == null) {
			return null;
		}
		try {
			// Locale.ENGLISH keeps the dot as the decimal separator whatever the JVM default is.
			// The trim lets padded input parse, so " 7.125 " gives "7.12" under DecimalFormat's
			// default half-even rounding.
			return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(Double.parseDouble(value.trim()));
		} catch (NumberFormatException e) {
			return value;
		}
	}
}
