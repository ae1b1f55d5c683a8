/*
 * Builds one select over a base table and the tables to join to it. For each further table it
 * finds a foreign key in either direction and adds a left join on that key's columns, selecting
 * all columns of every table. The criteria are applied unchanged, and the result comes back as one
 * DataObject. The private constructor makes ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION the only
 * instance.
 */
package com.calvodex.servicedesk.utils;

import java.util.List;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;

/**
 * Persistence entries of the product. ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION reads the
 * tables of every portal: it adds no helpdesk condition of its own.
 */
public class SDPersistenceBeanUtil {
	public static final SDPersistence ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION = new SDPersistence();

	public static class SDPersistence {
		private SDPersistence() {
		}

		/**
		 * The rows of the first table matching criteria, with the rows of each other table that
		 * a foreign key between it and the first table joins to them.
		 */
		public DataObject get(List<String> tableNames, Criteria criteria) throws DataAccessException {
			// The first name is the base table, so the list must hold at least one entry; every
			// later name is joined to this table, never to each other.
			String baseTable = tableNames.get(0);
			SelectQuery query = new SelectQueryImpl(Table.getTable(baseTable));
			query.addSelectColumn(Column.getColumn(baseTable, "*"));
			for (String table : tableNames.subList(1, tableNames.size())) {
				// The lookup is tried with baseTable first and, when nothing is found, with the
				// order reversed.
				ForeignKeyDefinition fk = QueryConstructor.getSuitableFK(baseTable, table);
				if (fk != null) {
					// Fk ref columns come first here and fk columns first in the other branch, so
					// the base table's columns always lead the Join; LEFT_JOIN keeps base rows
					// without a match.
					query.addJoin(new Join(baseTable, table, fk.getFkRefColumns().toArray(new String[0]), fk.getFkColumns().toArray(new String[0]), Join.LEFT_JOIN));
				} else {
					fk = QueryConstructor.getSuitableFK(table, baseTable);
					if (fk == null) {
						// A table that no key links to the base fails the whole call instead of
						// being skipped.
						throw new DataAccessException("No foreign key joins " + table + " to " + baseTable);
					}
					query.addJoin(new Join(baseTable, table, fk.getFkColumns().toArray(new String[0]), fk.getFkRefColumns().toArray(new String[0]), Join.LEFT_JOIN));
				}
				query.addSelectColumn(Column.getColumn(table, "*"));
			}
			query.setCriteria(criteria);
			return DataAccess.get(query);
		}
	}
}
