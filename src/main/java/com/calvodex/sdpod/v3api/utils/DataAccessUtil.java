/*
 * Lazily created singleton that routes table reads and writes through one instance. Each method
 * passes its arguments straight to the matching static DataAccess call and lets
 * DataAccessException propagate.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

/**
 * Reads and writes of the v3 API's tables through the persistence layer.
 */
public class DataAccessUtil {
	private static DataAccessUtil instance = null;

	private DataAccessUtil() {
	}

	/**
	 * synchronized keeps concurrent first calls from each creating an instance.
	 */
	public static synchronized DataAccessUtil getInstance() {
		if (instance == null) {
			instance = new DataAccessUtil();
		}
		return instance;
	}

	public DataObject get(SelectQuery query) throws DataAccessException {
		return DataAccess.get(query);
	}

	public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
		return DataAccess.get(tableName, criteria);
	}

	public DataObject update(DataObject dataObject) throws DataAccessException {
		return DataAccess.update(dataObject);
	}

	/**
	 * Deletes the rows matching criteria from the table its column names.
	 */
	public int delete(Criteria criteria) throws DataAccessException {
		return DataAccess.delete(criteria);
	}

	/**
	 * Gives the added rows of dataObject their generated keys before it is written.
	 */
	public DataObject fillGeneratedValues(DataObject dataObject) throws DataAccessException {
		return DataAccess.fillGeneratedValues(dataObject);
	}
}
