// Stand-in for the maker's schema metadata (one table), read from the live database by MetaDataUtil.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class TableDefinition {

	private final String tableName;
	private final List<ColumnDefinition> columns;
	private final List<String> primaryKeyColumns;
	private final List<ForeignKeyDefinition> foreignKeys;

	/** tableName is the name the database holds (upper case for unquoted names). */
	public TableDefinition(String tableName, List<ColumnDefinition> columns, List<String> primaryKeyColumns, List<ForeignKeyDefinition> foreignKeys) {
		this.tableName = tableName;
		this.columns = new ArrayList<ColumnDefinition>(columns);
		this.primaryKeyColumns = new ArrayList<String>(primaryKeyColumns);
		this.foreignKeys = new ArrayList<ForeignKeyDefinition>(foreignKeys);
	}

	public String getTableName() {
		return tableName;
	}

	/** Column names in table order; a new list the caller may change. */
	public List<String> getColumnNames() {
		List<String> names = new ArrayList<String>();
		for (ColumnDefinition c : columns) {
			names.add(c.getColumnName());
		}
		return names;
	}

	public List<ColumnDefinition> getColumnList() {
		return new ArrayList<ColumnDefinition>(columns);
	}

	/** Matched case-insensitively; null when the table has no such column. */
	public ColumnDefinition getColumnDefinitionByName(String columnName) {
		for (ColumnDefinition c : columns) {
			if (c.getColumnName().equalsIgnoreCase(columnName)) {
				return c;
			}
		}
		return null;
	}

	public List<String> getPrimaryKeyColumns() {
		return new ArrayList<String>(primaryKeyColumns);
	}

	public List<ForeignKeyDefinition> getForeignKeyList() {
		return new ArrayList<ForeignKeyDefinition>(foreignKeys);
	}

	public String toString() {
		return tableName + columns;
	}
}
