// Part of the persistence stand-in: turns query objects into H2 SQL with ? parameters (package internal).
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class SQLRenderer {

	private SQLRenderer() {
	}

	/** The select columns of the query; a query without any selects every column of its table. */
	static List<Column> selectColumns(SelectQuery query) {
		List<Column> cols = query.getSelectColumns();
		if (cols.isEmpty()) {
			cols.add(Column.getColumn(query.getBaseTable().getTableName(), "*"));
		}
		return cols;
	}

	static String select(SelectQuery query, List<Object> params, boolean withRange) {
		StringBuilder sb = new StringBuilder("SELECT ");
		boolean first = true;
		for (Column c : selectColumns(query)) {
			if (!first) {
				sb.append(", ");
			}
			first = false;
			if ("*".equals(c.getColumnName())) {
				sb.append(Schema.tableSql(c.getTableName())).append(".*");
			} else {
				sb.append(column(c));
				if (c.getColumnAlias() != null) {
					sb.append(" AS ").append(Schema.quote(c.getColumnAlias().toUpperCase(Locale.ROOT)));
				}
			}
		}
		sb.append(" FROM ").append(from(query.getBaseTable().getTableName(), query.getJoins()));
		if (query.getCriteria() != null) {
			sb.append(" WHERE ").append(criteria(query.getCriteria(), params));
		}
		List<SortColumn> sorts = query.getSortColumns();
		for (int i = 0; i < sorts.size(); i++) {
			sb.append(i == 0 ? " ORDER BY " : ", ").append(column(sorts.get(i).getColumn()))
				.append(sorts.get(i).isAscending() ? " ASC" : " DESC");
		}
		Range range = query.getRange();
		if (withRange && range != null) {
			sb.append(" LIMIT ? OFFSET ?");
			params.add(Integer.valueOf(Math.max(0, range.getNumOfRows())));
			params.add(Integer.valueOf(Math.max(0, range.getStartIndex() - 1)));
		}
		return sb.toString();
	}

	private static String from(String baseTable, List<Join> joins) {
		StringBuilder sb = new StringBuilder(Schema.tableSql(baseTable));
		List<String> present = new ArrayList<String>();
		present.add(baseTable.toUpperCase(Locale.ROOT));
		for (Join j : joins) {
			String base = j.getBaseTableName();
			String ref = j.getReferencedTableName();
			String joined = present.contains(ref.toUpperCase(Locale.ROOT)) && !present.contains(base.toUpperCase(Locale.ROOT)) ? base : ref;
			present.add(joined.toUpperCase(Locale.ROOT));
			sb.append(j.getJoinType() == Join.LEFT_JOIN ? " LEFT OUTER JOIN " : " INNER JOIN ").append(Schema.tableSql(joined)).append(" ON ");
			sb.append(joinCondition(j));
		}
		return sb.toString();
	}

	static String joinCondition(Join j) {
		StringBuilder sb = new StringBuilder();
		String[] b = j.getBaseColumns();
		String[] r = j.getReferencedColumns();
		for (int i = 0; i < b.length; i++) {
			if (i > 0) {
				sb.append(" AND ");
			}
			sb.append(Schema.tableSql(j.getBaseTableName())).append('.').append(Schema.columnSql(j.getBaseTableName(), b[i]))
				.append(" = ").append(Schema.tableSql(j.getReferencedTableName())).append('.').append(Schema.columnSql(j.getReferencedTableName(), r[i]));
		}
		return sb.toString();
	}

	static String column(Column c) {
		String ref = Schema.tableSql(c.getTableName()) + "." + Schema.columnSql(c.getTableName(), c.getColumnName());
		return c.getFunction() == null ? ref : c.getFunction() + "(" + ref + ")";
	}

	static String criteria(Criteria c, List<Object> params) {
		if (c.isCompound()) {
			return "(" + criteria(c.getLeftCriteria(), params) + (c.isAnd() ? " AND " : " OR ") + criteria(c.getRightCriteria(), params) + ")";
		}
		Object v = c.getValue();
		boolean lower = !c.isCaseSensitive();
		String col = column(c.getColumn());
		String lcol = lower ? "LOWER(" + col + ")" : col;
		String param = lower ? "LOWER(?)" : "?";
		switch (c.getComparator()) {
			case QueryConstants.EQUAL:
				if (v == null) {
					return col + " IS NULL";
				}
				return v instanceof DerivedColumn ? col + " = (" + sub((DerivedColumn) v, params) + ")" : lcol + " = " + add(params, v, param);
			case QueryConstants.NOT_EQUAL:
				if (v == null) {
					return col + " IS NOT NULL";
				}
				return v instanceof DerivedColumn ? col + " <> (" + sub((DerivedColumn) v, params) + ")" : lcol + " <> " + add(params, v, param);
			case QueryConstants.GREATER_THAN:
				return v instanceof DerivedColumn ? col + " > (" + sub((DerivedColumn) v, params) + ")" : col + " > " + add(params, v, "?");
			case QueryConstants.LESS_THAN:
				return v instanceof DerivedColumn ? col + " < (" + sub((DerivedColumn) v, params) + ")" : col + " < " + add(params, v, "?");
			case QueryConstants.IN:
			case QueryConstants.NOT_IN:
				boolean not = c.getComparator() == QueryConstants.NOT_IN;
				if (v instanceof DerivedColumn) {
					return col + (not ? " NOT IN (" : " IN (") + sub((DerivedColumn) v, params) + ")";
				}
				// A null entry matches no row, as in CriteriaMatcher (SQL's NOT IN (NULL, ..) would match none)
				List<Object> values = new ArrayList<Object>(CriteriaMatcher.values(v));
				values.removeIf(java.util.Objects::isNull);
				if (values.isEmpty()) {
					return not ? "1 = 1" : "1 = 0";
				}
				StringBuilder sb = new StringBuilder(lcol).append(not ? " NOT IN (" : " IN (");
				for (int i = 0; i < values.size(); i++) {
					sb.append(i > 0 ? ", " : "").append(add(params, values.get(i), param));
				}
				return sb.append(')').toString();
			case QueryConstants.ENDS_WITH:
			case QueryConstants.NOT_ENDS_WITH:
			case QueryConstants.CONTAINS:
			case QueryConstants.STARTS_WITH:
				String text = String.valueOf(v).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
				int cmp = c.getComparator();
				params.add((cmp == QueryConstants.STARTS_WITH ? "" : "%") + text + (cmp == QueryConstants.CONTAINS || cmp == QueryConstants.STARTS_WITH ? "%" : ""));
				return lcol + (c.getComparator() == QueryConstants.NOT_ENDS_WITH ? " NOT LIKE " : " LIKE ") + param + " ESCAPE '\\'";
			default:
				throw new IllegalArgumentException("Unknown comparator " + c.getComparator());
		}
	}

	private static String add(List<Object> params, Object v, String marker) {
		params.add(v);
		return marker;
	}

	private static String sub(DerivedColumn d, List<Object> params) {
		return select(d.getSubQuery(), params, false);
	}
}
