// Stand-in for the maker's schema metadata (one foreign key). Written from the callers in src/main/java.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * A foreign key of the slave table: fkColumns[i] of the slave table refer to fkRefColumns[i] of the master table.
 */
public class ForeignKeyDefinition {

	private final String name;
	private final String slaveTableName;
	private final String masterTableName;
	private final List<String> fkColumns;
	private final List<String> fkRefColumns;

	public ForeignKeyDefinition(String name, String slaveTableName, String masterTableName, List<String> fkColumns, List<String> fkRefColumns) {
		this.name = name;
		this.slaveTableName = slaveTableName;
		this.masterTableName = masterTableName;
		this.fkColumns = new ArrayList<String>(fkColumns);
		this.fkRefColumns = new ArrayList<String>(fkRefColumns);
	}

	public String getName() {
		return name;
	}

	public String getSlaveTableName() {
		return slaveTableName;
	}

	public String getMasterTableName() {
		return masterTableName;
	}

	public List<String> getFkColumns() {
		return new ArrayList<String>(fkColumns);
	}

	public List<String> getFkRefColumns() {
		return new ArrayList<String>(fkRefColumns);
	}

	public String toString() {
		return name + ": " + slaveTableName + fkColumns + " -> " + masterTableName + fkRefColumns;
	}
}
