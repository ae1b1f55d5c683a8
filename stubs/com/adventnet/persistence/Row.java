// Stand-in for the maker's persistence layer (one table row). Written from the callers in src/main/java.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;

/**
 * A row of one table. Column names match case-insensitively and keep the case the caller wrote.
 * A new row answers get() of its generated (auto-increment) key with a placeholder; adding the row
 * replaces the placeholder by the real value everywhere in the DataObject.
 */
public class Row {

	private final String tableName;
	private final Map<String, String> names = new LinkedHashMap<String, String>();
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();
	private final Set<String> dirty = new HashSet<String>();
	/** Column values as last read from / written to the database; null for a row not in the database. */
	private Map<String, Object> stored;

	public Row(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	public Object get(String columnName) {
		String key = key(columnName);
		if (values.containsKey(key)) {
			return values.get(key);
		}
		if (stored == null) {
			ColumnDefinition cd = Schema.column(tableName, columnName);
			if (cd != null && cd.isAutoIncrement()) {
				Placeholder p = new Placeholder(this, cd.getColumnName());
				names.put(key, columnName);
				values.put(key, p);
				return p;
			}
		}
		return null;
	}

	/** position counts from 1 in the table's column order. */
	public Object get(int position) {
		return get(columnAt(position));
	}

	public void set(String columnName, Object value) {
		String key = key(columnName);
		names.put(key, columnName);
		values.put(key, value);
		dirty.add(key);
	}

	/** position counts from 1 in the table's column order. */
	public void set(int position, Object value) {
		set(columnAt(position), value);
	}

	public String getString(String columnName) {
		Object v = value(columnName);
		return v == null ? null : v.toString();
	}

	public Long getLong(String columnName) {
		Object v = value(columnName);
		if (v == null || v instanceof Long) {
			return (Long) v;
		}
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		return Long.valueOf(v.toString().trim());
	}

	public Integer getInt(String columnName) {
		Object v = value(columnName);
		if (v == null || v instanceof Integer) {
			return (Integer) v;
		}
		if (v instanceof Number) {
			return ((Number) v).intValue();
		}
		return Integer.valueOf(v.toString().trim());
	}

	public Boolean getBoolean(String columnName) {
		Object v = value(columnName);
		if (v == null || v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return ((Number) v).intValue() != 0;
		}
		return Boolean.valueOf(v.toString().trim());
	}

	/** Column names (lower case) to values; nulls as JSONObject.NULL. */
	public JSONObject getAsJSON() {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, Object> e : values.entrySet()) {
			Object v = e.getValue();
			if (v instanceof Placeholder) {
				continue;
			}
			json.put(names.get(e.getKey()).toLowerCase(Locale.ROOT), v == null ? JSONObject.NULL : v);
		}
		return json;
	}

	/** The column names this row holds, as written. */
	public List<String> getColumns() {
		List<String> list = new ArrayList<String>();
		for (Map.Entry<String, Object> e : values.entrySet()) {
			if (!(e.getValue() instanceof Placeholder)) {
				list.add(names.get(e.getKey()));
			}
		}
		return list;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder(tableName).append('{');
		for (Map.Entry<String, Object> e : values.entrySet()) {
			sb.append(names.get(e.getKey())).append('=').append(e.getValue()).append(' ');
		}
		return sb.append('}').toString();
	}

	private Object value(String columnName) {
		Object v = get(columnName);
		if (v instanceof Placeholder) {
			throw new IllegalStateException("The generated value " + v + " is known only after the row is added");
		}
		return v;
	}

	private String columnAt(int position) {
		TableDefinition td = Schema.table(tableName);
		if (td == null) {
			throw new IllegalArgumentException("Unknown table " + tableName);
		}
		List<String> cols = td.getColumnNames();
		if (position < 1 || position > cols.size()) {
			throw new IllegalArgumentException("No column " + position + " in " + tableName);
		}
		return cols.get(position - 1);
	}

	static String key(String columnName) {
		return columnName.toUpperCase(Locale.ROOT);
	}

	// ---- package internal: state used by DataAccess and WritableDataObject ----

	/** A row read from the database. */
	static Row loaded(String tableName, List<String> columnNames, List<Object> columnValues) {
		Row r = new Row(tableName);
		for (int i = 0; i < columnNames.size(); i++) {
			String key = key(columnNames.get(i));
			r.names.put(key, columnNames.get(i));
			r.values.put(key, columnValues.get(i));
		}
		r.markStored();
		return r;
	}

	boolean isStored() {
		return stored != null;
	}

	void markStored() {
		stored = new LinkedHashMap<String, Object>(values);
		dirty.clear();
	}

	Map<String, Object> storedValues() {
		return stored;
	}

	/** Column (as written) to value, every column this row holds. */
	Map<String, Object> columnValues() {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> e : values.entrySet()) {
			m.put(names.get(e.getKey()), e.getValue());
		}
		return m;
	}

	/** Column (as written) to value, the columns set since the row was read or written. */
	Map<String, Object> changedValues() {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> e : values.entrySet()) {
			if (dirty.contains(e.getKey())) {
				m.put(names.get(e.getKey()), e.getValue());
			}
		}
		return m;
	}

	String nameOf(String key) {
		return names.get(key);
	}

	/** Replaces every value that is one of the resolved placeholders. */
	void resolve(Map<Placeholder, Object> resolved) {
		for (Map.Entry<String, Object> e : values.entrySet()) {
			Object v = e.getValue();
			if (v instanceof Placeholder && resolved.containsKey(v)) {
				e.setValue(resolved.get(v));
				if (stored != null && stored.containsKey(e.getKey()) && stored.get(e.getKey()) == v) {
					stored.put(e.getKey(), e.getValue());
				}
			}
		}
	}

	Row copy() {
		Row r = new Row(tableName);
		r.names.putAll(names);
		r.values.putAll(values);
		r.dirty.addAll(dirty);
		r.stored = stored == null ? null : new LinkedHashMap<String, Object>(stored);
		return r;
	}

	/** The primary-key values this row was stored with, or null when unknown. */
	Map<String, Object> storedKey() {
		if (stored == null) {
			return null;
		}
		TableDefinition td = Schema.table(tableName);
		if (td == null || td.getPrimaryKeyColumns().isEmpty()) {
			return null;
		}
		Map<String, Object> k = new LinkedHashMap<String, Object>();
		for (String pk : td.getPrimaryKeyColumns()) {
			String key = key(pk);
			if (!stored.containsKey(key)) {
				return null;
			}
			k.put(pk, stored.get(key));
		}
		return k;
	}
}
