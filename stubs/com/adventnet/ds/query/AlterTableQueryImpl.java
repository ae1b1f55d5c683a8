// Stand-in for the maker's persistence layer (schema change). Written from the callers in src/main/java.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import java.util.ArrayList;
import java.util.List;

public class AlterTableQueryImpl implements AlterTableQuery {

	private final String tableName;
	private final List<Object[]> operations = new ArrayList<Object[]>();

	public AlterTableQueryImpl(String tableName) {
		this.tableName = tableName;
	}

	public void addColumn(ColumnDefinition columnDefinition) {
		operations.add(new Object[] {"ADD", columnDefinition});
	}

	public void removeColumn(String columnName) {
		operations.add(new Object[] {"DROP", columnName});
	}

	public void renameColumn(String oldColumnName, String newColumnName) {
		operations.add(new Object[] {"RENAME", oldColumnName, newColumnName});
	}

	public void addForeignKey(ForeignKeyDefinition foreignKeyDefinition) {
		operations.add(new Object[] {"FK", foreignKeyDefinition});
	}

	public String getTableName() {
		return tableName;
	}

	public List<Object[]> getAlterOperations() {
		return new ArrayList<Object[]>(operations);
	}
}
