// Stand-in for the maker's persistence layer (query join). Written from the callers in src/main/java.
package com.adventnet.ds.query;

/**
 * Joins referenceTable to baseTable on baseColumns[i] = referenceColumns[i]. Join types from the
 * callers: 1 keeps base rows without a match (IntegrationKeyUtil checks for a missing AaaRole row),
 * 2 keeps only matching rows (UDFMigrationUtil: "both rows must exist").
 */
public class Join {

	public static final int LEFT_JOIN = 1;
	public static final int INNER_JOIN = 2;

	private final String baseTable;
	private final String referenceTable;
	private final String[] baseColumns;
	private final String[] referenceColumns;
	private final int joinType;

	public Join(String baseTable, String referenceTable, String[] baseColumns, String[] referenceColumns, int joinType) {
		if (baseColumns.length != referenceColumns.length) {
			throw new IllegalArgumentException("Join columns do not pair up: " + baseTable + " / " + referenceTable);
		}
		if (joinType != LEFT_JOIN && joinType != INNER_JOIN) {
			throw new IllegalArgumentException("Unknown join type " + joinType);
		}
		this.baseTable = baseTable;
		this.referenceTable = referenceTable;
		this.baseColumns = baseColumns.clone();
		this.referenceColumns = referenceColumns.clone();
		this.joinType = joinType;
	}

	public String getBaseTableName() {
		return baseTable;
	}

	public String getReferencedTableName() {
		return referenceTable;
	}

	public String[] getBaseColumns() {
		return baseColumns.clone();
	}

	public String[] getReferencedColumns() {
		return referenceColumns.clone();
	}

	public int getJoinType() {
		return joinType;
	}

	/** Joins of the same tables on the same columns with the same type are equal. */
	public boolean equals(Object other) {
		if (!(other instanceof Join)) {
			return false;
		}
		Join j = (Join) other;
		return baseTable.equalsIgnoreCase(j.baseTable) && referenceTable.equalsIgnoreCase(j.referenceTable) && joinType == j.joinType
			&& java.util.Arrays.equals(upper(baseColumns), upper(j.baseColumns)) && java.util.Arrays.equals(upper(referenceColumns), upper(j.referenceColumns));
	}

	public int hashCode() {
		return (baseTable + "/" + referenceTable).toUpperCase(java.util.Locale.ROOT).hashCode();
	}

	private static String[] upper(String[] names) {
		String[] out = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			out[i] = names[i].toUpperCase(java.util.Locale.ROOT);
		}
		return out;
	}
}
