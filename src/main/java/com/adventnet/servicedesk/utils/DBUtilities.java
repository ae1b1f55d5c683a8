/*
 * Returns the first matching row of a table through one lazily created shared instance.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

/**
 * Single-row reads.
 */
public class DBUtilities {
	private static DBUtilities instance = null;

	private DBUtilities() {
	}

	public static synchronized DBUtilities getInstance() {
		if (instance == null) {
			instance = new DBUtilities();
		}
		return instance;
	}

	/**
	 * The first row of tableName matching criteria, or null when none matches.
	 */
	public Row getTheFirstRow(String tableName, Criteria criteria) throws DataAccessException {
		// All matching rows are read and no sort is set, so with several matches the first is
		// whichever the result lists first.
		return DataAccess.get(tableName, criteria).getFirstRow(tableName);
	}
}
