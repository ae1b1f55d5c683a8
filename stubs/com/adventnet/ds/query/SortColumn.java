// Stand-in for the maker's persistence layer (sort order of a query). Written from the callers in src/main/java.
package com.adventnet.ds.query;

public class SortColumn {

	private final Column column;
	private final boolean ascending;

	public SortColumn(Column column, boolean ascending) {
		this.column = column;
		this.ascending = ascending;
	}

	public SortColumn(String tableName, String columnName, boolean ascending) {
		this(Column.getColumn(tableName, columnName), ascending);
	}

	public Column getColumn() {
		return column;
	}

	public boolean isAscending() {
		return ascending;
	}
}
