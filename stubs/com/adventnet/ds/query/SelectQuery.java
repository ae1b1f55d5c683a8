// Stand-in for the maker's persistence layer (select query). Written from the callers in src/main/java.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {

	void addSelectColumn(Column column);

	void addJoin(Join join);

	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	void addSortColumn(SortColumn sortColumn);

	void setRange(Range range);

	Table getBaseTable();

	List<Column> getSelectColumns();

	List<Join> getJoins();

	List<SortColumn> getSortColumns();

	Range getRange();
}
