// Stand-in for the maker's persistence layer (query column). Written from the callers in src/main/java.
package com.adventnet.ds.query;

/**
 * A column of a table; "*" stands for every column of the table. count() and maximum() give
 * aggregate columns; the alias names the value in the result row, the table alias names the
 * table the result row is filed under.
 */
public class Column {

	private String tableName;
	private String columnName;
	private String columnAlias;
	private String tableAlias;
	private String function;

	public Column(String tableName, String columnName) {
		this.tableName = tableName;
		this.columnName = columnName;
	}

	public static Column getColumn(String tableName, String columnName) {
		return new Column(tableName, columnName);
	}

	public Column count() {
		return withFunction("COUNT");
	}

	public Column maximum() {
		return withFunction("MAX");
	}

	private Column withFunction(String fn) {
		Column c = new Column(tableName, columnName);
		c.columnAlias = columnAlias;
		c.tableAlias = tableAlias;
		c.function = fn;
		return c;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public void setColumnAlias(String columnAlias) {
		this.columnAlias = columnAlias;
	}

	public void setTableAlias(String tableAlias) {
		this.tableAlias = tableAlias;
	}

	public String getTableName() {
		return tableName;
	}

	public String getColumnName() {
		return columnName;
	}

	public String getColumnAlias() {
		return columnAlias;
	}

	public String getTableAlias() {
		return tableAlias;
	}

	/** "COUNT", "MAX" or null for a plain column. */
	public String getFunction() {
		return function;
	}

	public String toString() {
		String s = tableName + "." + columnName;
		return function == null ? s : function + "(" + s + ")";
	}
}
