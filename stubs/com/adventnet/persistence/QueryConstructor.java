// Stand-in for the maker's persistence layer (ready-made queries and foreign-key lookup). Written from the callers in src/main/java.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import java.sql.SQLException;

public class QueryConstructor {

	private QueryConstructor() {
	}

	/** Every column of tableName, filtered by criteria. */
	public static SelectQuery get(String tableName, Criteria criteria) {
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		query.addSelectColumn(Column.getColumn(tableName, "*"));
		query.setCriteria(criteria);
		return query;
	}

	/** The SQL of query, its values as ? parameters. */
	public static String getSQL(SelectQuery query) {
		return SQLRenderer.select(query, new java.util.ArrayList<Object>(), true);
	}

	/**
	 * The (first) foreign key of slaveTable that refers to masterTable, or null when there is none.
	 * Fails when either table does not exist.
	 */
	public static ForeignKeyDefinition getSuitableFK(String masterTable, String slaveTable) throws DataAccessException {
		try {
			TableDefinition master = MetaDataUtil.getTableDefinitionByName(masterTable);
			TableDefinition slave = MetaDataUtil.getTableDefinitionByName(slaveTable);
			if (master == null || slave == null) {
				throw new DataAccessException("No table " + (master == null ? masterTable : slaveTable));
			}
			for (ForeignKeyDefinition fk : slave.getForeignKeyList()) {
				if (fk.getMasterTableName().equals(master.getTableName())) {
					return fk;
				}
			}
			return null;
		} catch (SQLException e) {
			throw new DataAccessException("Foreign key lookup failed: " + e.getMessage(), e);
		}
	}
}
