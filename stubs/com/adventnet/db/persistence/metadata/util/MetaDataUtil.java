// Stand-in for the maker's schema metadata lookup: reads the live schema over JDBC (DatabaseMetaData).
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class MetaDataUtil {

	private MetaDataUtil() {
	}

	/**
	 * The table as the database holds it now, matched case-insensitively in the connection's
	 * schema; null when there is no such table.
	 */
	public static TableDefinition getTableDefinitionByName(String tableName) throws SQLException {
		try (Connection con = RelationalAPI.getInstance().getConnection()) {
			DatabaseMetaData md = con.getMetaData();
			String catalog = con.getCatalog();
			String schema = con.getSchema();
			String actual = findTableName(md, catalog, schema, tableName);
			if (actual == null) {
				return null;
			}
			List<ColumnDefinition> columns = new ArrayList<ColumnDefinition>();
			TreeMap<Integer, ColumnDefinition> byPosition = new TreeMap<Integer, ColumnDefinition>();
			try (ResultSet rs = md.getColumns(catalog, escape(md, schema), escape(md, actual), null)) {
				while (rs.next()) {
					if (!actual.equals(rs.getString("TABLE_NAME"))) {
						continue;
					}
					ColumnDefinition c = new ColumnDefinition();
					c.setColumnName(rs.getString("COLUMN_NAME"));
					c.setDataType(rs.getString("TYPE_NAME"));
					c.setDisplayName(rs.getString("COLUMN_NAME"));
					c.setMaxLength(rs.getInt("COLUMN_SIZE"));
					c.setAutoIncrement("YES".equalsIgnoreCase(rs.getString("IS_AUTOINCREMENT")));
					byPosition.put(rs.getInt("ORDINAL_POSITION"), c);
				}
			}
			columns.addAll(byPosition.values());
			TreeMap<Integer, String> pk = new TreeMap<Integer, String>();
			try (ResultSet rs = md.getPrimaryKeys(catalog, schema, actual)) {
				while (rs.next()) {
					pk.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
				}
			}
			Map<String, List<String[]>> fks = new LinkedHashMap<String, List<String[]>>();
			try (ResultSet rs = md.getImportedKeys(catalog, schema, actual)) {
				while (rs.next()) {
					String name = rs.getString("FK_NAME");
					if (name == null) {
						name = rs.getString("PKTABLE_NAME");
					}
					List<String[]> parts = fks.get(name);
					if (parts == null) {
						parts = new ArrayList<String[]>();
						fks.put(name, parts);
					}
					parts.add(new String[] {rs.getString("PKTABLE_NAME"), rs.getString("FKCOLUMN_NAME"), rs.getString("PKCOLUMN_NAME"), rs.getString("KEY_SEQ")});
				}
			}
			List<ForeignKeyDefinition> fkList = new ArrayList<ForeignKeyDefinition>();
			for (Map.Entry<String, List<String[]>> e : fks.entrySet()) {
				List<String[]> parts = e.getValue();
				parts.sort((a, b) -> Integer.parseInt(a[3]) - Integer.parseInt(b[3]));
				List<String> fkCols = new ArrayList<String>();
				List<String> refCols = new ArrayList<String>();
				for (String[] p : parts) {
					fkCols.add(p[1]);
					refCols.add(p[2]);
				}
				fkList.add(new ForeignKeyDefinition(e.getKey(), actual, parts.get(0)[0], fkCols, refCols));
			}
			return new TableDefinition(actual, columns, new ArrayList<String>(pk.values()), fkList);
		}
	}

	private static String findTableName(DatabaseMetaData md, String catalog, String schema, String tableName) throws SQLException {
		String upper = tableName.toUpperCase(Locale.ROOT);
		String found = null;
		try (ResultSet rs = md.getTables(catalog, escape(md, schema), null, null)) {
			while (rs.next()) {
				String name = rs.getString("TABLE_NAME");
				if (name.equals(upper) || name.equals(tableName)) {
					return name;
				}
				if (found == null && name.equalsIgnoreCase(tableName)) {
					found = name;
				}
			}
		}
		return found;
	}

	private static String escape(DatabaseMetaData md, String pattern) throws SQLException {
		if (pattern == null) {
			return null;
		}
		String esc = md.getSearchStringEscape();
		return pattern.replace(esc, esc + esc).replace("_", esc + "_").replace("%", esc + "%");
	}
}
