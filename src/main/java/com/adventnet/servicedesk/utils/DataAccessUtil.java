/*
 * Forwards every call unchanged to the static DataAccess methods through one lazily created
 * instance, giving callers an object to hold instead of the static class.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;

/**
 * The product's entry to the persistence layer for reads and writes of its tables.
 */
public class DataAccessUtil {
	private static DataAccessUtil instance = null;

	private DataAccessUtil() {
	}

	public static synchronized DataAccessUtil getInstance() {
		if (instance == null) {
			instance = new DataAccessUtil();
		}
		return instance;
	}

	public DataObject constructDataObject() {
		// A new, empty writable DataObject on each call, to be filled with rows and passed to add
		// or update.
		return new WritableDataObject();
	}

	public DataObject get(SelectQuery query) throws DataAccessException {
		return DataAccess.get(query);
	}

	public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
		return DataAccess.get(tableName, criteria);
	}

	public DataObject add(DataObject dataObject) throws DataAccessException {
		return DataAccess.add(dataObject);
	}

	public DataObject update(DataObject dataObject) throws DataAccessException {
		return DataAccess.update(dataObject);
	}

	/**
	 * Returns the int that DataAccess.update gives back for the query.
	 */
	public int update(UpdateQuery query) throws DataAccessException {
		return DataAccess.update(query);
	}

	public void alterTable(AlterTableQuery query) throws DataAccessException {
		DataAccess.alterTable(query);
	}
}
