// Stand-in for the maker's persistence layer (query table). Written from the callers in src/main/java.
package com.adventnet.ds.query;

public class Table {

	private final String tableName;

	public Table(String tableName) {
		this.tableName = tableName;
	}

	public static Table getTable(String tableName) {
		return new Table(tableName);
	}

	public String getTableName() {
		return tableName;
	}

	public String toString() {
		return tableName;
	}
}
