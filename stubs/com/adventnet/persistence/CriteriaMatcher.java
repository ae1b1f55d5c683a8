// Part of the persistence stand-in: evaluates a Criteria against rows held in memory (package internal).
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Columns are looked up in the row by name alone (the criteria's table is not checked), so a
 * criteria on a join column also filters the joined table's rows.
 */
final class CriteriaMatcher {

	private CriteriaMatcher() {
	}

	static boolean matches(Criteria c, Row row) {
		if (c == null) {
			return true;
		}
		if (c.isCompound()) {
			boolean l = matches(c.getLeftCriteria(), row);
			if (c.isAnd()) {
				return l && matches(c.getRightCriteria(), row);
			}
			return l || matches(c.getRightCriteria(), row);
		}
		if (c.getColumn().getFunction() != null) {
			throw new IllegalArgumentException("Aggregate columns can not be matched in memory: " + c);
		}
		Object actual = row.get(c.getColumn().getColumnName());
		Object expected = c.getValue();
		boolean cs = c.isCaseSensitive();
		switch (c.getComparator()) {
			case QueryConstants.EQUAL:
				return expected == null ? actual == null : same(actual, expected, cs);
			case QueryConstants.NOT_EQUAL:
				return expected == null ? actual != null : actual != null && !same(actual, expected, cs);
			case QueryConstants.GREATER_THAN:
				return actual != null && compare(actual, expected) > 0;
			case QueryConstants.LESS_THAN:
				return actual != null && compare(actual, expected) < 0;
			case QueryConstants.IN:
				return actual != null && in(actual, expected, cs);
			case QueryConstants.NOT_IN:
				return actual != null && !in(actual, expected, cs);
			case QueryConstants.ENDS_WITH:
				return actual != null && endsWith(actual, expected, cs);
			case QueryConstants.NOT_ENDS_WITH:
				return actual != null && !endsWith(actual, expected, cs);
			case QueryConstants.CONTAINS:
				return actual != null && text(actual, cs).contains(text(expected, cs));
			case QueryConstants.STARTS_WITH:
				return actual != null && text(actual, cs).startsWith(text(expected, cs));
			default:
				throw new IllegalArgumentException("Unknown comparator " + c.getComparator());
		}
	}

	private static boolean in(Object actual, Object expected, boolean cs) {
		for (Object v : values(expected)) {
			if (v != null && same(actual, v, cs)) {
				return true;
			}
		}
		return false;
	}

	static List<Object> values(Object expected) {
		if (expected instanceof Object[]) {
			return Arrays.asList((Object[]) expected);
		}
		if (expected instanceof Collection) {
			return new ArrayList<Object>((Collection<?>) expected);
		}
		if (expected != null && expected.getClass().isArray()) {
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < java.lang.reflect.Array.getLength(expected); i++) {
				list.add(java.lang.reflect.Array.get(expected, i));
			}
			return list;
		}
		if (expected instanceof com.adventnet.ds.query.DerivedColumn) {
			throw new IllegalArgumentException("A sub-query can not be matched in memory");
		}
		List<Object> one = new ArrayList<Object>();
		one.add(expected);
		return one;
	}

	private static boolean endsWith(Object actual, Object expected, boolean cs) {
		return text(actual, cs).endsWith(text(expected, cs));
	}

	private static String text(Object o, boolean cs) {
		String s = String.valueOf(o);
		return cs ? s : s.toLowerCase(Locale.ROOT);
	}

	private static boolean same(Object a, Object b, boolean cs) {
		if (a == b || a.equals(b)) {
			return true;
		}
		BigDecimal na = number(a);
		BigDecimal nb = number(b);
		if (na != null && nb != null) {
			return na.compareTo(nb) == 0;
		}
		if (a instanceof Placeholder || b instanceof Placeholder) {
			return false;
		}
		String sa = a.toString();
		String sb = b.toString();
		return cs ? sa.equals(sb) : sa.equalsIgnoreCase(sb);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static int compare(Object a, Object b) {
		BigDecimal na = number(a);
		BigDecimal nb = number(b);
		if (na != null && nb != null) {
			return na.compareTo(nb);
		}
		if (a instanceof Comparable && a.getClass().isInstance(b)) {
			return ((Comparable) a).compareTo(b);
		}
		return a.toString().compareTo(String.valueOf(b));
	}

	private static BigDecimal number(Object o) {
		if (o instanceof Number) {
			return new BigDecimal(o.toString());
		}
		if (o instanceof String) {
			try {
				return new BigDecimal(((String) o).trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}
}
