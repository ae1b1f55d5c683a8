// Stand-in for the maker's persistence layer (rows of several tables, with pending changes). Written from the callers in src/main/java.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public interface DataObject extends Cloneable {

	/** The rows of tableName, in order; a snapshot, so rows may be added or deleted while iterating. */
	Iterator<Row> getRows(String tableName);

	Iterator<Row> getRows(String tableName, Criteria criteria);

	Stream<Row> getRowsAsStream(String tableName);

	/** First row of tableName, or null. */
	Row getRow(String tableName);

	/** First row of tableName matching criteria, or null. */
	Row getRow(String tableName, Criteria criteria);

	/** First row of tableName, or null. */
	Row getFirstRow(String tableName);

	Object getFirstValue(String tableName, String columnName);

	Object getValue(String tableName, String columnName, Criteria criteria);

	/** Sets columnName of the first row of tableName and records the row as updated. */
	void set(String tableName, String columnName, Object value) throws DataAccessException;

	void addRow(Row row);

	void updateRow(Row row);

	void deleteRow(Row row);

	/** Adds the other object's rows (the same Row objects) and its pending changes. */
	void merge(DataObject other);

	/** A new object holding copies of the rows of tableName that match criteria. */
	DataObject getDataObject(String tableName, Criteria criteria) throws DataAccessException;

	/** A new object holding a copy of row; row's table must be one of tableNames. */
	DataObject getDataObject(List<String> tableNames, Row row) throws DataAccessException;

	/** True when the object holds at least one row of tableName. */
	boolean containsTable(String tableName);

	boolean isEmpty();

	/** Number of rows of tableName. */
	int size(String tableName);

	/** The tables this object holds rows of, as first written. */
	List<String> getTableNames();

	/** A deep copy: changing its rows leaves this object's rows alone. */
	Object clone();
}
