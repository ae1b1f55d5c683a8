// Stand-in for the maker's persistence layer (query criteria). Written from the callers in src/main/java.
package com.adventnet.ds.query;

/**
 * A condition "column comparator value" (comparators in {@link QueryConstants}), or two criteria
 * joined with AND / OR. Criteria are immutable: and() and or() return a new criteria.
 */
public class Criteria {

	private final Column column;
	private final Object value;
	private final int comparator;
	private final boolean caseSensitive;

	private final Criteria left;
	private final Criteria right;
	private final boolean isAnd;

	public Criteria(Column column, Object value, int comparator) {
		this(column, value, comparator, true);
	}

	public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
		switch (comparator) {
			case QueryConstants.EQUAL:
			case QueryConstants.NOT_EQUAL:
			case QueryConstants.GREATER_THAN:
			case QueryConstants.LESS_THAN:
			case QueryConstants.IN:
			case QueryConstants.NOT_IN:
			case QueryConstants.NOT_ENDS_WITH:
			case QueryConstants.ENDS_WITH:
			case QueryConstants.CONTAINS:
			case QueryConstants.STARTS_WITH:
				break;
			default:
				throw new IllegalArgumentException("Unknown comparator " + comparator);
		}
		this.column = column;
		this.value = value;
		this.comparator = comparator;
		this.caseSensitive = caseSensitive;
		this.left = null;
		this.right = null;
		this.isAnd = false;
	}

	private Criteria(Criteria left, Criteria right, boolean isAnd) {
		this.column = null;
		this.value = null;
		this.comparator = -1;
		this.caseSensitive = true;
		this.left = left;
		this.right = right;
		this.isAnd = isAnd;
	}

	public Criteria and(Criteria other) {
		return other == null ? this : new Criteria(this, other, true);
	}

	public Criteria and(Column column, Object value, int comparator) {
		return and(new Criteria(column, value, comparator));
	}

	public Criteria or(Criteria other) {
		return other == null ? this : new Criteria(this, other, false);
	}

	public Criteria or(Column column, Object value, int comparator) {
		return or(new Criteria(column, value, comparator));
	}

	/** True for an AND / OR of two criteria. */
	public boolean isCompound() {
		return left != null;
	}

	public boolean isAnd() {
		return isAnd;
	}

	public Criteria getLeftCriteria() {
		return left;
	}

	public Criteria getRightCriteria() {
		return right;
	}

	public Column getColumn() {
		return column;
	}

	public Object getValue() {
		return value;
	}

	public int getComparator() {
		return comparator;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public String toString() {
		if (isCompound()) {
			return "(" + left + (isAnd ? " AND " : " OR ") + right + ")";
		}
		Object v = value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : value;
		return "(" + column + " <" + comparator + "> " + v + ")";
	}
}
