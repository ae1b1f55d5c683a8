// Stand-in for the maker's schema metadata (one column). Written from the callers in src/main/java.
package com.adventnet.db.persistence.metadata;

public class ColumnDefinition {

	private String columnName;
	private String dataType;
	private String displayName;
	private int maxLength = -1;
	private boolean autoIncrement;

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	/** The SQL type name, e.g. "BIGINT", "CHAR" (a text column), "BOOLEAN". */
	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	/** True when the database generates the value (identity / auto-increment). */
	public boolean isAutoIncrement() {
		return autoIncrement;
	}

	public void setAutoIncrement(boolean autoIncrement) {
		this.autoIncrement = autoIncrement;
	}

	public String toString() {
		return columnName + " " + dataType;
	}
}
