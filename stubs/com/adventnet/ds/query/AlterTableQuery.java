// Stand-in for the maker's persistence layer (schema change). Written from the callers in src/main/java.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import java.util.List;

/**
 * Changes to one table, run in the order given. Each change is an Object[]: {"ADD", ColumnDefinition},
 * {"DROP", name}, {"RENAME", oldName, newName} or {"FK", ForeignKeyDefinition} (a foreign key of
 * this table's columns to the master table's).
 */
public interface AlterTableQuery {

	void addColumn(ColumnDefinition columnDefinition);

	void removeColumn(String columnName);

	void renameColumn(String oldColumnName, String newColumnName);

	void addForeignKey(ForeignKeyDefinition foreignKeyDefinition);

	String getTableName();

	List<Object[]> getAlterOperations();
}
