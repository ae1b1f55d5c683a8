// Stand-in for the maker's persistence layer (the DataObject that records row changes). Written from the callers in src/main/java.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Rows per table plus the pending changes (add, update, delete) that DataAccess.add / update
 * write in the order they were made.
 */
public class WritableDataObject implements DataObject {

	static final int INSERT = 1;
	static final int UPDATE = 2;
	static final int DELETE = 3;

	/** A pending change. */
	static final class Change {
		final int kind;
		final Row row;

		Change(int kind, Row row) {
			this.kind = kind;
			this.row = row;
		}
	}

	private final Map<String, List<Row>> tables = new LinkedHashMap<String, List<Row>>();
	private final Map<String, String> tableNames = new LinkedHashMap<String, String>();
	private List<Change> changes = new ArrayList<Change>();

	public WritableDataObject() {
	}

	private static String key(String tableName) {
		return tableName.toUpperCase(Locale.ROOT);
	}

	private List<Row> list(String tableName) {
		List<Row> rows = tables.get(key(tableName));
		return rows == null ? new ArrayList<Row>() : rows;
	}

	public Iterator<Row> getRows(String tableName) {
		return new ArrayList<Row>(list(tableName)).iterator();
	}

	public Iterator<Row> getRows(String tableName, Criteria criteria) {
		return matching(tableName, criteria).iterator();
	}

	public Stream<Row> getRowsAsStream(String tableName) {
		return new ArrayList<Row>(list(tableName)).stream();
	}

	public Row getRow(String tableName) {
		List<Row> rows = list(tableName);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public Row getRow(String tableName, Criteria criteria) {
		for (Row r : list(tableName)) {
			if (CriteriaMatcher.matches(criteria, r)) {
				return r;
			}
		}
		return null;
	}

	public Row getFirstRow(String tableName) {
		return getRow(tableName);
	}

	public Object getFirstValue(String tableName, String columnName) {
		Row r = getRow(tableName);
		return r == null ? null : r.get(columnName);
	}

	public Object getValue(String tableName, String columnName, Criteria criteria) {
		Row r = getRow(tableName, criteria);
		return r == null ? null : r.get(columnName);
	}

	private List<Row> matching(String tableName, Criteria criteria) {
		List<Row> out = new ArrayList<Row>();
		for (Row r : list(tableName)) {
			if (CriteriaMatcher.matches(criteria, r)) {
				out.add(r);
			}
		}
		return out;
	}

	public void set(String tableName, String columnName, Object value) throws DataAccessException {
		Row r = getRow(tableName);
		if (r == null) {
			throw new DataAccessException("No row of " + tableName + " to set " + columnName + " on");
		}
		r.set(columnName, value);
		updateRow(r);
	}

	public void addRow(Row row) {
		if (indexOf(row) >= 0) {
			return;
		}
		put(row);
		changes.add(new Change(INSERT, row));
	}

	private void put(Row row) {
		String k = key(row.getTableName());
		List<Row> rows = tables.get(k);
		if (rows == null) {
			rows = new ArrayList<Row>();
			tables.put(k, rows);
			tableNames.put(k, row.getTableName());
		}
		rows.add(row);
	}

	/** Position of row (the same object, else a stored row with the same primary key) in its table, or -1. */
	private int indexOf(Row row) {
		List<Row> rows = list(row.getTableName());
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i) == row) {
				return i;
			}
		}
		Map<String, Object> k = row.storedKey();
		if (k != null) {
			for (int i = 0; i < rows.size(); i++) {
				if (k.equals(rows.get(i).storedKey())) {
					return i;
				}
			}
		}
		return -1;
	}

	private Change pending(Row row) {
		for (Change c : changes) {
			if (c.row == row) {
				return c;
			}
		}
		return null;
	}

	public void updateRow(Row row) {
		int i = indexOf(row);
		if (i < 0) {
			put(row);
		} else {
			Row held = list(row.getTableName()).get(i);
			if (held != row) {
				Change c = pending(held);
				if (c != null) {
					changes.remove(c);
				}
				tables.get(key(row.getTableName())).set(i, row);
			}
		}
		if (pending(row) == null) {
			changes.add(new Change(row.isStored() ? UPDATE : INSERT, row));
		}
	}

	public void deleteRow(Row row) {
		int i = indexOf(row);
		Row held = row;
		if (i >= 0) {
			held = tables.get(key(row.getTableName())).remove(i);
			if (tables.get(key(row.getTableName())).isEmpty()) {
				tables.remove(key(row.getTableName()));
				tableNames.remove(key(row.getTableName()));
			}
		}
		Change c = pending(held);
		if (c != null) {
			changes.remove(c);
		}
		if (held.isStored()) {
			changes.add(new Change(DELETE, held));
		}
	}

	public void merge(DataObject other) {
		if (other == null || other == this) {
			return;
		}
		WritableDataObject o = (WritableDataObject) other;
		for (List<Row> rows : o.tables.values()) {
			for (Row r : rows) {
				if (indexOf(r) < 0) {
					put(r);
				}
			}
		}
		for (Change c : o.changes) {
			if (pending(c.row) == null) {
				changes.add(c);
			}
		}
	}

	public DataObject getDataObject(String tableName, Criteria criteria) throws DataAccessException {
		WritableDataObject d = new WritableDataObject();
		try {
			for (Row r : matching(tableName, criteria)) {
				d.put(r.copy());
			}
		} catch (RuntimeException e) {
			throw new DataAccessException("Can not filter " + tableName + " by " + criteria, e);
		}
		return d;
	}

	public DataObject getDataObject(List<String> tableNames, Row row) throws DataAccessException {
		for (String t : tableNames) {
			if (t.equalsIgnoreCase(row.getTableName())) {
				WritableDataObject d = new WritableDataObject();
				d.put(row.copy());
				return d;
			}
		}
		throw new DataAccessException("Row of " + row.getTableName() + " is not of the tables " + tableNames);
	}

	public boolean containsTable(String tableName) {
		return !list(tableName).isEmpty();
	}

	public boolean isEmpty() {
		return tables.isEmpty();
	}

	public int size(String tableName) {
		return list(tableName).size();
	}

	public List<String> getTableNames() {
		return new ArrayList<String>(tableNames.values());
	}

	public Object clone() {
		WritableDataObject d = new WritableDataObject();
		IdentityHashMap<Row, Row> copies = new IdentityHashMap<Row, Row>();
		for (List<Row> rows : tables.values()) {
			for (Row r : rows) {
				Row c = r.copy();
				copies.put(r, c);
				d.put(c);
			}
		}
		for (Change c : changes) {
			Row r = copies.containsKey(c.row) ? copies.get(c.row) : c.row.copy();
			d.changes.add(new Change(c.kind, r));
		}
		return d;
	}

	public String toString() {
		return "DataObject" + tables.values();
	}

	// ---- package internal, used by DataAccess ----

	List<Change> changes() {
		return new ArrayList<Change>(changes);
	}

	void clearChanges() {
		changes = new ArrayList<Change>();
	}

	List<Row> allRows() {
		List<Row> all = new ArrayList<Row>();
		for (List<Row> rows : tables.values()) {
			all.addAll(rows);
		}
		for (Change c : changes) {
			if (c.kind == DELETE) {
				all.add(c.row);
			}
		}
		return all;
	}

	/** Rows of the object read from a query, without pending changes. */
	void putStored(Row row) {
		put(row);
	}
}
