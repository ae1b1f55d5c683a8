// Stand-in for the maker's persistence layer (select query). Written from the callers in src/main/java.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {

	private final Table baseTable;
	private final List<Column> selectColumns = new ArrayList<Column>();
	private final List<Join> joins = new ArrayList<Join>();
	private final List<SortColumn> sortColumns = new ArrayList<SortColumn>();
	private Criteria criteria;
	private Range range;

	public SelectQueryImpl(Table baseTable) {
		this.baseTable = baseTable;
	}

	public void addSelectColumn(Column column) {
		selectColumns.add(column);
	}

	public void addJoin(Join join) {
		joins.add(join);
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public Criteria getCriteria() {
		return criteria;
	}

	public void addSortColumn(SortColumn sortColumn) {
		sortColumns.add(sortColumn);
	}

	public void setRange(Range range) {
		this.range = range;
	}

	public Table getBaseTable() {
		return baseTable;
	}

	public List<Column> getSelectColumns() {
		return new ArrayList<Column>(selectColumns);
	}

	public List<Join> getJoins() {
		return new ArrayList<Join>(joins);
	}

	public List<SortColumn> getSortColumns() {
		return new ArrayList<SortColumn>(sortColumns);
	}

	public Range getRange() {
		return range;
	}

	public String toString() {
		return "SelectQuery[" + baseTable + ", columns=" + selectColumns + ", criteria=" + criteria + "]";
	}
}
