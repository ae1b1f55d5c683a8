// Stand-in for the maker's persistence layer (reads and writes over JDBC on the configured database). Written from the callers in src/main/java.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.cache.CacheManager;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Every call uses its own connection from RelationalAPI; a call that writes runs in one
 * transaction and, after the commit, reports each written table to CacheManager.tableChanged.
 */
public class DataAccess {

	private static final Logger LOGGER = Logger.getLogger(DataAccess.class.getName());

	private DataAccess() {
	}

	// ------------------------------------------------------------------ reads

	/**
	 * Runs the query. Each result row is split into one Row per table; repeated rows of a table
	 * (from joins) appear once, and a joined table without a match gives no row. COUNT values come
	 * back as Integer.
	 */
	public static DataObject get(SelectQuery query) throws DataAccessException {
		List<Object> params = new ArrayList<Object>();
		String sql = SQLRenderer.select(query, params, true);
		WritableDataObject result = new WritableDataObject();
		try (Connection con = connection(); PreparedStatement ps = prepare(con, sql, params)) {
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				List<String[]> map = mapColumns(SQLRenderer.selectColumns(query), md);
				Map<String, Map<List<Object>, Row>> tables = new LinkedHashMap<String, Map<List<Object>, Row>>();
				while (rs.next()) {
					Map<String, List<Integer>> byTable = new LinkedHashMap<String, List<Integer>>();
					Map<String, String> tableNames = new HashMap<String, String>();
					for (int i = 0; i < map.size(); i++) {
						String k = map.get(i)[0].toUpperCase(Locale.ROOT);
						if (!byTable.containsKey(k)) {
							byTable.put(k, new ArrayList<Integer>());
							tableNames.put(k, map.get(i)[0]);
						}
						byTable.get(k).add(i);
					}
					for (Map.Entry<String, List<Integer>> e : byTable.entrySet()) {
						List<String> names = new ArrayList<String>();
						List<Object> values = new ArrayList<Object>();
						boolean allNull = true;
						for (int i : e.getValue()) {
							Object v = value(rs.getObject(i + 1), map.get(i)[2] != null);
							allNull &= v == null;
							names.add(map.get(i)[1]);
							values.add(v);
						}
						if (allNull) {
							continue;
						}
						Row row = Row.loaded(tableNames.get(e.getKey()), names, values);
						Map<String, Object> pk = row.storedKey();
						List<Object> dedupe = pk != null ? new ArrayList<Object>(pk.values()) : values;
						Map<List<Object>, Row> rows = tables.get(e.getKey());
						if (rows == null) {
							rows = new LinkedHashMap<List<Object>, Row>();
							tables.put(e.getKey(), rows);
						}
						if (!rows.containsKey(dedupe)) {
							rows.put(dedupe, row);
						}
					}
				}
				for (Map<List<Object>, Row> rows : tables.values()) {
					for (Row r : rows.values()) {
						result.putStored(r);
					}
				}
			}
		} catch (SQLException e) {
			throw new DataAccessException("Query failed: " + sql, e);
		}
		return result;
	}

	/** Every column of the rows of tableName that match criteria (all rows for null). */
	public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		query.addSelectColumn(Column.getColumn(tableName, "*"));
		query.setCriteria(criteria);
		return get(query);
	}

	/** {table as written, column as written, "count" or null} for each result column. */
	private static List<String[]> mapColumns(List<Column> items, ResultSetMetaData md) throws SQLException {
		int n = md.getColumnCount();
		List<String[]> map = new ArrayList<String[]>();
		int explicitLeft = 0;
		for (Column c : items) {
			if (!"*".equals(c.getColumnName())) {
				explicitLeft++;
			}
		}
		int i = 1;
		for (Column c : items) {
			if ("*".equals(c.getColumnName())) {
				TableDefinition td = Schema.table(c.getTableName());
				String actual = td != null ? td.getTableName() : c.getTableName();
				while (i <= n && n - i + 1 > explicitLeft && actual.equalsIgnoreCase(md.getTableName(i))) {
					map.add(new String[] {c.getTableName(), md.getColumnName(i), null});
					i++;
				}
			} else {
				String table = c.getTableAlias() != null ? c.getTableAlias() : c.getTableName();
				String name = c.getColumnAlias() != null ? c.getColumnAlias() : c.getColumnName();
				map.add(new String[] {table, name, "COUNT".equals(c.getFunction()) ? "count" : null});
				explicitLeft--;
				i++;
			}
		}
		return map;
	}

	private static Object value(Object v, boolean count) throws SQLException {
		if (count && v instanceof Number) {
			return Integer.valueOf(((Number) v).intValue());
		}
		if (v instanceof Clob) {
			Clob c = (Clob) v;
			return c.getSubString(1, (int) c.length());
		}
		if (v instanceof Blob) {
			Blob b = (Blob) v;
			return b.getBytes(1, (int) b.length());
		}
		return v;
	}

	// ------------------------------------------------------------------ writes of a DataObject

	/** Writes the object's pending changes (see update); returns the same object. */
	public static DataObject add(DataObject dataObject) throws DataAccessException {
		return write(dataObject);
	}

	/**
	 * Writes the object's pending changes in the order they were made: added rows are inserted
	 * (a generated key is read back and replaces its placeholder in every row of the object),
	 * updated rows get their changed columns written by primary key, deleted rows are deleted.
	 * Returns the same object, now without pending changes.
	 */
	public static DataObject update(DataObject dataObject) throws DataAccessException {
		return write(dataObject);
	}

	private static DataObject write(DataObject dataObject) throws DataAccessException {
		WritableDataObject wdo = (WritableDataObject) dataObject;
		List<WritableDataObject.Change> changes = wdo.changes();
		if (changes.isEmpty()) {
			return dataObject;
		}
		Writer w = new Writer(changes);
		try (Connection con = connection()) {
			con.setAutoCommit(false);
			try {
				for (WritableDataObject.Change c : changes) {
					if (c.kind == WritableDataObject.INSERT) {
						w.insert(con, c.row);
					} else if (c.kind == WritableDataObject.UPDATE) {
						w.update(con, c.row);
					} else {
						w.delete(con, c.row);
					}
				}
				con.commit();
			} catch (SQLException | DataAccessException | RuntimeException e) {
				con.rollback();
				throw e;
			}
		} catch (SQLException e) {
			throw new DataAccessException("Write failed: " + e.getMessage(), e);
		}
		for (Row r : wdo.allRows()) {
			r.resolve(w.resolved);
		}
		for (WritableDataObject.Change c : changes) {
			c.row.resolve(w.resolved);
			if (c.kind != WritableDataObject.DELETE) {
				c.row.markStored();
			}
		}
		wdo.clearChanges();
		notifyTables(w.tables);
		return dataObject;
	}

	/** Executes the pending changes of one write. */
	private static final class Writer {
		final List<WritableDataObject.Change> changes;
		final Map<Placeholder, Object> resolved = new HashMap<Placeholder, Object>();
		final Map<Row, Boolean> inserted = new IdentityHashMap<Row, Boolean>();
		final List<String> tables = new ArrayList<String>();

		Writer(List<WritableDataObject.Change> changes) {
			this.changes = changes;
		}

		private boolean pendingInsert(Row row) {
			for (WritableDataObject.Change c : changes) {
				if (c.row == row && c.kind == WritableDataObject.INSERT) {
					return true;
				}
			}
			return false;
		}

		/** v with placeholders of other rows replaced; such a row is inserted first. */
		private Object resolve(Connection con, Object v) throws SQLException, DataAccessException {
			if (!(v instanceof Placeholder)) {
				return v;
			}
			Placeholder p = (Placeholder) v;
			if (!resolved.containsKey(p) && pendingInsert(p.owner) && !inserted.containsKey(p.owner)) {
				insert(con, p.owner);
			}
			if (!resolved.containsKey(p)) {
				throw new DataAccessException("Value " + p + " belongs to a row that is not being added");
			}
			return resolved.get(p);
		}

		void insert(Connection con, Row row) throws SQLException, DataAccessException {
			if (inserted.containsKey(row)) {
				return;
			}
			inserted.put(row, Boolean.TRUE);
			String table = row.getTableName();
			TableDefinition td = Schema.table(table);
			List<String> cols = new ArrayList<String>();
			List<Object> params = new ArrayList<Object>();
			for (Map.Entry<String, Object> e : row.columnValues().entrySet()) {
				Object v = e.getValue();
				if (v instanceof Placeholder && ((Placeholder) v).owner == row) {
					continue;
				}
				cols.add(e.getKey());
				params.add(resolve(con, v));
			}
			ColumnDefinition generated = null;
			if (td != null) {
				for (ColumnDefinition cd : td.getColumnList()) {
					if (cd.isAutoIncrement() && !containsIgnoreCase(cols, cd.getColumnName())) {
						generated = cd;
					}
				}
			}
			StringBuilder sql = new StringBuilder("INSERT INTO ").append(Schema.tableSql(table));
			if (cols.isEmpty()) {
				sql.append(" DEFAULT VALUES");
			} else {
				StringBuilder marks = new StringBuilder();
				sql.append(" (");
				for (int i = 0; i < cols.size(); i++) {
					sql.append(i > 0 ? ", " : "").append(Schema.columnSql(table, cols.get(i)));
					marks.append(i > 0 ? ", ?" : "?");
				}
				sql.append(") VALUES (").append(marks).append(')');
			}
			log(sql.toString(), params);
			try (PreparedStatement ps = generated == null ? con.prepareStatement(sql.toString())
					: con.prepareStatement(sql.toString(), new String[] {generated.getColumnName()})) {
				bind(ps, params);
				ps.executeUpdate();
				if (generated != null) {
					try (ResultSet keys = ps.getGeneratedKeys()) {
						if (keys.next()) {
							Object ph = row.get(generated.getColumnName());
							Object key = keys.getObject(1);
							if (ph instanceof Placeholder) {
								resolved.put((Placeholder) ph, key);
							} else {
								row.set(generated.getColumnName(), key);
							}
						}
					}
				}
			}
			touched(table);
		}

		void update(Connection con, Row row) throws SQLException, DataAccessException {
			Map<String, Object> changed = row.changedValues();
			if (changed.isEmpty()) {
				return;
			}
			String table = row.getTableName();
			List<Object> params = new ArrayList<Object>();
			StringBuilder sql = new StringBuilder("UPDATE ").append(Schema.tableSql(table)).append(" SET ");
			int i = 0;
			for (Map.Entry<String, Object> e : changed.entrySet()) {
				sql.append(i++ > 0 ? ", " : "").append(Schema.columnSql(table, e.getKey())).append(" = ?");
				params.add(resolve(con, e.getValue()));
			}
			sql.append(" WHERE ").append(where(row, params));
			log(sql.toString(), params);
			try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
				bind(ps, params);
				ps.executeUpdate();
			}
			touched(table);
		}

		void delete(Connection con, Row row) throws SQLException, DataAccessException {
			String table = row.getTableName();
			List<Object> params = new ArrayList<Object>();
			String sql = "DELETE FROM " + Schema.tableSql(table) + " WHERE " + where(row, params);
			log(sql, params);
			try (PreparedStatement ps = con.prepareStatement(sql)) {
				bind(ps, params);
				ps.executeUpdate();
			}
			touched(table);
		}

		/** The row's primary key as it was stored; all stored values for a table without one. */
		private String where(Row row, List<Object> params) throws DataAccessException {
			Map<String, Object> key = row.storedKey();
			if (key == null) {
				TableDefinition td = Schema.table(row.getTableName());
				if (row.storedValues() == null || td == null || !td.getPrimaryKeyColumns().isEmpty()) {
					throw new DataAccessException("Row of " + row.getTableName() + " was not read with its primary key: " + row);
				}
				key = new LinkedHashMap<String, Object>();
				for (Map.Entry<String, Object> e : row.storedValues().entrySet()) {
					key.put(row.nameOf(e.getKey()), e.getValue());
				}
			}
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, Object> e : key.entrySet()) {
				if (sb.length() > 0) {
					sb.append(" AND ");
				}
				String col = Schema.columnSql(row.getTableName(), e.getKey());
				if (e.getValue() == null) {
					sb.append(col).append(" IS NULL");
				} else {
					sb.append(col).append(" = ?");
					params.add(e.getValue());
				}
			}
			return sb.toString();
		}

		private void touched(String table) {
			if (!containsIgnoreCase(tables, table)) {
				tables.add(table);
			}
		}
	}

	/**
	 * Gives every added, not yet written row its generated key now (reserved from the column's
	 * identity), so other rows can read the real value before the object is written. Returns the
	 * same object.
	 */
	public static DataObject fillGeneratedValues(DataObject dataObject) throws DataAccessException {
		WritableDataObject wdo = (WritableDataObject) dataObject;
		Map<Placeholder, Object> resolved = new HashMap<Placeholder, Object>();
		for (WritableDataObject.Change c : wdo.changes()) {
			if (c.kind != WritableDataObject.INSERT || c.row.isStored()) {
				continue;
			}
			TableDefinition td = Schema.table(c.row.getTableName());
			if (td == null) {
				throw new DataAccessException("Unknown table " + c.row.getTableName());
			}
			for (ColumnDefinition cd : td.getColumnList()) {
				if (cd.isAutoIncrement()) {
					Object v = c.row.get(cd.getColumnName());
					if (v instanceof Placeholder && ((Placeholder) v).owner == c.row) {
						resolved.put((Placeholder) v, reserve(td, cd));
					}
				}
			}
		}
		for (Row r : wdo.allRows()) {
			r.resolve(resolved);
		}
		return dataObject;
	}

	/** The next identity value of the column, taken out of the identity's sequence. */
	private static synchronized Object reserve(TableDefinition td, ColumnDefinition cd) throws DataAccessException {
		String table = Schema.quote(td.getTableName());
		String col = Schema.quote(cd.getColumnName());
		try (Connection con = connection()) {
			long next = 1;
			try (PreparedStatement ps = con.prepareStatement("SELECT IDENTITY_BASE FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = CURRENT_SCHEMA AND TABLE_NAME = ? AND COLUMN_NAME = ?")) {
				ps.setString(1, td.getTableName());
				ps.setString(2, cd.getColumnName());
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next() && rs.getObject(1) != null) {
						next = rs.getLong(1);
					}
				}
			}
			try (PreparedStatement ps = con.prepareStatement("SELECT MAX(" + col + ") FROM " + table); ResultSet rs = ps.executeQuery()) {
				if (rs.next() && rs.getObject(1) != null) {
					next = Math.max(next, rs.getLong(1) + 1);
				}
			}
			try (PreparedStatement ps = con.prepareStatement("ALTER TABLE " + table + " ALTER COLUMN " + col + " RESTART WITH " + (next + 1))) {
				ps.executeUpdate();
			}
			return "BIGINT".equalsIgnoreCase(cd.getDataType()) ? (Object) Long.valueOf(next) : Integer.valueOf((int) next);
		} catch (SQLException e) {
			throw new DataAccessException("Can not reserve a value of " + td.getTableName() + "." + cd.getColumnName(), e);
		}
	}

	// ------------------------------------------------------------------ set-based writes

	/** Sets the query's columns on every row matching its criteria; returns the number of rows. */
	public static int update(UpdateQuery query) throws DataAccessException {
		String table = query.getTableName();
		List<Object> params = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder("UPDATE ").append(Schema.tableSql(table)).append(" SET ");
		int i = 0;
		for (Map.Entry<String, Object> e : query.getUpdateColumns().entrySet()) {
			sql.append(i++ > 0 ? ", " : "").append(Schema.columnSql(table, e.getKey())).append(" = ?");
			params.add(e.getValue());
		}
		if (i == 0) {
			throw new DataAccessException("UpdateQuery on " + table + " sets no column");
		}
		if (query.getCriteria() != null) {
			sql.append(" WHERE ").append(SQLRenderer.criteria(query.getCriteria(), params));
		}
		return execute(sql.toString(), params, table);
	}

	/**
	 * Deletes the rows of the query's table that match its criteria; with joins, a row is deleted
	 * when joined rows exist for which the criteria hold.
	 */
	public static int delete(DeleteQuery query) throws DataAccessException {
		String table = query.getTableName();
		List<Object> params = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder("DELETE FROM ").append(Schema.tableSql(table));
		List<Join> joins = query.getJoins();
		if (joins.isEmpty()) {
			if (query.getCriteria() != null) {
				sql.append(" WHERE ").append(SQLRenderer.criteria(query.getCriteria(), params));
			}
		} else {
			List<String> others = new ArrayList<String>();
			StringBuilder cond = new StringBuilder();
			for (Join j : joins) {
				for (String t : new String[] {j.getBaseTableName(), j.getReferencedTableName()}) {
					if (!t.equalsIgnoreCase(table) && !containsIgnoreCase(others, t)) {
						others.add(t);
					}
				}
				cond.append(cond.length() > 0 ? " AND " : "").append(SQLRenderer.joinCondition(j));
			}
			sql.append(" WHERE EXISTS (SELECT 1 FROM ");
			for (int i = 0; i < others.size(); i++) {
				sql.append(i > 0 ? ", " : "").append(Schema.tableSql(others.get(i)));
			}
			sql.append(" WHERE ").append(cond);
			if (query.getCriteria() != null) {
				sql.append(" AND ").append(SQLRenderer.criteria(query.getCriteria(), params));
			}
			sql.append(')');
		}
		return execute(sql.toString(), params, table);
	}

	/** Deletes the rows matching criteria from the table of its (first) column. */
	public static int delete(Criteria criteria) throws DataAccessException {
		Criteria first = criteria;
		while (first.isCompound()) {
			first = first.getLeftCriteria();
		}
		String table = first.getColumn().getTableName();
		List<Object> params = new ArrayList<Object>();
		String sql = "DELETE FROM " + Schema.tableSql(table) + " WHERE " + SQLRenderer.criteria(criteria, params);
		return execute(sql, params, table);
	}

	/** Runs the column changes in order. */
	public static void alterTable(AlterTableQuery query) throws DataAccessException {
		String table = query.getTableName();
		try (Connection con = connection()) {
			for (Object[] op : query.getAlterOperations()) {
				String sql;
				if ("ADD".equals(op[0])) {
					ColumnDefinition cd = (ColumnDefinition) op[1];
					sql = "ALTER TABLE " + Schema.tableSql(table) + " ADD COLUMN " + Schema.quote(cd.getColumnName().toUpperCase(Locale.ROOT)) + " " + sqlType(cd);
				} else if ("FK".equals(op[0])) {
					ForeignKeyDefinition fk = (ForeignKeyDefinition) op[1];
					sql = "ALTER TABLE " + Schema.tableSql(table) + " ADD FOREIGN KEY (" + columnList(table, fk.getFkColumns()) + ") REFERENCES "
						+ Schema.tableSql(fk.getMasterTableName()) + " (" + columnList(fk.getMasterTableName(), fk.getFkRefColumns()) + ")";
				} else if ("DROP".equals(op[0])) {
					sql = "ALTER TABLE " + Schema.tableSql(table) + " DROP COLUMN " + Schema.columnSql(table, (String) op[1]);
				} else {
					sql = "ALTER TABLE " + Schema.tableSql(table) + " ALTER COLUMN " + Schema.columnSql(table, (String) op[1]) + " RENAME TO " + Schema.quote(((String) op[2]).toUpperCase(Locale.ROOT));
				}
				log(sql, null);
				try (PreparedStatement ps = con.prepareStatement(sql)) {
					ps.executeUpdate();
				} finally {
					Schema.invalidate(table);
				}
			}
		} catch (SQLException e) {
			throw new DataAccessException("Alter of " + table + " failed: " + e.getMessage(), e);
		}
		CacheManager.tableChanged(table);
	}

	private static String columnList(String table, List<String> columns) {
		StringBuilder sb = new StringBuilder();
		for (String c : columns) {
			sb.append(sb.length() > 0 ? ", " : "").append(Schema.columnSql(table, c));
		}
		return sb.toString();
	}

	private static String sqlType(ColumnDefinition cd) throws DataAccessException {
		String type = cd.getDataType() == null ? null : cd.getDataType().trim().toUpperCase(Locale.ROOT);
		if (type == null || type.isEmpty()) {
			throw new DataAccessException("Column " + cd.getColumnName() + " has no data type");
		}
		if (type.equals("CHAR") || type.equals("VARCHAR") || type.equals("NCHAR") || type.equals("CHARACTER VARYING")) {
			return cd.getMaxLength() > 0 ? "VARCHAR(" + cd.getMaxLength() + ")" : "VARCHAR";
		}
		return type;
	}

	// ------------------------------------------------------------------ helpers

	private static int execute(String sql, List<Object> params, String table) throws DataAccessException {
		log(sql, params);
		int count;
		try (Connection con = connection(); PreparedStatement ps = prepare(con, sql, params)) {
			count = ps.executeUpdate();
		} catch (SQLException e) {
			throw new DataAccessException("Statement failed: " + sql, e);
		}
		CacheManager.tableChanged(table);
		return count;
	}

	private static Connection connection() throws DataAccessException {
		try {
			return RelationalAPI.getInstance().getConnection();
		} catch (SQLException e) {
			throw new DataAccessException("No database connection: " + e.getMessage(), e);
		}
	}

	private static PreparedStatement prepare(Connection con, String sql, List<Object> params) throws SQLException {
		PreparedStatement ps = con.prepareStatement(sql);
		try {
			bind(ps, params);
		} catch (SQLException | RuntimeException e) {
			ps.close();
			throw e;
		}
		return ps;
	}

	private static void bind(PreparedStatement ps, List<Object> params) throws SQLException {
		for (int i = 0; i < params.size(); i++) {
			ps.setObject(i + 1, jdbcValue(params.get(i)));
		}
	}

	private static Object jdbcValue(Object v) {
		if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof byte[]
				|| v instanceof java.sql.Timestamp || v instanceof java.sql.Date || v instanceof java.sql.Time
				|| v instanceof java.time.temporal.Temporal) {
			return v;
		}
		if (v instanceof Placeholder) {
			throw new IllegalArgumentException("The generated value " + v + " is known only after its row is added");
		}
		if (v instanceof java.util.Date) {
			return new java.sql.Timestamp(((java.util.Date) v).getTime());
		}
		return v.toString();
	}

	private static boolean containsIgnoreCase(List<String> list, String name) {
		for (String s : list) {
			if (s.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	private static void notifyTables(List<String> tables) {
		for (String t : tables) {
			CacheManager.tableChanged(t);
		}
	}

	private static void log(String sql, List<Object> params) {
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.log(Level.FINE, "{0} {1}", new Object[] {sql, params});
		}
	}
}
